/*
 * Robolectric tests that open a station and drive its chart tab (tab index 2) against a stub
 * server started before each test. They check the parameters sent to getStationDataChart, the
 * graph's title, series type and x range, and the toast shown on tapping a point. They also cover
 * the switch to the no-data view when a fetch returns nothing or fails. The filter dialog's
 * spinner, date pickers and zero switch feed each new fetch.
 */
package com.garviro.garviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.RectD;
import com.jjoe64.graphview.series.BarGraphSeries;
import com.jjoe64.graphview.series.BaseSeries;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.Series;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DataChartFragmentTest {

    @Before
    public void startServer() throws Exception {
        Support.server();
    }

    /**
     * The request count lets a caller wait for the second or third fetch instead of returning as
     * soon as the first one lands. Waiting for the latest dialog to close means the answer has
     * been applied to the view.
     */
    private static View chartTab(MainActivity activity, int requests) throws InterruptedException {
        View tab = Support.tab(activity, 2, DataChartFragment.class).getView();
        Support.waitFor(() -> Support.requests("getStationDataChart").size() == requests
                && !ShadowDialog.getLatestDialog().isShowing());
        return tab;
    }

    /**
     * Parses in the default time zone, giving epoch milliseconds, the same unit as the graph's x
     * values.
     */
    private static long time(String dateTime) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateTime).getTime();
    }

    /** Draws the graph, then taps the leftmost point (or bar) that the series registered for taps. */
    private static void tapFirstPoint(GraphView graph, Series<?> series) throws Exception {
        // Series fill mDataPoints with on-screen positions only while drawing. Without measure,
        // layout and draw the map stays empty, x stays Float.MAX_VALUE and the tap misses.
        graph.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        graph.layout(0, 0, 600, 400);
        graph.draw(new Canvas(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)));
        // Bar series declare their own mDataPoints keyed by RectD bars, while line series use the
        // field inherited from BaseSeries, keyed by PointF.
        Field field = (series instanceof BarGraphSeries ? BarGraphSeries.class : BaseSeries.class)
                .getDeclaredField("mDataPoints");
        field.setAccessible(true);
        float x = Float.MAX_VALUE;
        float y = 0;
        for (Object at : ((Map<?, ?>) field.get(series)).keySet()) {
            // A bar is tapped at its centre, for example left 100 and right 140 gives x 120.
            float atX = at instanceof PointF ? ((PointF) at).x : (float) ((((RectD) at).left + ((RectD) at).right) / 2);
            if (atX < x) {
                x = atX;
                y = at instanceof PointF ? ((PointF) at).y : (float) ((((RectD) at).top + ((RectD) at).bottom) / 2);
            }
        }
        // A down and an up at the same spot 50 ms apart count as a tap, which makes the series
        // show its toast.
        long t = SystemClock.uptimeMillis();
        graph.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        graph.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Support.idle();
    }

    @Test
    public void chartDrawsTheKeptFieldAsALineAcrossTheRange() throws Exception {
        MainActivity activity = Support.openStation("[\"3\"]", 1, 0);
        View tab = chartTab(activity, 1);
        Map<String, String> sent = Support.requests("getStationDataChart").get(0);
        // By default the chart asks for water_height over the same start and end days as the data
        // tab, with zero readings left out ("0").
        assertEquals("water_height", sent.get("data"));
        assertEquals(Support.day(0), sent.get("startDate"));
        assertEquals(Support.day(3), sent.get("endDate"));
        assertEquals("0", sent.get("zeroShow"));

        GraphView graph = tab.findViewById(R.id.graph);
        assertTrue(graph.isShown());
        assertEquals("Water level", graph.getTitle());
        LineGraphSeries<?> line = (LineGraphSeries<?>) graph.getSeries().get(0);
        // The x range runs from the 08:00 reading three days back to today's 08:00 reading.
        assertEquals(time(Support.daysAgo(3, 8)), line.getLowestValueX(), 0);
        assertEquals(time(Support.daysAgo(0, 8)), line.getHighestValueX(), 0);

        tapFirstPoint(graph, line);
        // The line registers each segment's end for taps, so the leftmost tappable point is the second.
        assertEquals("Time " + Support.day(1) + " 08:00 Water level : 3.7", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void filterFetchesTheChosenTypeDatesAndZeros() throws Exception {
        MainActivity activity = Support.openStation("[\"3\"]", 1, 0);
        View tab = chartTab(activity, 1);
        tab.findViewById(R.id.imgSearch).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        ((Spinner) filter.findViewById(R.id.spinChart)).setSelection(4);
        Support.idle();
        // Months passed to pick are zero-based like Calendar, so 11 is December and the start date
        // sent is 29-12-2025.
        Support.pick(filter, R.id.editStartDate, 2025, 11, 29);
        Support.pick(filter, R.id.editEndDate, 2025, 11, 31);
        ((Switch) filter.findViewById(R.id.swZeroData)).setChecked(true);
        ((AlertDialog) filter).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tab = chartTab(activity, 2);

        Map<String, String> sent = Support.requests("getStationDataChart").get(1);
        assertEquals("rain24hr", sent.get("data"));
        assertEquals("29-12-2025", sent.get("startDate"));
        assertEquals("31-12-2025", sent.get("endDate"));
        assertEquals("1", sent.get("zeroShow"));
        // The chosen chart index is kept in the shared preferences file named ChartDefault, under
        // the key of the same name.
        assertEquals(4, RuntimeEnvironment.getApplication().getSharedPreferences(DataChartFragment.ChartDefault, 0)
                .getInt(DataChartFragment.ChartDefault, -1));
        GraphView graph = tab.findViewById(R.id.graph);
        assertEquals("Rain 24 hr", graph.getTitle());
        // Rain is drawn as bars, so tapFirstPoint reads bar rectangles here.
        BarGraphSeries<?> bars = (BarGraphSeries<?>) graph.getSeries().get(0);
        tapFirstPoint(graph, bars);
        assertEquals("Time 30-12-2025 10:00 Rain 24 hr : 9.5", ShadowToast.getTextOfLatestToast());

        tab.findViewById(R.id.imgSearch).performClick();
        filter = ShadowDialog.getLatestDialog();
        // The stub has no readings for these January days, so the next fetch must show txtNodata
        // instead of the graph.
        Support.pick(filter, R.id.editStartDate, 2025, 0, 1);
        Support.pick(filter, R.id.editEndDate, 2025, 0, 2);
        ((AlertDialog) filter).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tab = chartTab(activity, 3);
        assertTrue(tab.findViewById(R.id.txtNodata).isShown());

        // A line chart after the bar chart takes its own x bounds, not the bars' stale ones.
        tab.findViewById(R.id.imgSearch).performClick();
        filter = ShadowDialog.getLatestDialog();
        ((Spinner) filter.findViewById(R.id.spinChart)).setSelection(0);
        Support.idle();
        // Only the start date moves, to today; the end date stays as the dialog last held it.
        Calendar c = Calendar.getInstance();
        Support.pick(filter, R.id.editStartDate, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        ((AlertDialog) filter).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        graph = chartTab(activity, 4).findViewById(R.id.graph);
        LineGraphSeries<?> line = (LineGraphSeries<?>) graph.getSeries().get(0);
        // getMinX(false) reads the viewport's current bound; it must equal the line's own lowest
        // x.
        assertEquals(line.getLowestValueX(), graph.getViewport().getMinX(false), 0);
        assertEquals(line.getHighestValueX(), graph.getViewport().getMaxX(false), 0);
    }

    @Test
    public void failedFetchShowsNoDataRatherThanTheEarlierChart() throws Exception {
        MainActivity activity = Support.openStation("[\"3\"]", 1, 0);
        View tab = chartTab(activity, 1);
        assertTrue(tab.findViewById(R.id.graph).isShown());
        Support.stopServer();
        tab.findViewById(R.id.imgSearch).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Support.waitFor(() -> tab.findViewById(R.id.txtNodata).isShown());
    }
}
