package app.events;

import static lv.norvivio.smartmex.AppHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smartmex.server.SmartmexServer.map;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;

import kz.tele2.smartmex.R;
import lv.norvivio.smartmex.AppHost;
import lv.norvivio.smartmex.MainActivity;
import lv.norvivio.smartmex.fcm.AppFirebaseMessagingService;
import lv.norvivio.smartmex.fcm.FcmEventWorker;
import lv.norvivio.smartmex.model.CallResponse;
import lv.norvivio.smartmex.notifications.services.PickupNotificationsService;
import lv.norvivio.smartmex.notifications.services.TransferNotificationsService;
import lv.norvivio.smartmex.services.WampService;
import smartmex.server.SmartmexServer;

@RunWith(RobolectricTestRunner.class)
public class CallEventsTest {

    private static final String USER_NUMBER = "+37120000042";

    private SmartmexServer server;
    private AppHost host;
    private WampService service;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        server = new SmartmexServer();
        server.addUser(42, USER_NUMBER, "+37167000042", 1, true);
        server.addUser(43, "+37120000043", "+37167000043", 1, false);
        server.start();
        host = new AppHost();
        // Set before the service starts, so it connects to the local server.
        System.setProperty("smartmex.wamp.url", server.getUrl());
        notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        host.signIn(42, "uuid-42", USER_NUMBER);
        service = host.startWampService();
        // Waiting for the subscription keeps events published by the tests from being lost.
        await(service::isConnected);
        host.awaitSubscribed(server, USER_NUMBER);
    }

    @After
    public void tearDown() {
        server.stop();
        host.shutdown();
    }

    private void publish(EventType type, Map<String, Object> payload) {
        server.publish(type.getEventName(), payload);
    }

    private Notification shown(int id) {
        return shadowOf(notifications).getNotification(id);
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static List<String> actions(Notification notification) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification.actions) {
            titles.add(action.title.toString());
        }
        return titles;
    }

    private static void tap(PendingIntent pendingIntent) throws PendingIntent.CanceledException {
        pendingIntent.send();
        // send() only queues the broadcast; idling delivers it.
        AppHost.idle();
    }

    private Map<String, Object> groupCallOnOtherLine(long callId) {
        Map<String, Object> call = server.putCall(callId, "+37129000001", "+37167000100", 2, 43, "group", "Sales");
        publish(EventType.CALL_NEW, call);
        // 1001 is the pickup notification id.
        await(() -> shown(1001) != null);
        return call;
    }

    private Map<String, Object> ownConnectedCall(long callId) throws InterruptedException {
        // the app checks calls.current, and a second call within a second gets the previous answer
        Thread.sleep(1100);
        // The caller number embeds the call id; 506 gives "+3712900506". Checking the text prefix
        // keeps an earlier call's notification from passing the wait.
        Map<String, Object> call = server.putCall(callId, "+3712900" + callId, USER_NUMBER, 3, 42, "employee", "");
        publish(EventType.CALL_UPDATED, call);
        await(() -> shown(1002) != null && text(shown(1002)).startsWith("+3712900" + callId));
        return call;
    }

    @Test
    public void groupCallOnAnotherLineShowsThePickupNotificationAndStartsThePickupService() {
        groupCallOnOtherLine(501);

        Notification pickup = shown(1001);
        assertEquals("smartmexTransferChannel", pickup.getChannelId());
        assertEquals(List.of("Group pickup"), actions(pickup));
        assertEquals("+37129000001 calls +37167000100: Sales", text(pickup));
        // Started services do not run under Robolectric until this is called.
        host.runStartedServices();
        assertTrue(PickupNotificationsService.isRunning());
    }

    @Test
    public void ownLineCallShowsTheSelfPickupForThirtySecondsAndCompanyCallsCanBeLeftOut() {
        publish(EventType.CALL_NEW, server.putCall(502, "+37129000003", "+37167000042", 2, 42, "group", "Support"));
        await(() -> shown(1001) != null);
        // The callee is the user's own number, so the own-line layout with subtitle is shown.
        assertEquals("+37167000042", AppHost.text(host.notificationView(shown(1001)), R.id.textViewSubTitle));
        assertEquals("Group: Support", AppHost.text(host.notificationView(shown(1001)), R.id.text));
        // After 30 s of main-looper time the notification is gone.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertNull(shown(1001));

        // With pickupOnlyOnCompanyCall set, only call 504, to +37167000100, starts a pickup
        // service; 503 to 20000042 does not.
        host.app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.APP_SETTINGS", "{\"pickupOnlyOnCompanyCall\":true}").commit();
        publish(EventType.CALL_NEW, server.putCall(503, "+37129000004", "20000042", 2, 43, "group", "Sales"));
        publish(EventType.CALL_NEW, server.putCall(504, "+37129000005", "+37167000100", 2, 43, "group", "Sales"));
        await(() -> shown(1001) != null);
        List<Long> pickups = new ArrayList<>();
        // Drains every started service so stray pickups would show up in the list.
        for (Intent started; (started = shadowOf(host.app).getNextStartedService()) != null; ) {
            pickups.add(((CallResponse) started.getSerializableExtra("CALL_RESPONSE")).getCallId());
        }
        assertEquals(List.of(504L), pickups);
    }

    @Test
    public void pickupActionPicksTheCallUpOrShowsTheServersError() throws Exception {
        groupCallOnOtherLine(505);
        // Kept before the transfer notification is shown, and tapped later.
        PendingIntent pickup = shown(1001).actions[0].actionIntent;
        server.setAvailableFunctions(42, false, false, true);
        ownConnectedCall(506); // the transfer actions shown after it leave the pickup action in place
        tap(pickup);
        host.runStartedServices();
        AppHost.awaitWithClock(() -> server.getPickedUpCalls().contains(505L) && ShadowToast.shownToastCount() > 0);
        assertEquals(host.app.getString(R.string.pickup_info_text), ShadowToast.getTextOfLatestToast());

        // Once the call is removed, the next tap gets the server's not-found error.
        server.removeCall(505);
        host.stopService(PickupNotificationsService.class);
        Thread.sleep(1100); // a second pickup call within a second would get the previous answer
        tap(pickup);
        host.runStartedServices();
        AppHost.awaitWithClock(() -> SmartmexServer.NOT_FOUND.equals(ShadowToast.getTextOfLatestToast()));

        // a pickup notification for the next call is only shown, not picked up
        NotificationHelper.notifyPickup(MainActivity.getObjectMapper().convertValue(
                server.putCall(513, "+37129000002", "+37167000100", 2, 43, "group", "Sales"), CallResponse.class), host.app);
        host.runStartedServices();
        // Gives any stray pickup request time to reach the server.
        Thread.sleep(300);
        AppHost.idle();
        assertEquals(List.of(505L), server.getPickedUpCalls());
    }

    @Test
    public void ownConnectedCallShowsTheTransferActionsWhoseButtonsOpenTheApp() throws Exception {
        List<Intent> updates = receive("lv.norvivio.smartmex.call.updated");
        server.setAvailableFunctions(42, true, true, true);
        ownConnectedCall(506);

        assertEquals(1, updates.size());
        Notification transfer = shown(1002);
        // With all functions available the transfer notification has three actions, in this order.
        assertEquals(List.of("ATX", "BTX", "Record"), actions(transfer));
        Intent atx = shadowOf(transfer.actions[0].actionIntent).getSavedIntent();
        assertEquals(new ComponentName(host.app, MainActivity.class), atx.getComponent());
        Map<?, ?> data = (Map<?, ?>) atx.getSerializableExtra("KEY_DATA");
        assertEquals("atx", data.get("transfer_type"));
        assertEquals(506L, data.get("call_id"));
        assertEquals(true, data.get("SHOW_WHEN_LOCKED"));
    }

    @Test
    public void recordActionRecordsTheCallOrReportsWhyItCannot() throws Exception {
        server.setAvailableFunctions(42, false, false, true);
        ownConnectedCall(507);
        // With only recording available, Record is at index 0.
        tap(shown(1002).actions[0].actionIntent);
        host.runStartedServices();
        // After recording, the notification stays but without actions.
        AppHost.awaitWithClock(() -> server.getRecordedCalls().contains(507L) && shown(1002) != null && shown(1002).actions == null);

        ownConnectedCall(508);
        server.removeCall(508);
        // The service is stopped, so the tap only queues an intent; it is started by hand below.
        host.stopService(TransferNotificationsService.class);
        tap(shown(1002).actions[0].actionIntent);
        TransferNotificationsService transfer = (TransferNotificationsService) host.start(
                shadowOf(host.app).getNextStartedService());
        AppHost.awaitWithClock(() -> shadowOf(transfer).isStoppedBySelf());
        assertEquals(SmartmexServer.NOT_FOUND, ShadowToast.getTextOfLatestToast());

        host.stopService(TransferNotificationsService.class);
        // Started directly for call 508 with no functions available. It shows the error toast and
        // still goes to the foreground.
        TransferNotificationsService bubble = (TransferNotificationsService) host.start(
                new Intent(host.app, TransferNotificationsService.class).putExtra("CALL_ID", 508L));
        assertEquals(host.app.getString(R.string.error_available_functions_empty), ShadowToast.getTextOfLatestToast());
        assertNotNull(shadowOf(bubble).getLastForegroundNotification());
    }

    @Test
    public void completedCallsCloseThePickupAndTheTransferNotifications() throws Exception {
        List<Intent> closes = receive("CLOSE_INTENT_FILTER");
        Map<String, Object> group = groupCallOnOtherLine(509);
        Map<String, Object> own = ownConnectedCall(510);

        // State 4 marks the call completed.
        group.put("state", 4);
        publish(EventType.CALL_COMPLETED, group);
        await(() -> shown(1001) == null);
        // Closing the pickup notification sends no close broadcast; only the transfer close does.
        assertTrue(closes.isEmpty());

        own.put("state", 4);
        publish(EventType.CALL_COMPLETED, own);
        await(() -> shown(1002) == null && closes.size() == 1);
        assertEquals(Map.of("transfer_type", "transfer_close"), closes.get(0).getSerializableExtra("KEY_DATA"));
    }

    @Test
    public void pickupEventsDismissThePendingPickupOrShowTheFailure() {
        groupCallOnOtherLine(511);
        publish(EventType.CALL_PICKUP_NEW, map("callID", 511));
        await(() -> shown(1001) == null);

        publish(EventType.CALL_PICKUP_FAILED, map("callID", 511));
        await(() -> host.app.getString(R.string.pickup_failed).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void originationRequestDialsOrAsksAsTheAutoDialSettingSays() throws Exception {
        // CALL_PHONE is granted, so auto-dial can start ACTION_CALL.
        shadowOf(host.app).grantPermissions(Manifest.permission.CALL_PHONE);
        server.setAppPreference(42, "api_auto_dial", true);
        publish(EventType.ORIGINATION_REQUEST, map("destination", "+37129000009"));
        Intent dial = awaitStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:+37129000009", dial.getDataString());

        server.setAppPreference(42, "api_auto_dial", false);
        publish(EventType.ORIGINATION_REQUEST, map("destination", "+37129000010"));
        await(() -> shown(991) != null);
        // actions[0] dials the destination and removes notification 991.
        tap(shown(991).actions[0].actionIntent);
        assertEquals("tel:+37129000010", shadowOf(host.app).getNextStartedActivity().getDataString());
        assertNull(shown(991));

        publish(EventType.ORIGINATION_REQUEST, map("destination", "+37129000011"));
        await(() -> shown(991) != null);
        // actions[1] removes the notification without dialling.
        tap(shown(991).actions[1].actionIntent);
        assertNull(shown(991));
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void inTheForegroundOtherEventsGoToFlutterAndAnEventFromWampAndFcmIsHandledOnce() throws Exception {
        List<Intent> events = receive("jawampa.events");
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(host.app, MainActivity.class);
        // With MainActivity on top, the app counts as in the foreground, and events go out as
        // jawampa.events broadcasts.
        shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
        publish(EventType.CONTACT_UPDATED, map("contactID", 43, "outboundMSISDN", "+37167000999"));
        await(() -> events.size() == 1);
        Map<?, ?> data = (Map<?, ?>) events.get(0).getSerializableExtra("KEY_EVENTS_DATA");
        assertEquals(EventType.CONTACT_UPDATED.getEventName(), data.get("uri"));
        assertEquals("wamp", data.get("service"));

        publish(EventType.CALL_PICKUP_FAILED, map("callID", 512));
        await(() -> ShadowToast.shownToastCount() == 1);
        // The same event arriving by FCM must not show a second toast.
        push(EventType.CALL_PICKUP_FAILED, "{\"callID\":512}", System.currentTimeMillis());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void fcmPushReachesTheAppThroughWorkManagerButAStaleOriginationIsDropped() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.CALL_PHONE);
        server.setAppPreference(42, "api_auto_dial", true);
        // Sent 180 s ago, this origination is stale and dropped.
        push(EventType.ORIGINATION_REQUEST, "{\"destination\":\"+37129000012\"}", System.currentTimeMillis() - 180_000);
        assertNull(shadowOf(host.app).getNextStartedActivity());

        push(EventType.ORIGINATION_REQUEST, "{\"destination\":\"+37129000013\"}", System.currentTimeMillis());
        assertEquals("tel:+37129000013", awaitStartedActivity().getDataString());
        // Handling the push binds no service.
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
    }

    /** FCM hands a data message to the app's messaging service; waits until its work has run. */
    private void push(EventType type, String payload, long sentTime) throws Exception {
        AppFirebaseMessagingService fcm = Robolectric.setupService(AppFirebaseMessagingService.class);
        fcm.onMessageReceived(new RemoteMessage(Map.of("event", type.getEventName(), "payload", payload), sentTime));
        WorkManager workManager = WorkManager.getInstance(host.app);
        await(() -> {
            try {
                return workManager.getWorkInfosByTag(FcmEventWorker.class.getName()).get().stream()
                        .allMatch(work -> work.getState().isFinished());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Runs main-thread work posted by the finished worker.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private Intent awaitStartedActivity() {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(host.app).getNextStartedActivity()) != null);
        return started[0];
    }

    private List<Intent> receive(String action) {
        // A copy-on-write list, since await reads it while deliveries add to it.
        List<Intent> received = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }
}
