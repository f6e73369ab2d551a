/*
 * Exercises the station list on MainActivity against the server that Support starts: loading saved
 * stations with their latest readings, the empty case, adding stations from the server's offer,
 * refresh by pull and by timer, swipe-to-delete, the alert bell, recycled rows and a screen turn
 * while a load is pending. Saved ids go into shared preferences before MainActivity starts, and
 * results are read back from the requests the server recorded and the preferences the app writes.
 */
package com.garviro.garviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubserver.StationServer;

@RunWith(RobolectricTestRunner.class)
public class StationFragmentTest {

    private StationServer server;

    /**
     * Support.server() clears the server's recorded requests and subscriptions, so counts in each
     * test start at zero.
     */
    @Before
    public void startServer() throws Exception {
        server = Support.server();
    }

    /**
     * Reads only the rows that are laid out, so showList must have populated them; names come top
     * to bottom.
     */
    private static List<String> names(ListView list) {
        List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(Support.text(list.getChildAt(i), R.id.txtStationNameH));
        }
        return names;
    }

    /**
     * The add dialog appears only after the server answers, so this waits until the latest dialog
     * is showing and holds listAddStation.
     */
    private static Dialog addDialog() throws InterruptedException {
        Support.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.listAddStation) != null);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Gives the resource id the image's drawable was made from, so bell states compare as resource
     * ids.
     */
    private static int drawableOf(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsEachSavedStationWithItsLatestState() throws Exception {
        // Ids are saved as JSON strings, yet the request carries them as "[3, 7]".
        Support.saveStations("[\"3\",\"7\"]");
        MainActivity activity = Support.startMain();
        ListView list = Support.showList(activity, 2);

        assertEquals("[3, 7]", Support.requests("getStation").get(0).get("station"));
        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        assertEquals("Mae Ping Bridge", Support.text(first, R.id.txtStationNameH));
        // Station 3's newest reading is today at 08:00 with level 2.4, difference 0.2 and no rain;
        // both icons stay hidden for it, while station 7's DANGER reading with rain 6 shows both.
        assertEquals(Support.daysAgo(0, 8), Support.text(first, R.id.txtLastActive));
        assertEquals("Normal", Support.text(first, R.id.txtStatus));
        assertEquals(activity.getResources().getColor(R.color.normal),
                ((TextView) first.findViewById(R.id.txtStatus)).getCurrentTextColor());
        assertEquals("2.4", Support.text(first, R.id.txtLevelNow));
        assertEquals("0.2", Support.text(first, R.id.txtSecndField));
        assertEquals(View.INVISIBLE, first.findViewById(R.id.imgRainNow).getVisibility());
        assertEquals(View.INVISIBLE, first.findViewById(R.id.imgTemp).getVisibility());

        assertEquals("Ping River Gauge", Support.text(second, R.id.txtStationNameH));
        assertEquals("Danger", Support.text(second, R.id.txtStatus));
        assertEquals(activity.getResources().getColor(R.color.danger),
                ((TextView) second.findViewById(R.id.txtStatus)).getCurrentTextColor());
        assertEquals(View.VISIBLE, second.findViewById(R.id.imgRainNow).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.imgTemp).getVisibility());

        // A filled update time and a hidden no-station text show that a loaded list counts as not
        // empty.
        assertFalse(Support.text(activity.getWindow().getDecorView(), R.id.txtUpdateTime).isEmpty());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.txtNoStation).getVisibility());
    }

    @Test
    public void withNoSavedStationShowsNoStationTextAndAsksNothing() throws Exception {
        MainActivity activity = Support.startMain();
        // The sleep and idle give any background fetch time to reach the server before checking
        // that none was sent.
        Thread.sleep(300);
        Support.idle();
        assertTrue(activity.findViewById(R.id.txtNoStation).isShown());
        assertTrue(server.received.isEmpty());
    }

    @Test
    public void addingStationsOfferOnlyUnsavedOnesAndKeepEarlierIds() throws Exception {
        MainActivity activity = Support.startMain();
        // With nothing saved the offer request carries "null" and all three stations are offered;
        // taking the first saves ["3"].
        activity.findViewById(R.id.btnAddStation).performClick();
        ListView offered = addDialog().findViewById(R.id.listAddStation);
        assertEquals("null", Support.requests("getAddStation").get(0).get("station"));
        assertEquals(3, offered.getAdapter().getCount());
        shadowOf(offered).performItemClick(0);
        assertEquals("[\"3\"]", Support.saved("Station"));
        assertEquals(List.of("Mae Ping Bridge"), names(Support.showList(activity, 1)));

        // The second offer request sends "[3]", so station 3 drops out and 7 and 12 remain in that
        // order; taking index 1 appends "12" after "3".
        activity.findViewById(R.id.btnAddStation).performClick();
        Support.waitFor(() -> Support.requests("getAddStation").size() == 2);
        offered = addDialog().findViewById(R.id.listAddStation);
        assertEquals("[3]", Support.requests("getAddStation").get(1).get("station"));
        assertEquals("Ping River Gauge", offered.getAdapter().getItem(0));
        assertEquals("Kuang Weir", offered.getAdapter().getItem(1));
        assertEquals(2, offered.getAdapter().getCount());
        shadowOf(offered).performItemClick(1);
        assertEquals("[\"3\",\"12\"]", Support.saved("Station"));
        assertEquals(List.of("Mae Ping Bridge", "Kuang Weir"), names(Support.showList(activity, 2)));
    }

    @Test
    public void pullDownAndTheTimerFetchTheListAgain() throws Exception {
        Support.saveStations("[\"3\"]");
        MainActivity activity = Support.startMain();
        Support.showList(activity, 1);
        // One fetch when the screen opens.
        assertEquals(1, Support.requests("getStation").size());

        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_station);
        // Calls the refresh listener directly, which must start a second fetch.
        Support.pull(swipe);
        Support.waitFor(() -> Support.requests("getStation").size() == 2);

        // Nine minutes of looper time bring no fetch; the sleep and idle let any fetch started in
        // that time reach the server before counting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
        Thread.sleep(300);
        Support.idle();
        assertEquals(2, Support.requests("getStation").size());
        // One more minute brings the timer's fetch, the third in all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Support.waitFor(() -> Support.requests("getStation").size() == 3);
    }

    /**
     * Presses near the right edge, drags left by 60 px and then 250 px and lifts, a leftward swipe
     * that must reveal the actions behind the row.
     */
    private static void swipeOpen(View row) {
        long t = SystemClock.uptimeMillis();
        float y = row.getHeight() / 2f;
        float right = row.getWidth() - 10;
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, right, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, right - 60, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, right - 250, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, right - 250, y, 0));
    }

    @Test
    public void deletingTheMiddleRowUnsubscribesAndRemovesOnlyIt() throws Exception {
        Support.saveStations("[\"3\",\"7\",\"12\"]");
        MainActivity activity = Support.startMain();
        ListView list = Support.showList(activity, 3);
        View row = list.getChildAt(1);
        View delete = row.findViewById(R.id.swipe_delete);
        View surface = row.findViewById(R.id.listLayout);
        swipeOpen(row);
        // The surface must slide left by exactly the width of the delete button's panel, and the
        // panel must sit flush with the surface's right edge, within half a pixel.
        assertTrue(surface.getTranslationX() < 0);
        assertEquals(-((View) delete.getParent()).getWidth(), surface.getTranslationX(), 0.5);
        assertEquals(surface.getWidth() - ((View) delete.getParent()).getWidth(),
                ((View) delete.getParent()).getX(), 0.5);

        // Deleting the middle row must unsubscribe station 7 and drop only "7" from the saved ids,
        // keeping 3 and 12 in order.
        delete.performClick();
        Support.waitFor(() -> Support.requests("unsubscribe").size() == 1);
        Map<String, String> sent = Support.requests("unsubscribe").get(0);
        assertEquals("7", sent.get("station_id"));
        assertEquals(Support.DEVICE_ID, sent.get("device_id"));
        assertEquals("[\"3\",\"12\"]", Support.saved("Station"));
        assertEquals(List.of("Mae Ping Bridge", "Kuang Weir"), names(Support.showList(activity, 2)));
    }

    @Test
    public void bellSubscribesThenUnsubscribes() throws Exception {
        Support.saveStations("[\"3\"]");
        MainActivity activity = Support.startMain();
        ListView list = Support.showList(activity, 1);
        // A pink bell means not subscribed.
        assertEquals(R.drawable.notify_pink_48, drawableOf(list.getChildAt(0), R.id.imgALert));

        list.getChildAt(0).findViewById(R.id.swipe_alert).performClick();
        Support.waitFor(() -> Support.requests("subscribe").size() == 1);
        Map<String, String> sent = Support.requests("subscribe").get(0);
        assertEquals("3", sent.get("station_id"));
        assertEquals(Support.DEVICE_ID, sent.get("device_id"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), sent.get("firebase_token"));
        // The bell sends plain http, while the Info tab's button sends https.
        assertEquals("http", sent.get("scheme"));
        assertEquals("[\"3\"]", Support.saved("alert"));
        // Rows are populated again so the bell reflects the saved alert list.
        list = Support.showList(activity, 1);
        assertEquals(R.drawable.notify_gray_disable_48, drawableOf(list.getChildAt(0), R.id.imgALert));

        // A second tap unsubscribes, empties the alert list and turns the bell pink again.
        list.getChildAt(0).findViewById(R.id.swipe_alert).performClick();
        Support.waitFor(() -> Support.requests("unsubscribe").size() == 1);
        assertEquals("[]", Support.saved("alert"));
        list = Support.showList(activity, 1);
        assertEquals(R.drawable.notify_pink_48, drawableOf(list.getChildAt(0), R.id.imgALert));
    }

    @Test
    public void aRowScrolledBackIntoSightActsForItsNewStation() throws Exception {
        Support.saveStations("[\"3\",\"7\",\"12\"]");
        // Station 3 starts out subscribed, so the first row's bell begins in the subscribed state.
        RuntimeEnvironment.getApplication().getSharedPreferences("alert", 0).edit().putString("alert", "[\"3\"]").commit();
        MainActivity activity = Support.startMain();
        ListView list = Support.showList(activity, 3);
        View row = list.getChildAt(0);
        // On a screen with room for one row, scrolling down reuses the first row for the third station.
        ((View) list.getParent()).getLayoutParams().height = row.getHeight();
        ((View) list.getParent()).requestLayout();
        // Scrolling half a row three times, idling in between, moves the list by one and a half
        // rows.
        for (int i = 0; i < 3; i++) {
            Support.idle();
            list.scrollListBy(row.getHeight() / 2);
        }
        Support.idle();
        assertEquals("Kuang Weir", Support.text(row, R.id.txtStationNameH));
        // Now bound to station 12, which has no alert, the recycled row must show a pink bell and
        // subscribe 12, not station 3.
        assertEquals(R.drawable.notify_pink_48, drawableOf(row, R.id.imgALert));
        row.findViewById(R.id.swipe_alert).performClick();
        Support.waitFor(() -> Support.requests("subscribe").size() == 1);
        assertEquals("12", Support.requests("subscribe").get(0).get("station_id"));
    }

    @Test
    public void bellThatCannotReachTheServerSaysSoAndStaysOff() throws Exception {
        Support.saveStations("[\"3\"]");
        MainActivity activity = Support.startMain();
        ListView list = Support.showList(activity, 1);
        // The server stops only after the list has loaded, so just the bell's request fails.
        Support.stopServer();
        list.getChildAt(0).findViewById(R.id.swipe_alert).performClick();
        Support.waitFor(() -> "Could not reach the server".equals(ShadowToast.getTextOfLatestToast()));
        // On failure nothing is saved and the bell stays pink.
        assertEquals("[]", Support.saved("alert"));
        assertEquals(R.drawable.notify_pink_48, drawableOf(Support.showList(activity, 1).getChildAt(0), R.id.imgALert));
    }

    @Test
    public void turningThePhoneWhileAnEmptyListLoadsKeepsTheAppRunning() throws Exception {
        // An empty list is saved, not left absent as in the no-station test.
        Support.saveStations("[]");
        List<Runnable> held = new ArrayList<>();
        // Background tasks are held instead of run, so each entry in held counts one task started.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // The answer comes back after the turn, and the old screen's update timer comes due.
        held.forEach(Runnable::run);
        // recreate stands in for turning the phone, replacing the screen while the first screen's
        // task has already run.
        screen.recreate();
        // Ten minutes of looper time let every pending timer come due; the test passes only if
        // nothing throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        // Only the new screen fetches: once as it opens and once on its timer.
        assertEquals(3, held.size());
    }
}
