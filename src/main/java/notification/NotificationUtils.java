/*
 * Builds and posts the app's notifications and the channels they go on. Public entry points fetch
 * the system NotificationManager, get a builder from NotificationBuilderFactory, fill in title,
 * text, icon and colour, and post under a fixed ID: 1001 for the boot message and 991 for the call
 * prompt. The call prompt goes through the private showNotification helper with its action
 * buttons. The three create*Channel methods only build NotificationChannel objects, and
 * registering them is left to the caller; showBootNotification is the one that registers the
 * transfer channel itself. cancelTransferNotification removes whatever is posted under ID 1002.
 */
package notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import builders.NotificationBuilderFactory;

import kz.tele2.smartmex.R;

import lv.norvivio.smartmex.MainActivity;
import lv.norvivio.smartmex.receivers.NotificationActionsReceiver;

public class NotificationUtils {

    /**
     * Posts one notification titled with the app name. If the manager is null, nothing is posted
     * and no error is raised. Reusing an ID that is still on screen replaces that notification
     * rather than adding a second one.
     */
    private static void showNotification(Context context, String text, int notificationId, int iconRes, List<ActionButton> actionButtons) {
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        if (null != mNotificationManager) {
            // The default notification tone is set on the builder, but on Android 8 and later the
            // channel's sound governs instead.
            Uri ringToneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder builder = NotificationBuilderFactory.createBuilder(mNotificationManager, context);

            builder.setContentTitle(context.getString(R.string.app_name))
                    .setContentText(text)
                    .setSound(ringToneUri)
                    .setVibrate(new long[]{0, 100, 100, 100})
                    .setAutoCancel(true)
                    .setSmallIcon(iconRes)
                    .setColor(ContextCompat.getColor(context, R.color.black));

            // A null list means no buttons. Buttons are added in list order, so the first entry is
            // shown first.
            if (actionButtons != null) {
                for (ActionButton actionButton : actionButtons) {
                    builder.addAction(
                            actionButton.iconRes,
                            actionButton.label,
                            actionButton.intent
                    );
                }
            }

            mNotificationManager.notify(notificationId, builder.build());
        }
    }

    /**
     * The returned channel is not registered here; pass it to
     * NotificationManager.createNotificationChannel. That call, like the NotificationChannel
     * constructor, needs API 26 or later.
     */
    public static NotificationChannel createMainChannel(Context context) {
        // Once a channel with this ID exists on a device, the system keeps its lights and
        // vibration settings. Edits below therefore only take effect where the channel has not
        // been created yet, or under a new ID.
        NotificationChannel notificationChannel = new NotificationChannel(
                "smartmexNotificationChannel",
                "Smartmex Notification Channel",
                NotificationManager.IMPORTANCE_HIGH
        );
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.RED);
        notificationChannel.enableVibration(true);
        notificationChannel.setVibrationPattern(new long[]{0, 100, 100, 100});
        notificationChannel.setShowBadge(false);

