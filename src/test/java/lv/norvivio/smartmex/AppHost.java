package lv.norvivio.smartmex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.app.Notification;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import app.core.AppPreferences;
import app.events.EventType;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import lv.norvivio.smartmex.notifications.services.PickupNotificationsService;
import lv.norvivio.smartmex.notifications.services.TransferNotificationsService;
import lv.norvivio.smartmex.services.SyncService;
import lv.norvivio.smartmex.services.WampService;
import smartmex.server.SmartmexServer;

/** Plays the Android system's part in Robolectric: it creates the services the app starts and binds them. */
public final class AppHost {

    public final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * One controller per service class: a class is created once and started again on each later
     * start, until it is stopped or the host shuts down.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    public AppHost() {
        // no test reaches out: without a server stand-in the app dials a closed local port
        System.setProperty("smartmex.wamp.url", "ws://127.0.0.1:9/ws");
        // the app's singletons outlive a Robolectric application: start each test afresh
        setStatic(AppPreferences.class, "instance", null);
        // These resets run before startProviders, so a provider created below sees the cleared
        // values.
        setStatic(PickupNotificationsService.class, "running", false);
        setStatic(TransferNotificationsService.class, "running", false);
        setStatic(SyncService.class, "syncAdapter", null);
        // Robolectric then reports the app as exempt from battery optimization.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        startProviders();
    }

