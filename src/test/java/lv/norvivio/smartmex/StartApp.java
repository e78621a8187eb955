package lv.norvivio.smartmex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import kz.tele2.smartmex.R;
import lv.norvivio.smartmex.services.WampService;
import plugins.BatteryAccountPlugin;
import plugins.OverlayBubblePlugin;
import plugins.PhoneContactsPlugin;
import plugins.WampPlugin;
import smartmex.server.SmartmexServer;

/** The app's start (README): MainActivity on Robolectric, with a registered user and the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        SmartmexServer server = new SmartmexServer();
        server.addUser(42, "+37120000042", "+37167000042", 1, true);
        server.start();
        AppHost host = new AppHost();
        // Must come after the AppHost constructor, which overwrites this property with a closed
        // local port.
        System.setProperty("smartmex.wamp.url", server.getUrl());

        ActivityController<MainActivity> launch = host.launch(42, "+37120000042");
        WampService service = host.service(WampService.class);
        // The number becomes non-null only once a foreground notification exists and its number
        // view is visible.
        AppHost.await(() -> service.isConnected() && number(host, service) != null);

        FlutterEngine engine = launch.get().getFlutterEngine();
        for (Class<? extends FlutterPlugin> plugin : Arrays.asList(OverlayBubblePlugin.class,
                BatteryAccountPlugin.class, WampPlugin.class, PhoneContactsPlugin.class)) {
            System.out.println("plugin " + plugin.getSimpleName() + " attached: " + engine.getPlugins().has(plugin));
        }
        System.out.println("connection status reported to Flutter (getWampState, getSessionId): "
                + AppHost.invoke(AppHost.dart(launch), "jawampa", "getWampState", null).result + ", "
                + AppHost.invoke(AppHost.dart(launch), "jawampa", "getSessionId", null).result);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("foreground notification: title '"
                + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + "', presence '"
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "', number '"
                + number(host, service) + "'");

        // The server is stopped first, as AppHost.shutdown requires.
        server.stop();
        host.shutdown();
    }

    private static String number(AppHost host, WampService service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // null when no foreground notification has been posted yet or the number view is not
        // visible.
        return notification == null ? null : AppHost.text(host.notificationView(notification), R.id.number_text);
    }
}
