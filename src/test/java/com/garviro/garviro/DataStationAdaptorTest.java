/*
 * Builds DataStationAdaptor over a single reading and checks the text colour of the second-field
 * cell for chosen values. Each rule is probed just below, on and above its thresholds.
 */
package com.garviro.garviro;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataStationAdaptorTest {
    private final GlobalVariable app = (GlobalVariable) RuntimeEnvironment.getApplication();

    /** The colour DataStationAdaptor gives the second field for one reading with that value. */
    private int colourOf(String field, double value) throws Exception {
        // Water height and status are fixed, so only the value of the field under test can change
        // the colour.
        JSONObject reading = new JSONObject().put("date_recieve", "2026-12-18 08:00:00").put("water_height", 1.0)
                .put("status", "NORMAL").put(field, value);
        DataStationAdaptor adaptor = new DataStationAdaptor(app, new JSONArray().put(reading), app, 1, field);
        TextView shown = adaptor.getView(0, null, new FrameLayout(app)).findViewById(R.id.txtSecndField);
        return shown.getCurrentTextColor();
    }

    private void assertColours(String field, double[] values, int[] colours) throws Exception {
        for (int i = 0; i < values.length; i++) {
            assertEquals(field + " " + values[i], app.getResources().getColor(colours[i]), colourOf(field, values[i]));
        }
    }

    /**
     * Expected colour when no rule marks the value.
     */
    private static final int PLAIN = R.color.common_google_signin_btn_text_light;

    @Test
    public void levelChangeRule() throws Exception {
        // 2 stays plain, 3 and 5 are warning, and 6 is danger.
        assertColours("height_rate", new double[] {2, 3, 5, 6}, new int[] {PLAIN, R.color.warning, R.color.warning, R.color.danger});
    }

    @Test
    public void rainRule() throws Exception {
        // 1 stays plain, 2 is normal, 10 is warning and 15 is danger.
        assertColours("rain_mm", new double[] {1, 2, 10, 15}, new int[] {PLAIN, R.color.normal, R.color.warning, R.color.danger});
    }

    @Test
    public void temperatureRule() throws Exception {
        // Temperature is marked at both ends: 20 is normal, 25 plain, 33 warning and 37 danger.
        assertColours("temperature", new double[] {20, 25, 33, 37}, new int[] {R.color.normal, PLAIN, R.color.warning, R.color.danger});
    }

    @Test
    public void humidityRule() throws Exception {
        // Humidity is warning both below and above its middle band: 29 and 61 warn, 45 is normal.
        assertColours("humidity", new double[] {29, 45, 61}, new int[] {R.color.warning, R.color.normal, R.color.warning});
    }

    @Test
    public void pressureHasThePlainColour() throws Exception {
        assertColours("pressure", new double[] {1010}, new int[] {PLAIN});
    }
}
