/*
 * Drives the station detail screen, opened by tapping a row of the station list, against the
 * server that Support starts. The tests check the header and its four tabs, that a second station
 * opened replaces the first one's tab contents, the subscribe button's round trip with the server
 * including when the server is gone, and the map dialog's marker and camera.
 */
package com.garviro.garviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StationServer;

@RunWith(RobolectricTestRunner.class)
public class StationDetailTest {

    private StationServer server;

    /**
     * Support.server() starts the server once and clears its recorded requests and subscriptions,
     * so each test sees only its own traffic.
     */
    @Before
    public void startServer() throws Exception {
        server = Support.server();
    }

    @Test
    public void tappedRowOpensHeaderAndFourTabs() throws Exception {
        // Saves stations 3 and 7, waits for two rows and taps the second, which is station 7,
        // "Ping River Gauge".
        MainActivity activity = Support.openStation("[\"3\",\"7\"]", 2, 1);
        View detail = Support.shown(activity).getView();
        assertEquals("Ping River Gauge", Support.text(detail, R.id.txtStationNameH));
        // Station 7's only reading is today at 09:00 with status DANGER, shown as "Danger" in the
        // danger colour.
        assertEquals(Support.daysAgo(0, 9), Support.text(detail, R.id.txtLastActive));
        assertEquals("Danger", Support.text(detail, R.id.txtStatus));
        assertEquals(activity.getResources().getColor(R.color.danger),
                ((TextView) detail.findViewById(R.id.txtStatus)).getCurrentTextColor());
        TabLayout tabs = detail.findViewById(R.id.tabs);
        String[] titles = {"Info", "Data", "Chart", "Forecast"};
        assertEquals(4, tabs.getTabCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
        }
        // The Forecast tab at index 3 is a bare TextView holding the forcast_page string.
        View forecast = Support.tab(activity, 3, StationForcastFragment.class).getView();
        assertEquals(activity.getString(R.string.forcast_page), ((TextView) forecast).getText().toString());
    }

    @Test
    public void aStationOpenedAfterAnotherShowsItsOwnTabs() throws Exception {
        // Opens station 3 (elevation 310), goes back and opens station 7 (elevation 295); the Info
        // tab must then show 295 rather than the value left from the first station.
        MainActivity activity = Support.openStation("[\"3\",\"7\"]", 2, 0);
        assertEquals("310", Support.text(Support.tab(activity, 0, StationInfoFragment.class).getView(), R.id.txtStationElev));
        // Pops the detail synchronously so the list is back before its second row is tapped.
        activity.getSupportFragmentManager().popBackStackImmediate();
        Support.showList(activity, 2).getChildAt(1).findViewById(R.id.listLayout).performClick();
        Support.waitFor(() -> Support.shown(activity) instanceof StationDataFragment);
        assertEquals("295", Support.text(Support.tab(activity, 0, StationInfoFragment.class).getView(), R.id.txtStationElev));
    }

    @Test
    public void infoTabShowsStationAndSubscribesOverHttps() throws Exception {
        MainActivity activity = Support.openStation("[\"3\"]", 1, 0);
        View info = Support.tab(activity, 0, StationInfoFragment.class).getView();
        // ids and values pair by index; the values are station 3's columns from the server's data
        // file.
        int[] ids = {R.id.txtStationType, R.id.txtStationElev, R.id.txtStationHeight, R.id.txtLat, R.id.txtLng,
                R.id.txtLvNormal, R.id.txtLvWarning, R.id.txtLvDanger};
        String[] values = {"Water level", "310", "12.5", "18.7883", "98.9853", "2.5", "3.5", "4.5"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(values[i], Support.text(info, ids[i]));
        }
        assertEquals("Subscribe", Support.text(info, R.id.btnSubscribe));

        // The first click subscribes over https, sending station id, the device id that startMain
        // puts in Settings.Secure and the Firebase token; the server keys the subscription as
        // deviceId/stationId.
        info.findViewById(R.id.btnSubscribe).performClick();
        Support.waitFor(() -> Support.requests("subscribe").size() == 1);
        Map<String, String> sent = Support.requests("subscribe").get(0);
        assertEquals("https", sent.get("scheme"));
        assertEquals("3", sent.get("station_id"));
        assertEquals(Support.DEVICE_ID, sent.get("device_id"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), sent.get("firebase_token"));
        assertEquals("Unsubscribe", Support.text(info, R.id.btnSubscribe));
        assertTrue(server.subscriptions.containsKey(Support.DEVICE_ID + "/3"));

        // A second click unsubscribes, which empties the server's subscriptions and restores the
        // label.
        info.findViewById(R.id.btnSubscribe).performClick();
        Support.waitFor(() -> Support.requests("unsubscribe").size() == 1);
        assertEquals("Subscribe", Support.text(info, R.id.btnSubscribe));
        assertTrue(server.subscriptions.isEmpty());

        // With the server stopped, the click must fail with a toast, leave the label as Subscribe
        // and store an empty list under "alert".
        Support.stopServer();
        info.findViewById(R.id.btnSubscribe).performClick();
        Support.waitFor(() -> "Could not reach the server".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Subscribe", Support.text(info, R.id.btnSubscribe));
        assertEquals("[]", Support.saved("alert"));
    }

    @Test
    public void mapIconShowsTheStationOnTheMap() throws Exception {
        MainActivity activity = Support.openStation("[\"3\"]", 1, 0);
        View info = Support.tab(activity, 0, StationInfoFragment.class).getView();
        // The map icon opens a dialog holding a MapView; the map keeps the marker options and
        // camera it was given.
        info.findViewById(R.id.imgShowMap).performClick();
        Support.idle();
        GoogleMap map = ((MapView) ShadowDialog.getLatestDialog().findViewById(R.id.mapView)).getMap();
        assertEquals(1, map.markers.size());
        MarkerOptions marker = map.markers.get(0);
        assertEquals(18.7883, marker.position.latitude, 1e-9);
        assertEquals(98.9853, marker.position.longitude, 1e-9);
        assertEquals("Mae Ping Bridge", marker.title);
        // The snippet joins the station type with its latest level of 2.4 m; the camera centres on
        // the station at zoom 15 over a hybrid map.
        assertEquals("Water level 2.4 m", marker.snippet);
        assertEquals(R.drawable.ic_station, marker.icon.resourceId);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.mapType);
        assertEquals(18.7883, map.cameraTarget.latitude, 1e-9);
        assertEquals(15f, map.cameraZoom, 0);
    }
}
