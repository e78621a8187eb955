/*
 * Handles a call pickup notification. Each start reads a call and a pickup flag from the intent,
 * puts the service in the foreground and, when asked, requests a pickup over the RPC client once
 * the WAMP binding exists. It also loads the ringtone chosen in user settings and plays it for a
 * new group call. Seen calls are remembered by id, so repeated starts for the same call do not
 * ring again. The ringtone stops when a pickup begins or when the service is destroyed.
 */
package lv.norvivio.smartmex.notifications.services;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;

import kz.tele2.smartmex.R;

import app.core.AppPreferences;

import lv.norvivio.smartmex.model.CallResponse;
import lv.norvivio.smartmex.model.UserSettings;

import app.errors.ErrorInfo;

import app.rpc.CallCallback;

public class PickupNotificationsService extends BaseNotificationsService {
    public static final String TAG = PickupNotificationsService.class.getSimpleName();

    private AppPreferences store;

    private CallResponse currentCall;
    /**
     * Holds calls already handled, keyed by call id. Entries are only ever added, so each call id
     * can start the ringtone at most once in this service's life.
     */
    private HashMap<Long, CallResponse> pendingCalls = new HashMap<>();

    private Ringtone ringtone;

    protected boolean requestPickup = false;
    private boolean pickupInProgress = false;
    private final IBinder binder = new LocalBinder();

    /**
     * Static flag read through isRunning. It is set when the ringtone is loaded rather than at
     * creation, and cleared on destruction.
     */
    private static boolean running = false;

    private void performPickup() {
        // Blocks a second RPC while one is pending. The callback clears the flag whatever the
        // outcome.
        if (pickupInProgress) return;
        pickupInProgress = true;
        if (ringtone != null) {
            ringtone.stop();
        }
        Log.d(TAG, currentCall.getCallId() + " " + currentCall.getCaller() + " " + currentCall.getDestination() + " " + currentCall.getTargetName());

        wampService.getRpcClient().callAsync("com.norvivio.smartmex.userspace.calls.pickup", Long.class, new Object[]{currentCall.getCallId(), false}, new CallCallback<Long>() {
            @Override
            public void onResult(Long result, ErrorInfo error) {
                pickupInProgress = false;
                // A non-null, non-zero result shows the success toast. An error shows its own
                // message, or a default text when that message is null.
                if (result != null && result != 0) {
                    Toast.makeText(PickupNotificationsService.this, R.string.pickup_info_text, Toast.LENGTH_LONG).show();
                }
                if (error != null) {
                    String message = error.getMessage();
                    if (message == null) {
                        message = getString(R.string.error_pickup_procedure);
                    }
                    Toast.makeText(PickupNotificationsService.this, message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void pickupWhenConnected() {
        if (wampBound) {
            performPickup();
        } else {
            // Retries every 200 ms on the main thread until the binding is set. The base onDestroy
            // clears these callbacks, so the loop ends with the service.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pickupWhenConnected();
                }
            }, 200);
        }
    }

    private void loadRingtone() {
        running = true;
        UserSettings reloadAppSettings = store.reloadAppSettings();
        if (reloadAppSettings != null) {
            Uri toneUri = null;

            // Setting 1 selects the default notification sound, 2 selects silence, and any other
            // value selects the default ringtone.
            switch (reloadAppSettings.getRingtone()) {
                case 1:
                    toneUri = Settings.System.DEFAULT_NOTIFICATION_URI;
                    break;
                case 2:
                    toneUri = null;
                    break;
                default:
                    toneUri = Settings.System.DEFAULT_RINGTONE_URI;
                    break;
            }

            // A ringtone that is still playing is kept, so a repeated start leaves the sound
            // already ringing in place.
            if (ringtone == null || !ringtone.isPlaying()) {
                ringtone = toneUri != null ? RingtoneManager.getRingtone(this, toneUri) : null;
            }
        }
    }

    public static boolean isRunning() {
        return running;
    }


    // ------------ Service implementation ------------ //

    @Override
    protected void onWampServiceConnected() {
        Log.d("PickupNotificationsService", "onWampServiceConnected");
    }

    @Override
    protected void stopServiceCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Passing true also removes the foreground notification before the service stops.
            stopForeground(true);
        }
        stopSelf();
    }

    void startForegroundCompat() {
        try {
            // Android 14 and later take an explicit foreground service type. Both branches use
            // notification id 101, and any failure is reported to Crashlytics instead of ending
            // the start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(101,
                        serviceHelper.createDefaultNotification(this, TAG),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
            } else {
                startForeground(101,
                        serviceHelper.createDefaultNotification(this, TAG));
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        store = AppPreferences.getInstance(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
        if (wampService != null) {
            wampService.removeListener(this);
        }

        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without extras, the call and the pickup flag from the previous start stay in use.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            currentCall = (CallResponse) extras.getSerializable("CALL_RESPONSE");
            requestPickup = extras.getBoolean("REQUEST_PICKUP");
        }
        startForegroundCompat();

        if (requestPickup) {
            pickupWhenConnected();
        }
        if (currentCall.getCallId() == 0) {
            throw new IllegalStateException("call id can not be 0");
        }
        if (currentCall.getCaller() == null || currentCall.getDestination() == null) {
            throw new IllegalStateException("number can not be null");
        }
        loadRingtone();

        // Only the first start for a call id can play the ringtone, and only when its target type
        // is "group".
        if (!pendingCalls.containsKey(currentCall.getCallId())) {
            if (currentCall.getTargetType().equals("group")) {
                if (ringtone != null && !ringtone.isPlaying()) {
                    ringtone.play();
                }
            }

            pendingCalls.put(currentCall.getCallId(), currentCall);
        }

        // Asks the system to restart the service with the last intent if it is killed, so the call
        // data is read again.
        return Service.START_REDELIVER_INTENT;
    }

    public class LocalBinder extends Binder {
    }

}
