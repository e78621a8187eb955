/*
 * Sends the boot broadcast twice, once before and once after a user is registered through
 * Flutter's shared preferences. No notification may appear before registration. After registration
 * there must be a notification with id 1001 whose tap opens MainActivity, and boot alone must
 * start no service.
 */
package lv.norvivio.smartmex.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lv.norvivio.smartmex.AppHost;
import lv.norvivio.smartmex.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    private final AppHost host = new AppHost();

    private void boot() {
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the main looper so the broadcast receiver executes before the assertions.
        AppHost.idle();
    }

    @Test
    public void bootShowsTheConnectNotificationOnceAUserIsRegistered() {
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        boot();
        assertEquals(0, shadowOf(notifications).size());

        host.signIn(42, "uuid-42", "+37120000042");
        boot();
        Notification notification = shadowOf(notifications).getNotification(1001);
        assertEquals("Tap to connect Smartmex", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Boot only posts the notification, and connecting waits for the user's tap.
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
