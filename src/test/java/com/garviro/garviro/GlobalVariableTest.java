/*
 * Checks GlobalVariable's shared helpers: status codes to colour and label, conversions between
 * dd-MM-yyyy, HH:mm and SQL-style date-times, day counts and steps between dates, and field keys
 * to display names.
 */
package com.garviro.garviro;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlobalVariableTest {
    private final GlobalVariable app = (GlobalVariable) RuntimeEnvironment.getApplication();

    @Test
    public void statusColourAndLabelPerCode() {
        // Codes are matched case by case. Lowercase "warning", like "OFFLINE", falls back to the
        // Normal colour and label.
        String[] codes = {"NORMAL", "WARNING", "DANGER", "ERROR", "OFFLINE", "warning"};
        int[] colours = {R.color.normal, R.color.warning, R.color.danger, R.color.error, R.color.normal, R.color.normal};
        String[] labels = {"Normal", "Warning", "Danger", "Error", "Normal", "Normal"};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(app.getResources().getColor(colours[i]), app.GetStatusColor(codes[i]));
            assertEquals(labels[i], app.GetStatus(codes[i]));
        }
    }

    @Test
    public void dateAndTimeConversions() throws Exception {
        Calendar c = Calendar.getInstance();
        // Calendar months are zero-based, so MARCH gives month 03 in the formatted string.
        c.set(2026, Calendar.MARCH, 5, 7, 30, 15);
        assertEquals("05-03-2026", app.formatDatetoString(c.getTime()));
        assertEquals("07:30", app.formatTimeToStr(c.getTime()));
        assertEquals("05-03-2026", app.formatDatetoString(app.formatStringToDate("05-03-2026")));
        assertEquals("07:30", app.formatTimeToStr(app.formatStringToTime("07:30")));
        assertEquals("2026-03-05 07:30:00", app.formatStringtoDateTime("05-03-2026", "07:30"));
        // Hours are 24-hour, so "00:30" stays 00:30 rather than becoming 12:30.
        assertEquals("2026-03-05 00:30:00", app.formatStringtoDateTime("05-03-2026", "00:30"));
        assertEquals("00:30", app.sqlDateTime("2026-03-05 00:30:15").getString("Time"));
        JSONObject split = app.sqlDateTime("2026-03-05 07:30:15");
        assertEquals("05-03-2026", split.getString("Date"));
        assertEquals("07:30", split.getString("Time"));
        assertEquals(app.formatDatetoString(Calendar.getInstance().getTime()), app.getDate());
    }

    @Test
    public void chartIntervalCountsWholeDaysEitherWay() {
        // The interval is a whole-day count taken as a magnitude, so swapping the dates still
        // gives 3.
        assertEquals(3, app.getChartInterval("15-12-2026", "18-12-2026"));
        assertEquals(3, app.getChartInterval("18-12-2026", "15-12-2026"));
        assertEquals(0, app.getChartInterval("18-12-2026", "18-12-2026"));
    }

    @Test
    public void dateStepsBackAcrossMonthAndYearEnds() {
        // Stepping back three days from the 2nd of March crosses February's 28 days in 2026 and
        // lands on the 27th.
        assertEquals("27-02-2026", app.getDateInteval("02-03-2026", 3));
        // This result holds only while getInterval() returns 3, stepping from the 2nd of January
        // back into December.
        assertEquals("30-12-2025", app.getDateInteval("02-01-2026", app.getInterval()));
    }

    @Test
    public void fieldNames() {
        // Keys are case-sensitive, so "Rain_mm" is not found and gives the fallback name "Unknow".
        String[] keys = {"rain_mm", "height_rate", "temperature", "humidity", "pressure", "Rain_mm"};
        String[] names = {"Rain (mm)", "Level change", "Temperature", "Humidity", "Pressure", "Unknow"};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(names[i], app.getFieldName(keys[i]));
        }
    }
}
