/*
 * Static entry points that turn call and pickup events into Android notifications and background
 * services. notifyCall and showPickup have the smartmex NotificationHelper draw the notifications,
 * while showPickup and startTransferBubbleService also start PickupNotificationsService or
 * TransferNotificationsService, passing data through Intent extras. cancelTransfer and
 * cancelPickup undo this by clearing a fixed notification id and stopping the matching service. No
 * state is kept between calls; each call builds its own helper or intent.
 */
package app.events;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import lv.norvivio.smartmex.model.CallResponse;
import lv.norvivio.smartmex.model.FeatureFlags;
import lv.norvivio.smartmex.notifications.services.PickupNotificationsService;
import lv.norvivio.smartmex.notifications.services.TransferNotificationsService;

import app.core.AppPreferences;

public class NotificationHelper {

    /**
     * Shows the transfer-actions notification unless the refreshed subscription type is exactly
     * "start"; a null type also shows it.
     */
    public static void notifyCall(long callId, String destination, String callerName, Context context, FeatureFlags featureFlags){
        AppPreferences appPreferences = AppPreferences.getInstance(context);
        if(appPreferences.refreshSubscriptionType()==null || !appPreferences.refreshSubscriptionType().equals("start")) {
            new lv.norvivio.smartmex.services.NotificationHelper(context).showTransferActionsNotification(callId, destination, callerName, featureFlags, false);
        }
    }


    public static void notifyPickup(CallResponse callResponse, Context context) {
        showPickup(callResponse, context, false);
    }

    /**
     * With canceled true, only the self-pickup notification is posted from the response's target
     * fields and no service starts; with false, the transfer notification is posted and
     * PickupNotificationsService receives the response under "CALL_RESPONSE".
     */
    public static void showPickup(CallResponse callResponse, Context context, boolean canceled){
        lv.norvivio.smartmex.services.NotificationHelper helper = new lv.norvivio.smartmex.services.NotificationHelper(context);
        if(canceled){
            helper.showPickupSelfNotification(callResponse.getTargetType(), callResponse.getDestination(), callResponse.getTargetName());
        } else {

            helper.showTransferNotification(callResponse);

            Intent intent = new Intent(context, PickupNotificationsService.class);
            intent.putExtra("CALL_RESPONSE", callResponse);
            // From API 26 a background app cannot start a plain service, so it is started as a
            // foreground service, which must then call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                androidx.core.content.ContextCompat.startForegroundService(context, intent);
            } else {
                context.startService(intent);
            }
        }

    }

    /**
     * The extra keys must match the names TransferNotificationsService reads back.
     */
    public static void startTransferBubbleService(long callId, String caller, String destination, Context context, FeatureFlags featureFlags) {
        Intent intent = new Intent(context, TransferNotificationsService.class);
        intent.putExtra("CALL_ID", callId);
        intent.putExtra("CALLER", caller);
        intent.putExtra("DESTINATION", destination);
        intent.putExtra("AVAILABLE_FUNCTIONS_ENTITY", featureFlags);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            androidx.core.content.ContextCompat.startForegroundService(context, intent);
        } else {
            context.startService(intent);
        }
    }

    public static void cancelTransfer(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is cleared even when the service is not running; the service is stopped
        // only if its isRunning flag is set.
        notificationManager.cancel(1002);
        if (TransferNotificationsService.isRunning()) {
            context.stopService(new Intent(context, TransferNotificationsService.class));
        }
    }

    public static void cancelPickup(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Same order as cancelTransfer, using notification id 1001 and the pickup service.
        notificationManager.cancel(1001);
        if (PickupNotificationsService.isRunning()) {
            context.stopService(new Intent(context, PickupNotificationsService.class));
        }
    }


}
