/*
 * Tests the screens reached from the options menu. Settings saves an auto-update interval kept to
 * 1..10 by InputFilterMinMax, and the station list's refresh timer uses it. Radar loads an image
 * from the stub server and hides its progress bar on success or failure. Sponsor texts carry
 * tappable links.
 */
package com.garviro.garviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.SpannedString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StationServer;

@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    @Test
    public void settingsKeepTheIntervalInRangeAndTheListTimerUsesIt() throws Exception {
        Support.server();
        Support.saveStations("[\"3\"]");
        MainActivity activity = Support.startMain();
        Support.waitFor(() -> Support.requests("getStation").size() == 1);
        shadowOf(activity).clickMenuItem(R.id.menu_setting);
        Support.idle();
        EditText field = activity.findViewById(R.id.editTimeAutoUpdate);
        // The field starts at 10 when nothing has been saved yet.
        assertEquals("10", field.getText().toString());
        field.getText().clear();
        activity.findViewById(R.id.btnSaveData).performClick();
        // An empty field saves nothing: no toast and no stored value.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(-1, activity.getPreferences(0).getInt(SettingFragment.MyPREFERENCES, -1));
        field.getText().append("1");
        // The second "1" would make 11, which is outside 1..10, so the filter drops it and the
        // field stays "1".
        field.getText().append("1");
        assertEquals("1", field.getText().toString());

        activity.findViewById(R.id.btnSaveData).performClick();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(1, activity.getPreferences(0).getInt(SettingFragment.MyPREFERENCES, -1));

        shadowOf(activity).clickMenuItem(R.id.menu_station);
        Support.waitFor(() -> Support.requests("getStation").size() == 2);
        // Advancing the main looper by one minute fires the list's timer, set from the saved value
        // of 1, which causes the third getStation request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Support.waitFor(() -> Support.requests("getStation").size() == 3);
    }

    @Test
    public void inputFilterAcceptsOnlyTheRangeInEitherOrder() {
        // The bounds may be given in either order and as ints or strings; both filters must behave
        // alike.
        for (InputFilterMinMax filter : new InputFilterMinMax[] {new InputFilterMinMax(1, 10), new InputFilterMinMax("10", "1")}) {
            // A null return keeps the typed text as it is, while "" throws the typed characters
            // away.
            assertNull(filter.filter("1", 0, 1, new SpannedString(""), 0, 0));
            // Typing "0" after "1" gives 10, which is inside the range and so is accepted.
            assertNull(filter.filter("0", 0, 1, new SpannedString("1"), 1, 1));
            assertEquals("", filter.filter("0", 0, 1, new SpannedString(""), 0, 0));
            // "1" after "1" gives 11, which is out of range; "0" alone is below 1, and "x" is not
            // a number.
            assertEquals("", filter.filter("1", 0, 1, new SpannedString("1"), 1, 1));
            assertEquals("", filter.filter("x", 0, 1, new SpannedString(""), 0, 0));
        }
    }

    /**
     * The progress bar is hidden once the load ends, whether it worked or not, so waiting for GONE
     * covers both radar tests.
     */
    private static View radar(MainActivity activity) throws InterruptedException {
        shadowOf(activity).clickMenuItem(R.id.menu_radar);
        Support.idle();
        View progress = activity.findViewById(R.id.progress);
        Support.waitFor(() -> progress.getVisibility() == View.GONE);
        return activity.findViewById(R.id.imageRadar);
    }

    @Test
    public void radarShowsTheImageFromItsHost() throws Exception {
        StationServer server = Support.server();
        View image = radar(Support.startMain());
        // The radar screen fetched the looping composite GIF from the stub host's path.
        assertEquals("/composite/36loop_radarcomposite.gif", server.received.get(0).get("path"));
        assertNotNull(((ImageView) image).getDrawable());
    }

    @Test
    public void radarHidesTheProgressWhenTheImageCantBeHad() throws Exception {
        // With no server the image cannot be fetched, and the view stays empty while the progress
        // bar still goes away.
        Support.stopServer();
        View image = radar(Support.startMain());
        assertNull(((ImageView) image).getDrawable());
    }

    @Test
    public void sponsorTextsCarryTappableLinks() {
        MainActivity activity = Support.startMain();
        shadowOf(activity).clickMenuItem(R.id.menu_sponsor);
        Support.idle();
        for (int id : new int[] {R.id.txtWWW, R.id.txtFanpage}) {
            TextView text = activity.findViewById(id);
            assertTrue(text.isShown());
            assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
            // Each text's first link must point to exactly the text shown. LinkMovementMethod is
            // what makes such spans react to taps.
            URLSpan[] links = ((SpannedString) SpannedString.valueOf(text.getText())).getSpans(0, text.length(), URLSpan.class);
            assertEquals(text.getText().toString(), links[0].getURL());
        }
    }
}
