/*
 * Checks the notification the messaging service posts for each kind of pushed data message. Each
 * test feeds a data map through deliver, which asserts what every notification shares (exactly one
 * posted, its channel, its title and the tap intent to MainActivity) and returns it so the test
 * can check the text chosen from type, sign and status.
 */
package com.garviro.garviro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    /**
     * Built through the service's create step so onMessageReceived runs on a fully created
     * service; JUnit makes a new test instance, and so a new service, for each test.
     */
    private final MyFirebaseMessagingService service =
            Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    /**
     * Taken from the Robolectric application so that shadowOf can list what the service posted.
     */
    private final NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.NOTIFICATION_SERVICE);

    /** Delivers one message as the messaging host does and returns the notification it posts. */
    private Notification deliver(String type, String sign, String status) {
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("sign", sign);
        data.put("status", status);
        // The fixed values below feed every message's text: 2.4 and 0.3 for level messages, 12 for
        // rain messages.
        data.put("station_name", "Mae Ping Bridge");
        data.put("waterlevel", "2.4");
        data.put("diffLevel", "0.3");
        data.put("rainSum", "12");
        service.onMessageReceived(new RemoteMessage(data));
        // Checked after every delivery, so a second deliver in one test expects the manager to
        // still hold a single notification.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification n = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("channel_id", n.getChannelId());
        // The title is " Station :" with its leading space, followed by station_name.
        assertEquals(" Station :Mae Ping Bridge", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        return n;
    }

    private static String content(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void levelMessagesTellTheRiseOrFall() {
        // Type "1" is a level message; sign "1" gives "rose" and "0" gives "fell", e.g. 2.4 and
        // 0.3 give "Water level2.4 m rose 0.3 m".
        Notification up = deliver("1", "1", "WARNING");
        assertEquals("Water level2.4 m rose 0.3 m", content(up));
        // The expanded text has three lines joined by the platform line separator, with status
        // WARNING shown as "Warning".
        assertEquals("Water level 2.4m" + System.lineSeparator() + "up to 0.3m" + System.lineSeparator()
                + "Status Warning", up.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("Water level2.4 m fell 0.3 m", content(deliver("1", "0", "NORMAL")));
    }

    @Test
    public void statusMessagesTellTheNewStatus() {
        // Type "2" reports a status change: sign "1" reads "up", "-1" reads "down", and the
        // upper-case status is shown capitalised.
        assertEquals("Status changed up to Warning", content(deliver("2", "1", "WARNING")));
        assertEquals("Status changed up to Danger", content(deliver("2", "1", "DANGER")));
        assertEquals("Status changed down to Normal", content(deliver("2", "-1", "NORMAL")));
    }

    @Test
    public void rainMessagesTellTheRain() {
        // Types 30 to 33 are rain messages; all but 31 append rainSum as "12mm".
        assertEquals("It started raining. Rain so far 12mm", content(deliver("30", "0", "NORMAL")));
        assertEquals("The rain stopped.", content(deliver("31", "0", "NORMAL")));
        assertEquals("Heavy rain. Rain in 1 hour 12mm", content(deliver("32", "0", "NORMAL")));
        assertEquals("Heavy rain. Rain in 24 hours 12mm", content(deliver("33", "0", "NORMAL")));
    }
}
