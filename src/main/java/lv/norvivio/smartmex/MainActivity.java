/*
 * Hosts the Flutter UI and links it to the background WampService and to local broadcasts.
 * onCreate first binds (starting if needed) WampService, then registers the plugins and two event
 * channels. Once Dart listens, the stream channel forwards "KEY_DATA" maps from button and close
 * broadcasts and from incoming intents, while the notification channel forwards the
 * "KEY_PLAY_AUDIO" map and then wipes the activity's intent. The launch intent can also make the
 * window show over the lock screen, and a "crash" extra makes it log and report the carried
 * throwable.
 */
package lv.norvivio.smartmex;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import plugins.BatteryAccountPlugin;
import plugins.OverlayBubblePlugin;
import plugins.PhoneContactsPlugin;
import plugins.WampPlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.HashMap;

import kz.tele2.smartmex.R;

import lv.norvivio.smartmex.services.WampService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import crash.CrashHandler;

import app.core.ServiceUtils;

public class MainActivity extends FlutterActivity {
    /**
     * Channel names must match the strings used on the Dart side, or no events arrive.
     */
    private static final String STREAM = "lv.norvivio.smartmex/stream";

    private static final String NOTIFICATION = "lv.norvivio.smartmex/notifications";

    private EventChannel streamChannel;
    private EventChannel notificationChannel;

    /**
     * Set by the stream channel's onListen; until then handleIntent drops button and close intents
     * because this is null.
     */
    private EventChannel.EventSink buttonEventSink;
    private EventChannel.EventSink notificationSink;

    private BroadcastReceiver buttonReceiver;
    private BroadcastReceiver closeReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * True from onServiceConnected until disconnection or onDestroy.
     */
    protected boolean bound;
    protected WampService wampService;

    /**
     * Created lazily by getObjectMapper and shared by all callers.
     */
    private static ObjectMapper objectMapper;

    protected WampPlugin wampServicePlugin = new WampPlugin();

    /**
     * Holds the last intent with extras seen by handleButtonIntent, even one without a usable
     * "KEY_DATA" map; the first onListen replays it in place of the launch intent.
     */
    Intent lastIntent;

    protected ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to WampService, keep its instance
            WampService.WampBinder binder = (WampService.WampBinder)service;
            wampService = binder.getService();
            bound = true;
            // connect(false) runs on every (re)connection, before the plugin receives the service,
            // so plugin calls reach an instance that has already been asked to connect.
            wampService.connect(false);
            wampServicePlugin.setWampService(wampService);

