/*
 * Hands out NotificationCompat builders tied to the app's main channel, whose definition comes
 * from NotificationUtils.
 */
package builders;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import notification.NotificationUtils;

public class NotificationBuilderFactory {

    // A builder on the main channel, registered with the manager where channels exist
    public static NotificationCompat.Builder createBuilder(NotificationManager notificationManager, Context context) {
        // Channels exist from Android 8. Creating one whose ID already exists only updates its
        // name and description, so calling this for each notification adds no duplicate channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = NotificationUtils.createMainChannel(context);
            notificationManager.createNotificationChannel(channel);
            return new NotificationCompat.Builder(context, channel.getId());
        }
        // Before Android 8 the builder ignores the channel ID, so this literal has no effect
        // there.
        return new NotificationCompat.Builder(context, "smartmexNotificationChannel");
    }
}