    /** The content providers of the manifest start with the app's process (WorkManager's is one). */
    private void startProviders() {
        try {
            for (ProviderInfo provider : app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                // Every provider in the merged manifest must be on the test classpath, or
                // construction fails with IllegalStateException.
                Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class),
                        provider.authority);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            // A field renamed in the app makes every AppHost constructor fail here with
            // NoSuchFieldException.
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What Flutter stores once the user has registered. */
    public void signIn(int userId, String uuid, String userNumber) {
        // Flutter's shared_preferences plugin keeps its keys in this file with the "flutter."
        // prefix and stores Dart ints as longs; commit writes before returning.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.UUID", uuid)
                .putLong("flutter.USER_ID", userId)
                .putString("flutter.USER_NUMBER", userNumber)
                .commit();
    }

    public WampService startWampService() {
        return (WampService) start(new Intent(app, WampService.class));
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        // Null for a service never started or already stopped.
        ServiceController<? extends Service> controller = services.get(type);
        return controller == null ? null : (T) controller.get();
    }

    /** Creates (once) and starts the service an intent names, and lets bindService reach it. */
    public Service start(Intent intent) {
        Class<? extends Service> type;
        try {
            // The intent must name an explicit component: getComponent is null for an implicit
            // one.
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type, intent).create();
            services.put(type, controller);
            // The binder comes from the first intent only; later bindService calls for this class
            // reach that same binder.
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
                    new ComponentName(app, type), controller.get().onBind(intent));
        }
        // Every start passes flags 0 and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
        return controller.get();
    }

    /** Starts every service the app has asked for since the last call. */
    public void runStartedServices() {
        Intent intent;
        // A service started here may ask for others; the loop drains the queue until it is empty,
        // including those.
        while ((intent = shadowApp.getNextStartedService()) != null) {
            start(intent);
        }
        idle();
    }

    public void stopService(Class<? extends Service> type) {
        // Removed before destroy, so a second stop does nothing and a later start creates a fresh
        // instance.
        ServiceController<? extends Service> controller = services.remove(type);
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Registers the user, starts WampService and launches MainActivity, as the user opening the app. */
    public ActivityController<MainActivity> launch(int userId, String userNumber) {
        signIn(userId, "uuid-" + userId, userNumber);
        startWampService();
        ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class).setup();
        // Picks up the services the activity asked for while it was set up.
        runStartedServices();
        return launch;
    }

    public static DartExecutor dart(ActivityController<MainActivity> launch) {
        return launch.get().getFlutterEngine().getDartExecutor();
    }

    /** Dart listening to an event channel: the events it receives. */
    public static List<Object> listen(DartExecutor dart, String channel) {
        // Copy-on-write, so a test may read the list while events are being added.
        final List<Object> events = new CopyOnWriteArrayList<>();
        dart.listen(channel, null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                events.add(event);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // Only the error code is kept, in the same list as the events.
                events.add(errorCode);
            }

            @Override
            public void endOfStream() {
            }
        });
        return events;
    }

    /** Dart calling a method: the answer, once it comes. */
    public static Reply invoke(DartExecutor dart, String channel, String method, Object arguments) {
        Reply reply = new Reply();
        dart.invokeMethod(channel, method, arguments, reply);
        return reply;
    }

    public static final class Reply implements MethodChannel.Result {
        /**
         * Each callback sets answered last: a reader that sees answered true also sees the fields
         * written before it.
         */
        public volatile boolean answered;
        public volatile boolean notImplemented;
        public volatile Object result;
        public volatile String errorMessage;
        public volatile Object errorDetails;

        @Override
        public void success(Object result) {
            this.result = result;
            answered = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            // The error code is not kept.
            this.errorMessage = errorMessage;
            this.errorDetails = errorDetails;
            answered = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            answered = true;
        }
    }

    /** The views of a notification's custom layout, as the shade shows them. */
    public View notificationView(Notification notification) {
        // Needs a notification with a custom content view; contentView is null otherwise.
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    public static String text(View view, int id) {
        TextView text = view.findViewById(id);
        // Hidden (GONE or INVISIBLE) reads as null; the id must be in the view's tree.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /** Destroys the services this host created; stop the server stand-in first. */
    public void shutdown() {
        // Destroyed in HashMap order, not in start order.
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }

    /** The app subscribes to its topics, in order, just after it connects: returns once the last one is live. */
    public void awaitSubscribed(SmartmexServer server, String userNumber) throws InterruptedException {
        AppPreferences settings = AppPreferences.getInstance(app);
        // The app drops an unread id when a lost-call removal for it arrives, so "probe" vanishing
        // shows the events reach the app.
        settings.setLostCallsUnreadIds(new ArrayList<>(List.of("probe")));
        // A publication sent before the subscription is live is not delivered, so it is sent
        // again: at most 100 sends, each followed by up to 10 rounds of 10 ms, about 10 s.
        for (int i = 0; i < 100 && settings.getLostCallsUnreadIds().contains("probe"); i++) {
            server.publish(EventType.LOST_CALL_REMOVE.getEventName(),
                    SmartmexServer.map("destination", userNumber, "callerid", "probe"));
            for (int j = 0; j < 10 && settings.getLostCallsUnreadIds().contains("probe"); j++) {
                idle();
                Thread.sleep(10);
            }
        }
        if (settings.getLostCallsUnreadIds().contains("probe")) {
            throw new AssertionError("the app did not subscribe to its events");
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void await(BooleanSupplier condition) {
        // idleFor(ZERO) runs only tasks already due; the clock stays put, so delayed tasks never
        // run.
        await(condition, Duration.ZERO);
    }

    /** As await, moving the app's clock on while waiting, for its delayed tasks (the reconnect loop). */
    public static void awaitWithClock(BooleanSupplier condition) {
        // Each round moves the clock 100 ms: with 10 ms sleeps, 10 s of real time may advance it
        // by up to about 100 s.
        await(condition, Duration.ofMillis(100));
    }

    private static void await(BooleanSupplier condition, Duration step) {
        // The deadline is wall-clock time, not the looper's clock.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // The condition is tested once more after the deadline passes, before failing.
            shadowOf(Looper.getMainLooper()).idleFor(step);
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached within 10 s");
            }
            try {
                // Gives background threads time between rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Destroys every service the app has asked to stop since the last call, as the system does. */
    public void runStoppedServices() {
        Intent intent;
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            // Copied to an array: stopService removes from the map, which would break iteration
            // over keySet.
            for (Class<?> type : services.keySet().toArray(new Class<?>[0])) {
                // Matched by class name; a stop for a service this host never created is ignored.
                if (type.getName().equals(intent.getComponent().getClassName())) {
                    stopService(type.asSubclass(Service.class));
                }
            }
        }
        idle();
    }
}
