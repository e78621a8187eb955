/*
 * Turns taps on notification actions into app behaviour: the serializable "action" extra picks a
 * branch that places a phone call, starts the pickup or transfer notification service with extras
 * forwarded from the tap, or tells NotificationHelper that a pickup or transfer notification was
 * cancelled. After any action, the notification named by "notification_id" is dismissed.
 */
package lv.norvivio.smartmex.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.events.NotificationHelper;

import lv.norvivio.smartmex.notifications.services.PickupNotificationsService;
import lv.norvivio.smartmex.notifications.services.TransferNotificationsService;

public class NotificationActionsReceiver extends BroadcastReceiver {

    /**
     * Senders put one of these values in the "action" extra, and onReceive casts that extra back
     * to this type, so the extra must hold this enum.
     */
    public enum NotificationAction {
        CALL,
        RECORD,
        PICKUP,
        PICKUP_NOTIFICATION_CANCELED,
        TRANSFER_NOTIFICATION_CANCELED
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // The action runs before the dismissal below, so if handleAction throws, as CALL does
        // without a destination, the notification stays shown.
        if (intent.getSerializableExtra("action") != null) {
            NotificationAction notificationAction = (NotificationAction) intent.getSerializableExtra("action");
            handleAction(notificationAction, intent, context);
        }

        int notificationId = intent.getIntExtra("notification_id", -1);
        // A missing id gives the default -1, and both that and 0 skip the cancel, so only positive
        // ids are ever dismissed.
        if (notificationId > 0) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(notificationId);
            }
        }
    }

    private void handleAction(NotificationAction notificationAction, Intent intent, Context context) {
        Intent serviceIntent;
        switch (notificationAction) {
            case CALL:
                String callNumber = intent.getStringExtra("destination");
                if (callNumber != null) {
                    // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an
                    // activity. ACTION_CALL dials at once and needs the CALL_PHONE permission.
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    callIntent.setData(Uri.parse("tel:" + callNumber));
                    context.startActivity(callIntent);
                } else {
                    // A CALL tap with no "destination" string fails here rather than dialling an
                    // empty number.
                    throw new IllegalArgumentException();
                }
                break;
            case PICKUP:
                Log.d("ChatheadsPlugin", "starting pickup service");
                serviceIntent = new Intent(context, PickupNotificationsService.class);
                serviceIntent.putExtra("REQUEST_PICKUP", true);
                serviceIntent.putExtra("CALL_RESPONSE", intent.getSerializableExtra("CALL_RESPONSE"));
                // From Android 8.0 a service started from the background must be started as a
                // foreground service, and it must then call startForeground.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ContextCompat.startForegroundService(context, serviceIntent);
                } else {
                    context.startService(serviceIntent);
                }
                break;
            case RECORD:
                // The call id is read as a long from the lowercase "destination" key, which is a
                // different key from the "DESTINATION" string forwarded below. It falls back to -1
                // when absent.
                long callId = intent.getLongExtra("destination", -1);
                Log.d("ChatheadsPlugin", "starting transfer service");
                serviceIntent = new Intent(context, TransferNotificationsService.class);
                serviceIntent.putExtra("REQUEST_RECORDING", true);
                serviceIntent.putExtra("CALL_ID", callId);
                serviceIntent.putExtra("CALLER", intent.getStringExtra("CALLER"));
                serviceIntent.putExtra("DESTINATION", intent.getStringExtra("DESTINATION"));
                serviceIntent.putExtra("AVAILABLE_FUNCTIONS_ENTITY", intent.getSerializableExtra("AVAILABLE_FUNCTIONS_ENTITY"));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ContextCompat.startForegroundService(context, serviceIntent);
                } else {
                    context.startService(serviceIntent);
                }

                break;
            case PICKUP_NOTIFICATION_CANCELED:
                NotificationHelper.cancelPickup(context);
                break;
            case TRANSFER_NOTIFICATION_CANCELED:
                NotificationHelper.cancelTransfer(context);
                break;
        }
    }
}
