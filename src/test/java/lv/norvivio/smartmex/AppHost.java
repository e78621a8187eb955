package lv.norvivio.smartmex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import app.core.AppPreferences;
import lv.norvivio.smartmex.notifications.services.PickupNotificationsService;
import lv.norvivio.smartmex.notifications.services.TransferNotificationsService;
import lv.norvivio.smartmex.services.WampService;

/** Plays the Android system's part in Robolectric: it creates the services the app starts and binds them. */
public final class AppHost {

    public final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    public AppHost() {
        // no test reaches out: without a server stand-in the app dials a closed local port
        System.setProperty("smartmex.wamp.url", "ws://127.0.0.1:9/ws");
        // the app's singletons outlive a Robolectric application: start each test afresh
        setStatic(AppPreferences.class, "instance", null);
        setStatic(PickupNotificationsService.class, "running", false);
        setStatic(TransferNotificationsService.class, "running", false);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What Flutter stores once the user has registered. */
    public void signIn(int userId, String uuid, String userNumber) {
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
        ServiceController<? extends Service> controller = services.get(type);
        return controller == null ? null : (T) controller.get();
    }

    /** Creates (once) and starts the service an intent names, and lets bindService reach it. */
    public Service start(Intent intent) {
        Class<? extends Service> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type, intent).create();
            services.put(type, controller);
            shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, type),
                    controller.get().onBind(intent));
        }
        controller.withIntent(intent).startCommand(0, 1);
        return controller.get();
    }

    /** Starts every service the app has asked for since the last call. */
    public void runStartedServices() {
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            start(intent);
        }
        idle();
    }

    public void stopService(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.remove(type);
        if (controller != null) {
            controller.destroy();
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached within 10 s");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
