/*
 * Follows the launch path: the launcher intent resolves to SplashActivity, which shows the app
 * name and version, then after a delay starts MainActivity. The started intent is then used to
 * build MainActivity, whose detail area must first hold the station list.
 */
package com.garviro.garviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void launcherStartsSplashWhichOpensMainAfterItsTime() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.garviro.garviro");
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0);
        // The first activity found for the launcher intent must be the splash.
        assertEquals(SplashActivity.class.getName(), found.get(0).activityInfo.name);

        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        SplashActivity activity = splash.get();
        assertEquals("Garviro", Support.text(activity.getWindow().getDecorView(), R.id.appName));
        assertEquals("1.01.017-2021", Support.text(activity.getWindow().getDecorView(), R.id.txtVersionName));

        // After 1.5 s of real time and a short idle no activity may have started yet, so the
        // splash waits longer than that; waitFor then polls until the start appears.
        Thread.sleep(1500);
        Support.idle();
        assertNull(shadowOf(activity).peekNextStartedActivity());
        Support.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Once paused, the splash must be finishing.
        splash.pause();
        assertTrue(activity.isFinishing());
        // Built from the very intent the splash started, so MainActivity opens as it would after
        // the splash.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(Support.shown(main) instanceof StationFragment);
    }
}
