package com.garviro.garviro;

import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StationServer;

/** Shared by the tests: the server stand-in on a data file written here, and waiting on the app. */
final class Support {
    static final String DEVICE_ID = "device-42";
    private static StationServer server;

    private Support() {
    }

    /** yyyy-MM-dd HH:mm:ss of today minus the given days, at the given hour. */
    static String daysAgo(int days, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime());
    }

    static synchronized StationServer server() throws Exception {
        if (server == null) {
            Path data = Files.createTempFile("stations", ".csv");
            Files.write(data, List.of(
                    "station,3,Mae Ping Bridge,Water level,310,12.5,18.7883,98.9853,2.5,3.5,4.5",
                    "station,7,Ping River Gauge,Water level,295,10.0,18.7019,98.9812,1.5,3.0,4.0",
                    "station,12,Kuang Weir,Rain and level,330,8.0,18.876,99.058,1.0,2.0,3.0",
                    "reading,3," + daysAgo(0, 8) + ",2.4,0.2,0,0,0,29.5,61,1009,NORMAL",
                    "reading,3," + daysAgo(1, 8) + ",3.7,1.2,4.5,4.5,12,26,80,1008,WARNING",
                    "reading,3," + daysAgo(2, 8) + ",0,0,0,0,0,0,0,0,ERROR",
                    "reading,3," + daysAgo(3, 8) + ",2.0,6.5,16,16,20,25,70,1010,NORMAL",
                    "reading,3," + daysAgo(6, 8) + ",1.0,0.1,0,0,0,25,70,1010,NORMAL",
                    "reading,3,2025-12-30 10:00:00,1.5,0.3,3,3,9.5,24,75,1010,NORMAL",
                    "reading,7," + daysAgo(0, 9) + ",4.2,2.5,6,6,18.5,38.5,70,1006,DANGER",
                    "reading,12," + daysAgo(0, 7) + ",0.9,0,0,0,0,24,85,1011,NORMAL"));
            server = new StationServer(data);
            server.start(80, 443, System.getProperty("stub.keystore"), System.getProperty("stub.password"));
        }
        server.received.clear();
        server.subscriptions.clear();
        return server;
    }

    /** Stops the server stand-in; the next server() call starts it again. */
    static synchronized void stopServer() throws Exception {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** The requests the server got for a tool, oldest first. */
    static List<Map<String, String>> requests(String tool) {
        List<Map<String, String>> list = new ArrayList<>();
        synchronized (server.received) {
            for (Map<String, String> r : server.received) {
                if (tool.equals(r.get("tool"))) {
                    list.add(r);
                }
            }
        }
        return list;
    }

    static MainActivity startMain() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, DEVICE_ID);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Saves the station ids as the app keeps them (Gson list in the "Station" preferences). */
    static void saveStations(String json) {
        RuntimeEnvironment.getApplication().getSharedPreferences("Station", 0).edit()
                .putString("Station", json).commit();
    }

    static String saved(String file) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(file, 0).getString(file, null);
    }

    static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.detail_fragment);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the main looper until the condition holds, while the app's tasks run on their threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
        idle();
    }

    /** Waits for the station list to show the given number of rows, and lays them out. */
    static ListView showList(MainActivity activity, int rows) throws InterruptedException {
        ListView list = activity.findViewById(R.id.listStation);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        shadowOf(list).populateItems();
        return list;
    }

    /** Pulls a list down to refresh it, as the user's gesture ends. */
    static void pull(SwipeRefreshLayout swipe) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** Opens the date picker of a filter dialog's field and sets a date with it. */
    static void pick(Dialog filter, int field, int year, int month, int day) {
        filter.findViewById(field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Opens the station detail by tapping a row of the station list, as a user does. */
    static MainActivity openStation(String savedJson, int rows, int row) throws InterruptedException {
        saveStations(savedJson);
        MainActivity activity = startMain();
        showList(activity, rows).getChildAt(row).findViewById(R.id.listLayout).performClick();
        waitFor(() -> shown(activity) instanceof StationDataFragment);
        return activity;
    }

    /** Selects a tab of the station detail and returns its fragment once its view is made. */
    static <T extends Fragment> T tab(MainActivity activity, int index, Class<T> type) throws InterruptedException {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(index).select();
        waitFor(() -> find(activity, type) != null && find(activity, type).getView() != null);
        return find(activity, type);
    }

    private static <T extends Fragment> T find(MainActivity activity, Class<T> type) {
        for (Fragment f : shown(activity).getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    static String day(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -daysAgo);
        return new SimpleDateFormat("dd-MM-yyyy").format(c.getTime());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