        return notificationChannel;
    }

    /**
     * A silent, low-importance channel: a null sound with null attributes removes the tone, and
     * lights and vibration are off. The blue light colour has no visible effect while lights stay
     * disabled.
     */
    public static NotificationChannel createServiceChannel(Context context) {
        NotificationChannel notificationChannel = new NotificationChannel(
                "smartmexChannelIdV2",
                "Smartmex Service Channel",
                NotificationManager.IMPORTANCE_LOW
        );
        notificationChannel.setSound(null, null);
        notificationChannel.enableLights(false);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setShowBadge(false);
        notificationChannel.enableVibration(false);

        return notificationChannel;
    }

    /**
     * Same silent settings as the service channel but at high importance, so its notifications can
     * still appear on screen without sound or vibration.
     */
    public static NotificationChannel createTransferChannel(Context context) {
        NotificationChannel notificationChannel = new NotificationChannel(
                "smartmexTransferChannel",
                "Smartmex Transfer Service Channel",
                NotificationManager.IMPORTANCE_HIGH
        );
        notificationChannel.setSound(null, null);
        notificationChannel.enableLights(false);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setShowBadge(false);
        notificationChannel.enableVibration(false);

        return notificationChannel;
    }

    /**
     * Removes the notification posted under ID 1002, if there is one. Nothing happens when the
     * manager is unavailable.
     */
    public static void cancelTransferNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(1002);
        }
    }

    /**
     * Posts the boot message under ID 1001; tapping it opens MainActivity.
     */
    public static void showBootNotification(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != mNotificationManager) {
            // Creating a channel whose ID already exists does not reset its settings, so repeating
            // this call keeps any changes the user made.
            NotificationChannel channel = NotificationUtils.createTransferChannel(context);
            mNotificationManager.createNotificationChannel(channel);
            Intent intent = new Intent(context, MainActivity.class);

            NotificationCompat.Builder builder = NotificationBuilderFactory.createBuilder(mNotificationManager, context);

            // Uses request code 0 with FLAG_IMMUTABLE. The launch intent carries no extras, and
            // apps targeting Android 12 or later must give a mutability flag.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

            Notification notification = builder.setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getResources().getString(R.string.boot_wamp_info_message))
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setColor(ContextCompat.getColor(context, R.color.black))
                    .setAutoCancel(true)
                    .build();
            mNotificationManager.notify(1001, notification);
        }
    }

    /**
     * Shows a call prompt for destination under ID 991 with a call button and a cancel button.
     * Both buttons deliver broadcasts to NotificationActionsReceiver.
     */
    public static void showCallNotification(Context context, String destination) {
        Resources resources = context.getResources();
        String okText = resources.getString(R.string.ok);
        String cancelText = resources.getString(R.string.cancel);
        String exitNotificationText = resources.getString(R.string.call_notification_text, destination);

        // Setting the class makes the broadcast explicit, so only NotificationActionsReceiver
        // receives it.
        Intent callActionIntent = new Intent("com.smartmex.actions");
        callActionIntent.putExtra("action", NotificationActionsReceiver.NotificationAction.CALL);
        callActionIntent.putExtra("destination", destination);
        // This is the same 991 used to post the notification below, so the two values must change
        // together.
        callActionIntent.putExtra("notification_id", 991);
        callActionIntent.setClass(context, NotificationActionsReceiver.class);

        PendingIntent okActionIntent;
        // Android 12 and later require a mutability flag, so FLAG_IMMUTABLE is added only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Request code 9 keeps this PendingIntent apart from the cancel one, which uses code
            // 10. Both intents share action and component, and the system ignores extras when
            // matching PendingIntents. FLAG_CANCEL_CURRENT drops any earlier one, so the new
            // destination extra is the one delivered.
            okActionIntent = PendingIntent.getBroadcast(
                    context,
                    9,
                    callActionIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT
            );
        } else {
            okActionIntent = PendingIntent.getBroadcast(
                    context,
                    9,
                    callActionIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT
            );
        }

        // Carries only the notification ID, without the action and destination extras that the
        // call intent sets.
        Intent cancelActionIntent = new Intent("com.smartmex.actions");
        cancelActionIntent.putExtra("notification_id", 991);
        cancelActionIntent.setClass(context, NotificationActionsReceiver.class);

        PendingIntent cancelActionPendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            cancelActionPendingIntent = PendingIntent.getBroadcast(
                    context,
                    10,
                    cancelActionIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT
            );
        } else {
            cancelActionPendingIntent = PendingIntent.getBroadcast(
                    context,
                    10,
                    cancelActionIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT
            );
        }
        // List order sets button order: call first, then cancel.
        List<ActionButton> actions = new ArrayList<>();
        actions.add(new ActionButton(android.R.drawable.ic_menu_call, okText, okActionIntent));
        actions.add(new ActionButton(android.R.drawable.ic_menu_close_clear_cancel, cancelText, cancelActionPendingIntent));

        showNotification(
                context,
                exitNotificationText,
                991,
                R.drawable.baseline_call_white_24,
                actions
        );
    }

    /**
     * Plain holder for one notification button: an icon resource, a label and the PendingIntent
     * fired on tap. Its fields are package-private and read directly by showNotification.
     */
    public static class ActionButton {
        int iconRes;
        String label;
        PendingIntent intent;

        ActionButton(int iconRes, String label, PendingIntent intent) {
            this.iconRes = iconRes;
            this.label = label;
            this.intent = intent;
        }
    }

}
