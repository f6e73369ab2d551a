/*
 * Builds ListStationAdaptor over one station and checks both row kinds of its expandable list. The
 * group row shows the station's name, last activity, status label and latest readings, and child
 * row 0 shows where the station is and how it is built.
 */
package com.garviro.garviro;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListStationAdaptorTest {
    private final GlobalVariable app = (GlobalVariable) RuntimeEnvironment.getApplication();

    @Test
    public void expandableListFillsGroupAndDetailRowsFromStationJson() throws Exception {
        // Each station is an object with a stationInfo part and a last_data part. The adaptor
        // reads group and detail values from those two parts.
        JSONObject station = new JSONObject()
                .put("stationInfo", new JSONObject().put("station_id", "3").put("station_name", "Mae Ping Bridge")
                        .put("last_active", "2026-12-18 08:00:00").put("elevation", "310").put("station_type", "Water level")
                        .put("lat", "18.7883").put("lng", "98.9853").put("station_height", "12.5"))
                .put("last_data", new JSONObject().put("status", "DANGER").put("water_height", "4.2").put("height_rate", "2.5"));
        ListStationAdaptor adaptor = new ListStationAdaptor(app, new JSONArray().put(station));
        FrameLayout parent = new FrameLayout(app);
        // Last activity is shown as the raw string, while the status code is turned into its
        // label, so DANGER shows as Danger.
        View group = adaptor.getGroupView(0, false, null, parent);
        assertEquals(1, adaptor.getGroupCount());
        assertEquals("Mae Ping Bridge", Support.text(group, R.id.txtStationNameH));
        assertEquals("2026-12-18 08:00:00", Support.text(group, R.id.txtLastActive));
        assertEquals("Danger", Support.text(group, R.id.txtStatus));
        assertEquals("4.2", Support.text(group, R.id.txtLevelNow));
        assertEquals("2.5", Support.text(group, R.id.txtSecndField));
        // The detail values are shown as given, with no units or rounding.
        View item = adaptor.getChildView(0, 0, true, null, parent);
        assertEquals("310", Support.text(item, R.id.txtElev));
        assertEquals("Water level", Support.text(item, R.id.txtType));
        assertEquals("18.7883", Support.text(item, R.id.txtLat));
        assertEquals("98.9853", Support.text(item, R.id.txtLng));
        assertEquals("12.5", Support.text(item, R.id.txtHeight));
    }
}
