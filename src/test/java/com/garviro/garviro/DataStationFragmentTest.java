/*
 * Robolectric tests for a station's data tab (tab index 1) against a stub server started before
 * each test. They check the getStationData parameters and the rows, header labels and no-data view
 * that follow. They also check how the filter dialog's dates, check boxes and second-field spinner
 * change the next search, and that pull-to-refresh searches again. The last test holds background
 * tasks back to deliver answers after the station screen has been left.
 */
package com.garviro.garviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DataStationFragmentTest {

    @Before
    public void startServer() throws Exception {
        Support.server();
    }

    /**
     * Waits for the given number of requests, the swipe spinner to stop and the latest dialog to
     * close. populateItems then builds the ListView's children, so row() has views to read.
     */
    private static View dataTab(MainActivity activity, int requests) throws InterruptedException {
        View tab = Support.tab(activity, 1, DataStationFragment.class).getView();
        Support.waitFor(() -> Support.requests("getStationData").size() == requests
                && !((SwipeRefreshLayout) tab.findViewById(R.id.swipeWaterData)).isRefreshing()
                && !ShadowDialog.getLatestDialog().isShowing());
        shadowOf((ListView) tab.findViewById(R.id.listStationData)).populateItems();
        return tab;
    }

    /**
     * Indexes the ListView's child views, which exist only after dataTab has called populateItems.
     */
    private static View row(View tab, int index) {
        return ((ListView) tab.findViewById(R.id.listStationData)).getChildAt(index);
    }

    @Test
    public void readingsOfTheLastDaysAreListed() throws Exception {
        MainActivity activity = Support.openStation("[\"3\"]", 1, 0);
        View tab = dataTab(activity, 1);
        Map<String, String> sent = Support.requests("getStationData").get(0);
        assertEquals(Support.day(0), sent.get("startDate"));
        assertEquals(Support.day(3), sent.get("endDate"));
        assertEquals("3", sent.get("stationId"));
        assertEquals("0", sent.get("zeroShow"));
        assertEquals("0", sent.get("notNormal"));

        assertEquals(3, ((ListView) tab.findViewById(R.id.listStationData)).getAdapter().getCount());
        View first = row(tab, 0);
        assertEquals(Support.day(0), Support.text(first, R.id.txtDate));
        assertEquals("08:00", Support.text(first, R.id.txtTime));
        assertEquals("2.4 m", Support.text(first, R.id.txtWaterLevel));
        assertEquals("0.2", Support.text(first, R.id.txtSecndField));
        assertEquals("Normal", Support.text(first, R.id.txtStatus));
        assertEquals("Warning", Support.text(row(tab, 1), R.id.txtStatus));
        assertEquals(Support.day(0), Support.text(tab, R.id.lbStart));
        assertEquals(Support.day(3), Support.text(tab, R.id.lbEnd));
        assertEquals("3", Support.text(tab, R.id.lbRecord));
        assertEquals("Level change", Support.text(tab, R.id.lbSecondField));
        assertFalse(tab.findViewById(R.id.txtNodata).isShown());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeRowsAddRainTemperatureAndHumidity() throws Exception {
        MainActivity activity = Support.openStation("[\"3\"]", 1, 0);
        View tab = dataTab(activity, 1);
        View oldest = row(tab, 2);
        assertEquals("16.0mm", Support.text(oldest, R.id.txtRainmm));
        assertEquals(activity.getResources().getColor(R.color.danger),
                ((TextView) oldest.findViewById(R.id.txtRainmm)).getCurrentTextColor());
        assertEquals("25.0°C", Support.text(oldest, R.id.txtTemp));
        assertEquals("70.0%", Support.text(oldest, R.id.txtHumidity));
    }

    /**
     * The date field opens a DatePickerDialog, which becomes the latest dialog.
     */
    private static DatePickerDialog openPicker(Dialog filter, int field) {
        filter.findViewById(field).performClick();
        return (DatePickerDialog) ShadowDialog.getLatestDialog();
    }

    private static void assertOpensOn(DatePickerDialog picker, String day) {
        DatePicker p = picker.getDatePicker();
        // DatePicker months are zero-based, hence the +1 to match the dd-MM-yyyy strings the
        // fields hold.
        assertEquals(day, String.format("%02d-%02d-%04d", p.getDayOfMonth(), p.getMonth() + 1, p.getYear()));
        // Dismissing the picker lets the next getLatestDialog return the filter's next picker and
        // not this one.
        picker.dismiss();
    }

    @Test
    public void filterChangesTheNextSearch() throws Exception {
        MainActivity activity = Support.openStation("[\"3\"]", 1, 0);
        View tab = dataTab(activity, 1);
        tab.findViewById(R.id.imgSearch).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        assertEquals(Support.day(0), Support.text(filter.findViewById(R.id.editStartDate), R.id.editStartDate));
        assertEquals(Support.day(3), Support.text(filter.findViewById(R.id.editEndDate), R.id.editEndDate));
        assertFalse(((CheckBox) filter.findViewById(R.id.ckZeroData)).isChecked());

        DatePickerDialog picker = openPicker(filter, R.id.editStartDate);
        assertOpensOn(picker, Support.day(0));
        Calendar c = Calendar.getInstance();
        // One day back from today matches Support.day(1), as the assertion below checks.
        c.add(Calendar.DAY_OF_YEAR, -1);
        Support.pick(filter, R.id.editStartDate, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        assertEquals(Support.day(1), Support.text(filter.findViewById(R.id.editStartDate), R.id.editStartDate));
        // Each picker opens on its field's current text, so after the pick the start picker shows
        // day(1) while the end picker still shows day(3).
        assertOpensOn(openPicker(filter, R.id.editStartDate), Support.day(1));
        assertOpensOn(openPicker(filter, R.id.editEndDate), Support.day(3));

        ((CheckBox) filter.findViewById(R.id.ckZeroData)).setChecked(true);
        ((CheckBox) filter.findViewById(R.id.ckNotNormal)).setChecked(true);
        ((Spinner) filter.findViewById(R.id.listSecondField)).setSelection(1);
        Support.idle();
        // The second-field choice is written to the activity's preferences as soon as it is
        // selected, before OK is pressed.
        assertEquals(1, activity.getPreferences(0).getInt(DataStationFragment.LISTField, -1));
        ((AlertDialog) filter).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tab = dataTab(activity, 2);

        Map<String, String> sent = Support.requests("getStationData").get(1);
        assertEquals(Support.day(1), sent.get("startDate"));
        assertEquals("1", sent.get("zeroShow"));
        assertEquals("1", sent.get("notNormal"));
        // With zero readings and not-normal-only on, the stub answers with two rows, and the
        // second field becomes rain in mm.
        assertEquals(2, ((ListView) tab.findViewById(R.id.listStationData)).getAdapter().getCount());
        assertEquals("Rain (mm)", Support.text(tab, R.id.lbSecondField));
        assertEquals("4.5", Support.text(row(tab, 0), R.id.txtSecndField));
        assertEquals("Error", Support.text(row(tab, 1), R.id.txtStatus));
    }

    @Test
    public void emptyAnswerShowsNoDataAndPullSearchesAgain() throws Exception {
        // For station 12 the stub returns rows to the plain search but nothing once
        // not-normal-only is on.
        MainActivity activity = Support.openStation("[\"12\"]", 1, 0);
        View tab = dataTab(activity, 1);
        assertTrue(tab.findViewById(R.id.listStationData).isShown());
        tab.findViewById(R.id.imgSearch).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        ((CheckBox) filter.findViewById(R.id.ckNotNormal)).setChecked(true);
        ((AlertDialog) filter).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tab = dataTab(activity, 2);
        assertTrue(tab.findViewById(R.id.txtNodata).isShown());

        // A pull repeats the last search, which is the third request.
        Support.pull(tab.findViewById(R.id.swipeWaterData));
        dataTab(activity, 3);
    }

    @Test
    public void failedSearchShowsNoDataRatherThanTheEarlierRows() throws Exception {
        MainActivity activity = Support.openStation("[\"3\"]", 1, 0);
        View tab = dataTab(activity, 1);
        assertTrue(tab.findViewById(R.id.listStationData).isShown());
        // With the server down the refresh fails; the earlier rows must be hidden behind
        // txtNodata, not left on screen.
        Support.stopServer();
        Support.pull(tab.findViewById(R.id.swipeWaterData));
        Support.waitFor(() -> tab.findViewById(R.id.txtNodata).isShown());
        assertFalse(tab.findViewById(R.id.listStationData).isShown());
    }

    @Test
    public void leavingTheStationWhileItsTabsFetchGoesBackToTheList() throws Exception {
        Support.saveStations("[\"3\"]");
        MainActivity activity = Support.startMain();
        ListView list = Support.showList(activity, 1);
        List<Runnable> held = new ArrayList<>();
        // Background tasks are queued in held instead of being run, so the test chooses when each
        // fetch's work happens.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        list.getChildAt(0).findViewById(R.id.listLayout).performClick();
        Support.waitFor(() -> held.size() == 1);
        // Showing the Data tab also makes the Chart tab beside it, which fetches its chart.
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        Support.waitFor(() -> held.size() == 2);
        // Both answers come back after the user has gone back to the list.
        held.forEach(Runnable::run);
        activity.getSupportFragmentManager().popBackStackImmediate();
        Support.idle();
        assertTrue(Support.shown(activity) instanceof StationFragment);
    }
}
