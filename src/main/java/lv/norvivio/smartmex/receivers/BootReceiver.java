/*
 * Restores the WampService connection after the device finishes booting, but only for a registered
 * user and only when the service is not already running. The launch path depends on the Android
 * version. From Android 12 (S) it only posts a boot notification through NotificationUtils. On
 * Android 8 to 11 it starts the service in the foreground, and below 8 it uses a plain
 * startService call.
 */
package lv.norvivio.smartmex.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import lv.norvivio.smartmex.services.WampService;

import notification.NotificationUtils;

import app.core.AppPreferences;
import app.core.ServiceUtils;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action delivered to this receiver is ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            AppPreferences appPreferences = AppPreferences.getInstance(context);
            if (appPreferences.isRegistered()) {
                Intent serviceIntent = new Intent(context, WampService.class);
                // Launching is skipped when an instance of the service is already running, so the
                // service is not started a second time.
                if (!ServiceUtils.isServiceRunning(context, WampService.class)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        NotificationUtils.showBootNotification(context);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                            context.startForegroundService(serviceIntent);
                        }
                    } else {
                        context.startService(serviceIntent);
                    }
                }
            }
        }
    }
}