            // requesting permissions if started with the contacts sync extra
            if(getIntent().getBooleanExtra("SYNC_CONTACTS_WITH_PERMISSION", false)){
                PermissionRequester.requestContactsPermission(MainActivity.this);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            bound = false;
        }
    };

    /**
     * Resets extras, action, data and flags on the activity's own intent so a later read
     * (onServiceConnected, a replay in onListen) finds nothing to act on again.
     */
    private void clearIntent() {
        this.getIntent().replaceExtras(new Bundle());
        this.getIntent().setAction("");
        this.getIntent().setData(null);
        this.getIntent().setFlags(0);
    }

    /**
     * Not synchronized; the first caller builds it. Unknown JSON properties are ignored and map
     * entries are serialized sorted by key.
     */
    public static ObjectMapper getObjectMapper() {
        if(objectMapper == null){
            objectMapper = new ObjectMapper();
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            objectMapper.configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);
        }

        return objectMapper;
    }

    /**
     * getSerializable can throw at unmarshalling time, for example when the class is unknown; the
     * error is logged and null returned so callers treat the extra as absent.
     */
    private static Object readSerializable(Bundle extras, String key) {
        try {
            return extras.getSerializable(key);
        } catch (RuntimeException e) {
            Log.w("MainActivity", "Unreadable extra " + key, e);
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, Object> readDataMap(Bundle extras, String key) {
        Object value = readSerializable(extras, key);
        return value instanceof HashMap ? (HashMap<String, Object>) value : null;
    }

    private BroadcastReceiver createButtonReceiver(final EventChannel.EventSink sink){
        return new BroadcastReceiver()  {
            @Override
            public void onReceive(Context context, Intent intent)   {
                handleButtonIntent(sink, intent);
            }
        };
    }

    @SuppressWarnings("unchecked")
    private void handleButtonIntent(final EventChannel.EventSink sink, Intent intent) {
        Bundle extras = intent.getExtras();
        if(extras == null)
            return;

        final HashMap<String, Object> data = readDataMap(extras, "KEY_DATA");
        lastIntent = intent;
        if(data == null)
            return;

        // The map reaches Dart 500 ms after arrival, posted on the calling thread's Looper.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()  {
            public void run() {
                sink.success(data);
            }
        }, 500);
    }

    @SuppressWarnings("unchecked")
    private void handlePlayAudioIntent(final EventChannel.EventSink sink, Intent intent) {
        Bundle extras = intent.getExtras();
        if((extras != null)) {
            final HashMap<String, Object> data = readDataMap(extras, "KEY_PLAY_AUDIO");
            sink.success(data);
        }
    }

    private BroadcastReceiver createCloseReceiver(final EventChannel.EventSink sink){
        return new BroadcastReceiver()  {
            @Override
            public void onReceive(Context context, Intent intent)   {
                handleCloseIntent(sink, intent);
            }
        };
    }

    /**
     * Close events use the same "KEY_DATA" key but are sent at once, and only when the map is
     * present.
     */
    @SuppressWarnings("unchecked")
    private void handleCloseIntent(final EventChannel.EventSink sink, Intent intent) {
        Bundle extras = intent.getExtras();
        if(extras != null) {
            final HashMap<String, Object> data = readDataMap(extras, "KEY_DATA");

            if (data != null) {
                sink.success(data);
            }
        }
    }

    /**
     * Starts the service only when it is not already running; on Android O and later it must be a
     * foreground start. BIND_AUTO_CREATE then binds, with onServiceConnected called later.
     */
    private void bindWampService() {
        {   // Ensure WampService is running
            Intent intent = new Intent(this, WampService.class);

            if (!ServiceUtils.isServiceRunning(this, WampService.class)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    this.startForegroundService(intent);
                } else {
                    this.startService(intent);
                }
            }

            this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void requestContactsSync(){
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("SYNC_CONTACTS_WITH_PERMISSION"));
    }

    /**
     * Request code 0 matches the value PermissionRequester passes; only the first result is
     * checked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestContactsSync();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before the channels below, since their onListen and onCancel use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        bindWampService();

        FlutterEngine flutterEngine = getFlutterEngine();
        if (flutterEngine != null) {
            flutterEngine.getPlugins().add(new OverlayBubblePlugin());
            flutterEngine.getPlugins().add(new BatteryAccountPlugin());
            flutterEngine.getPlugins().add(wampServicePlugin);
            flutterEngine.getPlugins().add(new PhoneContactsPlugin());

            streamChannel = new EventChannel(getFlutterEngine().getDartExecutor(), STREAM);
            streamChannel.setStreamHandler(
                    new EventChannel.StreamHandler() {
                        @Override
                        public void onListen(Object args, final EventChannel.EventSink sink) {
                            buttonEventSink = sink;
                            // Registered once per listen cycle; onCancel nulls it, so listening
                            // again re-registers and replays an intent.
                            if (buttonReceiver == null) {
                                buttonReceiver = createButtonReceiver(sink);
                                broadcastManager.registerReceiver(buttonReceiver,
                                        new IntentFilter("lv.norvivio.smartmex.buttons.event"));
                                // Delivers the intent that launched or last reached the activity,
                                // since it may have arrived before Dart started listening.
                                handleIntent(lastIntent == null ? MainActivity.this.getIntent() : lastIntent);
                            }
                            closeReceiver = createCloseReceiver(sink);
                            broadcastManager.registerReceiver(closeReceiver,
                                    new IntentFilter("CLOSE_INTENT_FILTER"));
                        }
                        @Override
                        public void onCancel(Object args) {
                            if (buttonReceiver != null) {
                                broadcastManager.unregisterReceiver(buttonReceiver);
                                buttonReceiver = null;

                            }
                            if (closeReceiver != null) {
                                broadcastManager.unregisterReceiver(closeReceiver);
                                closeReceiver = null;
                            }
                        }
                    });

            notificationChannel = new EventChannel(getFlutterEngine().getDartExecutor(), NOTIFICATION);
            notificationChannel.setStreamHandler(
                    new EventChannel.StreamHandler() {
                        @Override
                        public void onListen(Object args, final EventChannel.EventSink sink) {
                            notificationSink = sink;
                            // The launch intent's audio data goes out first and then the intent is
                            // wiped, which also removes its "KEY_DATA" and other extras.
                            handlePlayAudioIntent(notificationSink, MainActivity.this.getIntent());
                            clearIntent();
                        }
                        @Override
                        public void onCancel(Object args) {
                        }
                    });
        }

        // Some crutches for showing over lockscreen when needed
        Bundle extras =  MainActivity.this.getIntent().getExtras();
        if(extras != null) {
            // Only a Boolean true under "SHOW_WHEN_LOCKED" counts. Android 8.1 and later uses the
            // activity methods; older versions use the equivalent window flags.
            final HashMap<String, Object> data = readDataMap(extras, "KEY_DATA");
            if (data != null) {
                Object showWhenLockedObj = data.get("SHOW_WHEN_LOCKED");
                boolean showWhenLocked = Boolean.TRUE.equals(showWhenLockedObj);
                if(showWhenLocked){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                        setShowWhenLocked(true);
                        setTurnScreenOn(true);
                    } else {
                        Window window = this.getWindow();
                        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                    }
                }
            }
        }

        // Installed on every create; a CrashHandler relaunch is expected to carry the "crash"
        // extra handled below.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        if (getIntent().getBooleanExtra("crash", false)) {
            Bundle crashExtras = getIntent().getExtras();
            Object crashObj = crashExtras == null ? null : readSerializable(crashExtras, "crashThrowable");
            // A missing or non-Throwable extra gives null, yet an Exception wrapping it is still
            // recorded.
            Throwable throwable = crashObj instanceof Throwable ? (Throwable) crashObj : null;
            Log.e("app_crash", "throwable", throwable);
            Toast.makeText(this, this.getString(R.string.app_crash_message), Toast.LENGTH_SHORT).show();
            FirebaseCrashlytics.getInstance().recordException(new Exception(throwable));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bound = false;
        // Unbinds the connection that bindWampService made in onCreate.
        unbindService(serviceConnection);

        if (buttonReceiver != null) {
            broadcastManager.unregisterReceiver(buttonReceiver);
            buttonReceiver = null;
        }
        if (closeReceiver != null) {
            broadcastManager.unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Null or unrecognized actions are ignored. Close intents go to the button sink, and each
     * branch does nothing while its sink is null.
     */
    protected void handleIntent(Intent intent) {
        String action = intent.getAction();

        if(action == null)
            return;

        switch(action)
        {
            case Intent.ACTION_MAIN:
            case "lv.norvivio.smartmex.buttons.event":
            case Intent.ACTION_RUN:
                if (buttonEventSink != null) {
                    handleButtonIntent(buttonEventSink, intent);
                }
                break;
            case "CLOSE_INTENT_FILTER":
                if (buttonEventSink != null) {
                    handleCloseIntent(buttonEventSink, intent);
                }
                break;
            case "jawampa.NOTIFICATIONS":
                if (notificationSink != null) {
                    handlePlayAudioIntent(notificationSink, intent);
                    // Clears the activity's own intent, not the one passed in.
                    clearIntent();
                }
                break;
        }
    }
}
