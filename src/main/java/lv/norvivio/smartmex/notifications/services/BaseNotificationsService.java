/*
 * Serves as the base for services that show call notifications while relying on a bound
 * WampService. On creation it starts that service if it is not already running, binds to it and
 * creates the notification helper. When the binding arrives, the service is stored, this object
 * registers as its state listener, and the subclass hook runs. A DISCONNECTED state stops the
 * service through the subclass stop routine, and destruction drops pending main-thread callbacks
 * and unbinds.
 */
package lv.norvivio.smartmex.notifications.services;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.core.ServiceUtils;

import lv.norvivio.smartmex.services.NotificationHelper;
import lv.norvivio.smartmex.services.WampService;

import network.ConnectionState;
import network.StateListener;

public abstract class BaseNotificationsService extends Service implements StateListener {
    public static final String TAG = BaseNotificationsService.class.getSimpleName();

    /**
     * Set true only after the binding delivers the service; subclasses poll it before touching
     * wampService.
     */
    protected boolean wampBound;
    protected WampService wampService;
    protected NotificationHelper serviceHelper;
    protected Handler mainHandler = new Handler(Looper.getMainLooper());

    protected ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            WampService.WampBinder serviceBinder = (WampService.WampBinder) binder;
            wampService = serviceBinder.getService();
            wampBound = true;
            wampService.addListener(BaseNotificationsService.this);
            onWampServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            wampBound = false;
        }
    };

    protected abstract void onWampServiceConnected();

    protected abstract void stopServiceCompat();

    @Override
    public void onStateChanged(ConnectionState state) {
        if (state == ConnectionState.DISCONNECTED) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
            stopServiceCompat();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Intent intent = new Intent(this, WampService.class);
        // From Android O on, the start call a service must use depends on the API level. Binding
        // follows in either case.
        if (!ServiceUtils.isServiceRunning(this, WampService.class)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
        bindService(intent, connection, Context.BIND_AUTO_CREATE);

        serviceHelper = new NotificationHelper(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears every posted runnable, including the 200 ms retry loops that subclasses post, so
        // none of them runs after destruction.
        mainHandler.removeCallbacksAndMessages(null);

        wampBound = false;
        unbindService(connection);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }
}
