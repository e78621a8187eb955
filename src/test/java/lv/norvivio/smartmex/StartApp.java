package lv.norvivio.smartmex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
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
        System.setProperty("smartmex.wamp.url", server.getUrl());
        host.signIn(42, "3f1c9a52-uuid-42", "+37120000042");
        WampService service = host.startWampService();

        ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class).setup();
        FlutterEngine engine = launch.get().getFlutterEngine();
        host.runStartedServices();
        AppHost.await(() -> service.isConnected() && shadowOf(service).getLastForegroundNotification() != null
                && shadowOf(service).getLastForegroundNotification().contentView != null
                && numberText(service, shadowOf(service).getLastForegroundNotification()).length() > 0);

        for (Class<?> plugin : Arrays.asList(OverlayBubblePlugin.class, BatteryAccountPlugin.class,
                WampPlugin.class, PhoneContactsPlugin.class)) {
            System.out.println("plugin " + plugin.getSimpleName() + " attached: "
                    + engine.getPlugins().has(plugin.asSubclass(io.flutter.embedding.engine.plugins.FlutterPlugin.class)));
        }
        List<Object> answers = new ArrayList<>();
        engine.getDartExecutor().invokeMethod("jawampa", "getWampState", null, new Answer(answers));
        engine.getDartExecutor().invokeMethod("jawampa", "getSessionId", null, new Answer(answers));
        System.out.println("connection status reported to Flutter (getWampState, getSessionId): " + answers);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("foreground notification: title '"
                + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + "', text '"
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "', number '"
                + numberText(service, notification) + "'");

        launch.pause().stop().destroy();
        server.stop();
    }

    private static String numberText(WampService service, Notification notification) {
        View view = notification.contentView.apply(service, new FrameLayout(service));
        TextView number = view.findViewById(R.id.number_text);
        return number.getVisibility() == View.VISIBLE ? number.getText().toString() : "";
    }

    private static final class Answer implements MethodChannel.Result {
        private final List<Object> answers;

        Answer(List<Object> answers) {
            this.answers = answers;
        }

        @Override
        public void success(Object result) {
            answers.add(result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answers.add(errorCode + ": " + errorMessage);
        }

        @Override
        public void notImplemented() {
            answers.add("not implemented");
        }
    }
}
