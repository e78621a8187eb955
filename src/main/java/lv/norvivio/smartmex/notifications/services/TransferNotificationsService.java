/*
 * Keeps a foreground service alive for a transferred call and, when asked, starts recording it
 * over the RPC client. Each start reads the call id, both numbers, the feature flags and a
 * recording flag from the intent. Recording waits for the WAMP binding, and a successful result
 * replaces any transfer notification with one that shows transfer actions. A failed recording
 * shows an error and stops the service, and the base class does the same on a DISCONNECTED state.
 */
package lv.norvivio.smartmex.notifications.services;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import kz.tele2.smartmex.R;

import notification.NotificationUtils;

import lv.norvivio.smartmex.model.FeatureFlags;

import app.errors.ErrorInfo;

import app.rpc.CallCallback;

public class TransferNotificationsService extends BaseNotificationsService {
    public static final String TAG = TransferNotificationsService.class.getSimpleName();

    protected long callId;
    protected String caller;
    protected String destination;

    protected boolean recordingRequested = false;
    private boolean recordingStarted;
    protected FeatureFlags featureFlags;

    private final IBinder binder = new LocalBinder();

    /**
     * Static flag read through isRunning; it is set on creation and cleared on destruction.
     */
    private static boolean running;


    private void startRecordingWhenConnected() {
        if (wampBound) {
            startRecording();
        } else {
            // Polls every 200 ms on the main thread until the binding exists. The base onDestroy
            // removes any pending retries.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startRecordingWhenConnected();
                }
            }, 200);
        }
    }

    public static boolean isRunning(){
        return running;
    }

    private void showCallNotification(){
        // Cancels the current transfer notification before posting the new action notification for
        // the same call data.
        NotificationUtils.cancelTransferNotification(this);
        serviceHelper.showTransferActionsNotification(callId, caller, destination,  featureFlags, true);
    }


    @Override
    protected void onWampServiceConnected() {
        Log.d("TransferNotificationsService", "onWampServiceConnected");
    }

    @Override
    protected void stopServiceCompat() {
        stopSelf();
    }

    void startForegroundCompat() {
        // Missing feature flags only show a warning toast, and the foreground start still goes
        // ahead.
        if(featureFlags == null){
            Toast.makeText(this, getString(R.string.error_available_functions_empty), Toast.LENGTH_LONG).show();
        }
        try {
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

    public void startRecording() {
        Log.d("ChatheadsPlugin", "TransferNotificationsService startRecording");
        // Prevents a second record request while one is pending. The callback resets the flag on
        // every outcome.
        if (recordingStarted) return;

        recordingStarted = true;

        wampService.getRpcClient().callAsync("com.norvivio.smartmex.userspace.calls.record", Long.class, new Object[]{callId}, new CallCallback<Long>() {
            @Override
            public void onResult(Long result, ErrorInfo error) {
                Log.d("ChatheadsPlugin", "TransferNotificationsService onResponse");
                recordingStarted = false;
                // A null, zero or negative result counts as failure. The error message, or a
                // default text if there is none, is shown and the service stops itself.
                if (result == null || result <= 0) {
                    String message = null;
                    if (error != null) {
                        message = error.getMessage();
                    }
                    if (message == null) {
                        message = getString(R.string.error_record_procedure);
                    }
                    Toast.makeText(TransferNotificationsService.this, message, Toast.LENGTH_LONG).show();
                    stopSelf();
                }  else {
                    showCallNotification();
                }

            }
        });
    }


    // ------------ Service implementation ------------ //

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "TransferNotificationsService onCreate");
        running = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
        if (wampService != null) {
            wampService.removeListener(this);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // The value is cast straight to long, so CALL_ID must be present and hold a Long, or
            // the start throws.
            callId = (long) extras.get("CALL_ID");
            caller = extras.getString("CALLER");
            destination = extras.getString("DESTINATION");
            featureFlags = (FeatureFlags) extras.get("AVAILABLE_FUNCTIONS_ENTITY");
            recordingRequested = extras.getBoolean("REQUEST_RECORDING");
        }

        Log.d("TransferNotificationsService", "onStartCommand: " + callId);

        startForegroundCompat();

        // Recording is requested only when the flag is set; otherwise the service just stays in
        // the foreground.
        if (recordingRequested) {
            startRecordingWhenConnected();
        }

        // If the system kills the service, the last intent is redelivered, so the call data is
        // read again.
        return Service.START_REDELIVER_INTENT;
    }

    public class LocalBinder extends Binder {

    }
}
