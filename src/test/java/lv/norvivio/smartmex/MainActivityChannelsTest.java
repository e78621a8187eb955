package lv.norvivio.smartmex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import app.voicemail.VoiceMailHandler;
import crash.CrashHandler;
import lv.norvivio.smartmex.model.VoiceMailEntity;

/** MainActivity's own event channels and its crash handler, as Dart and the system reach them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityChannelsTest {

    private final AppHost host = new AppHost();
    /**
     * Captured before any launch, because launching replaces the default handler with
     * CrashHandler. Restoring it keeps that handler from reaching later tests.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        host.shutdown();
    }

    /**
     * Unlike AppHost.launch, this takes the launch intent and does not run the services the
     * activity asks for.
     */
    private ActivityController<MainActivity> launch(Intent intent) {
        host.signIn(42, "uuid-42", "+37120000042");
        host.startWampService();
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Arguments alternate key and value, so ("transfer_type", "atx") gives {transfer_type=atx}. An
     * odd count throws on the last key.
     */
    private Intent buttonIntent(String action, Object... keyValues) {
        HashMap<String, Object> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put((String) keyValues[i], keyValues[i + 1]);
        }
        return new Intent(host.app, MainActivity.class).setAction(action).putExtra("KEY_DATA", data);
    }

    @Test
    public void buttonAndCloseIntentsReachTheStreamAndALockedScreenIsShownOver() {
        // The launch intent's map includes SHOW_WHEN_LOCKED true. The next two assertions require
        // the activity to show over the lock screen and turn the screen on.
        ActivityController<MainActivity> launch = launch(buttonIntent("lv.norvivio.smartmex.buttons.event",
                "transfer_type", "atx", "call_id", 7L, "SHOW_WHEN_LOCKED", true));
        assertTrue(shadowOf(launch.get()).getShowWhenLocked());
        assertTrue(shadowOf(launch.get()).getTurnScreenOn());

        List<Object> events = AppHost.listen(AppHost.dart(launch), "lv.norvivio.smartmex/stream");
        // The launch intent's map must be the first event. awaitWithClock also moves the looper's
        // clock on, so delayed posts run.
        AppHost.awaitWithClock(() -> events.size() == 1);
        assertEquals(Map.of("transfer_type", "atx", "call_id", 7L, "SHOW_WHEN_LOCKED", true), events.get(0));

        // Event 2 comes through onNewIntent with ACTION_RUN. Event 3 comes through a local
        // broadcast with the button action.
        launch.newIntent(buttonIntent(Intent.ACTION_RUN, "transfer_type", "btx"));
        AppHost.awaitWithClock(() -> events.size() == 2);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(host.app);
        broadcasts.sendBroadcast(buttonIntent("lv.norvivio.smartmex.buttons.event", "transfer_type", "blind"));
        AppHost.awaitWithClock(() -> events.size() == 3);
        broadcasts.sendBroadcast(buttonIntent("CLOSE_INTENT_FILTER", "transfer_type", "transfer_close"));
        AppHost.idle();
        // No wait follows this call, so the final assertion needs the new-intent close event
        // delivered before newIntent returns.
        launch.newIntent(buttonIntent("CLOSE_INTENT_FILTER", "transfer_type", "hangup"));
        // subList(1, …) skips the launch event, which was already checked.
        assertEquals(List.of(Map.of("transfer_type", "btx"), Map.of("transfer_type", "blind"),
                Map.of("transfer_type", "transfer_close"), Map.of("transfer_type", "hangup")),
                events.subList(1, events.size()));
    }

    @Test
    public void theVoicemailNotificationHandsItsAudioToFlutterAndTheIntentIsCleared() throws Exception {
        VoiceMailEntity voicemail = MainActivity.getObjectMapper().readValue(
                "{\"sender\":\"+37129000001\",\"messageURL\":\"https://vm/1\",\"voicemailHistoryItemID\":77}",
                VoiceMailEntity.class);
        // The notification's id is the parsed voicemailHistoryItemID, 77, which
        // getNotification(77) reads below.
        VoiceMailHandler.handle(host.app, voicemail, "+37120000042");
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The intent saved in the notification's content PendingIntent, which is what a tap would
        // launch.
        Intent tapped = shadowOf(shadowOf(notifications).getNotification(77).contentIntent).getSavedIntent();
        ActivityController<MainActivity> launch = launch(tapped);

        List<Object> events = AppHost.listen(AppHost.dart(launch), "lv.norvivio.smartmex/notifications");
        // Checked without waiting, so the voicemail's map must reach Dart by the time listen
        // returns.
        assertEquals(List.of(voicemail.toMap()), events);
        // After delivery, the launch intent's action must be empty and its extras cleared.
        assertEquals("", launch.get().getIntent().getAction());
        assertTrue(launch.get().getIntent().getExtras().isEmpty());
    }

    @Test
    public void anUncaughtExceptionRestartsMainActivityWhichShowsAndRecordsTheCrash() {
        ActivityController<MainActivity> launch = launch(new Intent(host.app, MainActivity.class));
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashHandler);

        RuntimeException boom = new RuntimeException("boom");
        // Called directly on the test thread rather than by throwing. The next three assertions
        // then expect the activity to be finishing, the process to be killed and MainActivity to
        // be started again.
        handler.uncaughtException(Thread.currentThread(), boom);
        assertTrue(launch.get().isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        Intent restart = shadowOf(host.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        // The relaunch from the restart intent must show the toast and log under the Crashlytics
        // tag a throwable whose cause is the original exception.
        Robolectric.buildActivity(MainActivity.class, restart).setup();
        assertEquals("Smartmex was restarted after an error", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").stream()
                .anyMatch(log -> log.throwable != null && log.throwable.getCause() == boom));
    }
}
