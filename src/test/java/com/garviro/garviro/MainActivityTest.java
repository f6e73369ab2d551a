/*
 * Checks that MainActivity opens on the station list, that it puts the device id into the
 * application object, and that each menu item brings up its screen.
 */
package com.garviro.garviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsStationListFirstAndHandsOnTheDeviceId() {
        MainActivity activity = Support.startMain();
        assertTrue(Support.shown(activity) instanceof StationFragment);
        // The activity reads the id that Support.DEVICE_ID holds and stores it for later subscribe
        // requests.
        assertEquals(Support.DEVICE_ID, ((GlobalVariable) activity.getApplication()).getAndroidId());
    }

    @Test
    public void menuReachesEachScreen() {
        MainActivity activity = Support.startMain();
        // The station item comes last, so the list is reached again after the other screens have
        // replaced it.
        int[] items = {R.id.menu_setting, R.id.menu_radar, R.id.menu_sponsor, R.id.menu_station};
        Class<?>[] screens = {SettingFragment.class, FragmentRadar.class, fragmentSponsor.class, StationFragment.class};
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(activity).clickMenuItem(items[i]));
            Support.idle();
            Fragment shown = Support.shown(activity);
            assertEquals(screens[i], shown.getClass());
            // A non-null view shows that each fragment got as far as building its layout.
            assertNotNull(shown.getView());
        }
    }
}
