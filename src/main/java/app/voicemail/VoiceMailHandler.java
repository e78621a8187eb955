/*
 * Builds one notification per voicemail entity with NotificationBuilderFactory's builder, so it
 * lands on the app's main channel. The tap intent carries the entity's map form under
 * KEY_PLAY_AUDIO, with action jawampa.NOTIFICATIONS.
 */
package app.voicemail;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import builders.NotificationBuilderFactory;

import kz.tele2.smartmex.R;

import lv.norvivio.smartmex.MainActivity;
import lv.norvivio.smartmex.model.VoiceMailEntity;

public class VoiceMailHandler {

    // Posts the voicemail notification; tapping it hands the voicemail to MainActivity for playing
    public static void handle(Context context, VoiceMailEntity entity, String userNumber) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a notification service, nothing is shown and the method returns quietly.
        if (notificationManager == null) {
            return;
        }
        // The same ID is used as the notification ID and as the request code. Posting again for
        // one item replaces its notification, and FLAG_UPDATE_CURRENT swaps the stored intent's
        // extras instead of creating a second PendingIntent.
        int notificationId = entity.getVoicemailHistoryItemID();

        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("jawampa.NOTIFICATIONS");
        intent.putExtra("KEY_PLAY_AUDIO", entity.toMap());
        // Android 12 needs a mutability flag on each PendingIntent; FLAG_IMMUTABLE stops other
        // apps from filling in this intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = NotificationBuilderFactory.createBuilder(notificationManager, context);
        // The text resource takes two format arguments, the sender first and then the user's
        // number; auto-cancel removes the notification once it is tapped.
        builder.setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.voicemail_notification_text, entity.getSender(), userNumber))
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.notification_icon)
                .setColor(ContextCompat.getColor(context, R.color.black))
                .setAutoCancel(true);

        notificationManager.notify(notificationId, builder.build());
    }
}
