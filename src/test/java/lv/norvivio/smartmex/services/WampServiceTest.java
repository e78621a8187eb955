/*
 * Drives WampService against a local test server through the channels the Flutter side uses, the
 * service's RPC client and Robolectric shadows. setUp registers one user and points the app at the
 * server's address without starting the server. Most tests then launch MainActivity and wait until
 * the service is connected and its foreground notification shows the user's number. The tests
 * cover status reports, reconnecting after the router goes away or a call times out, and plugin
 * methods on the jawampa channel. They also cover reuse of a recent response, cached calls, the
 * app account made on the first contact fetch, and going foreground when started in the
 * background.
 */
package lv.norvivio.smartmex.services;

import static lv.norvivio.smartmex.AppHost.await;
import static lv.norvivio.smartmex.AppHost.invoke;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smartmex.server.SmartmexServer.PREFIX;
import static smartmex.server.SmartmexServer.map;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

import app.core.ObjectsRepository;
import app.errors.ErrorInfo;
import io.flutter.embedding.engine.dart.DartExecutor;
import kz.tele2.smartmex.R;
import lv.norvivio.smartmex.AppHost;
import lv.norvivio.smartmex.MainActivity;
import lv.norvivio.smartmex.model.CallResponse;
import lv.norvivio.smartmex.model.ContactDetails;
import lv.norvivio.smartmex.model.FeatureFlags;
import lv.norvivio.smartmex.model.UserSettings;
import lv.norvivio.smartmex.notifications.services.PickupNotificationsService;
import lv.norvivio.smartmex.notifications.services.TransferNotificationsService;
import smartmex.server.SmartmexServer;

@RunWith(RobolectricTestRunner.class)
public class WampServiceTest {

    private SmartmexServer server;
    private AppHost host;
    private ActivityController<MainActivity> launch;
    private WampService service;
    private DartExecutor dart;

    @Before
    public void setUp() throws Exception {
        server = new SmartmexServer();
        server.addUser(42, "+37120000042", "+37167000042", 1, true);
        host = new AppHost();
        // The address is set before any launch, so the service finds the server once a test starts
        // it.
        System.setProperty("smartmex.wamp.url", server.getUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        host.shutdown();
    }

    /**
     * The server starts before the launch, so the first connection attempt can succeed. The wait
     * covers both the session and the notification text being filled in.
     */
    private void launchConnected() throws Exception {
        server.start();
        launch = host.launch(42, "+37120000042");
        service = host.service(WampService.class);
        dart = AppHost.dart(launch);
        await(() -> service.isConnected() && foreground(R.id.number_text) != null);
    }

    /**
     * Reads one view's text from the service's latest foreground notification; callers treat null
     * as not shown yet.
     */
    private String foreground(int id) {
        return AppHost.text(foregroundView(), id);
    }

    private View foregroundView() {
        return host.notificationView(shadowOf(service).getLastForegroundNotification());
    }

    /**
     * Map.of compares by content, so the built map can be found in the list of received statuses.
     */
    private static Map<String, String> status(String status, String reason) {
        return Map.of("status", status, "reason", reason);
    }

    @Test
    public void connectReportsConnectingThenConnectedAndShowsTheUserInTheForegroundNotification() throws Exception {
        // Here the server only starts after the listener is attached, so the connecting report
        // that comes before connected is captured.
        launch = host.launch(42, "+37120000042");
        service = host.service(WampService.class);
        List<Object> statuses = AppHost.listen(AppHost.dart(launch), "jawampa/connections");

        server.start();
        AppHost.awaitWithClock(() -> service.isConnected() && foreground(R.id.number_text) != null);

        // The connected entry is found first, and the entry just before it must be connecting,
        // however many attempts came earlier.
        int connected = statuses.indexOf(status("connected", ""));
        assertEquals(status("connecting", ""), statuses.get(connected - 1));
        assertEquals("+37167000042", foreground(R.id.number_text));
        assertEquals("Available", foreground(R.id.status_text));
        assertEquals(ContextCompat.getColor(host.app, R.color.presence_green),
                ((TextView) foregroundView().findViewById(R.id.status_text)).getCurrentTextColor());
    }

    @Test
    public void routerGoingAwayIsReportedToListenersAndTheReconnectLoopConnectsAgain() throws Exception {
        launchConnected();
        List<Object> statuses = AppHost.listen(dart, "jawampa/connections");
        // Both call-notification services are started while connected, so the test can show the
        // disconnect stops them.
        TransferNotificationsService transfer = (TransferNotificationsService) host.start(
                new Intent(host.app, TransferNotificationsService.class).putExtra("CALL_ID", 7L)
                        .putExtra("AVAILABLE_FUNCTIONS_ENTITY", new FeatureFlags()));
        PickupNotificationsService pickup = (PickupNotificationsService) host.start(
                new Intent(host.app, PickupNotificationsService.class).putExtra("CALL_RESPONSE", MainActivity.getObjectMapper()
                        .readValue("{\"callID\":5,\"caller\":\"+37129000001\",\"destination\":\"+37167000100\",\"targetType\":\"employee\"}",
                                CallResponse.class)));
        AppHost.idle();

        server.stop();
        // Stopping the server must produce a disconnected status with a non-empty reason as the
        // first report, and both services must stop themselves.
        await(() -> !statuses.isEmpty());
        Map<?, ?> disconnected = (Map<?, ?>) statuses.get(0);
        assertEquals("disconnected", disconnected.get("status"));
        assertFalse(((String) disconnected.get("reason")).isEmpty());
        assertTrue(shadowOf(transfer).isStoppedBySelf());
        assertTrue(shadowOf(pickup).isStoppedBySelf());

        // Restarting the server lets the service's own reconnect loop find it again with no call
        // from the test.
        server.start();
        AppHost.awaitWithClock(service::isConnected);
        assertTrue(statuses.contains(status("connected", "")));
    }

    @Test
    public void callFromFlutterAnswersWithTheServersResultOrItsRecordedError() throws Exception {
        launchConnected();

        // This plugin call answers asynchronously, so the reply is polled until answered;
        // auto-dial is false until a test changes it on the server.
        AppHost.Reply answer = invoke(dart, "jawampa", "call",
                map("uri", PREFIX + "userspace.settings.app_preferences.get", "args", null));
        await(() -> answer.answered);
        assertEquals(false, ((Map<?, ?>) answer.result).get("api_auto_dial"));

        // A call the server rejects answers with the server's error message and its arguments as
        // details. The failure is also logged under the checked tag as the procedure followed by
        // its arguments.
        AppHost.Reply failed = invoke(dart, "jawampa", "call",
                map("uri", PREFIX + "userspace.calls.record", "args", new ArrayList<>(List.of(999))));
        await(() -> failed.answered);
        assertEquals(SmartmexServer.NOT_FOUND, failed.errorMessage);
        assertEquals(List.of(999), failed.errorDetails);
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").stream()
                .anyMatch(log -> log.msg.equals(PREFIX + "userspace.calls.record: [999]")));
    }

    @Test
    public void pluginMethodsAnswerFromTheService() throws Exception {
        launchConnected();

        // These methods answer before invoke returns, so results are read straight from the reply;
        // an unknown method is reported as not implemented.
        assertEquals("CONNECTED", invoke(dart, "jawampa", "getWampState", null).result);
        assertEquals(String.valueOf(service.getSessionId()), invoke(dart, "jawampa", "getSessionId", null).result);
        assertEquals(true, invoke(dart, "jawampa", "logCurrentState", null).result);
        assertTrue(invoke(dart, "jawampa", "nothing", null).notImplemented);

        // callAppStatus on the test server throws until user 7's procedure is registered, which is
        // why the wait below retries on that exception.
        assertEquals(true, invoke(dart, "jawampa", "registerProcedure", map("userId", 7)).result);
        String[] status = new String[1];
        await(() -> { // the registration reaches the router a moment after the answer
            try {
                status[0] = server.callAppStatus(7);
                return true;
            } catch (RuntimeException notYetRegistered) {
                return false;
            }
        });
        assertTrue(status[0].contains("isConnected=true"));

        assertEquals(true, invoke(dart, "jawampa", "startForegroundWithUserStatus",
                map("userId", 42, "presenceStatus", 3, "outboundMSISDN", "+37167000099")).result);
        // The notification update is asynchronous, so the wait is on the new number before the
        // status text for presence 3 is read.
        await(() -> "+37167000099".equals(foreground(R.id.number_text)));
        assertEquals("Out of office", foreground(R.id.status_text));

        long session = service.getSessionId();
        // reconnect answers false at once; a new session id afterwards shows a fresh connection
        // was made.
        assertEquals(false, invoke(dart, "jawampa", "reconnect", map("uuid", "uuid-42")).result);
        AppHost.awaitWithClock(() -> service.isConnected() && service.getSessionId() != session);
    }

    @Test
    public void callsWithinASecondAreAnsweredFromThePreviousResponseButLostCallsAreAskedAgain() throws Exception {
        launchConnected();
        WampService.RpcClient rpc = service.getRpcClient();
        List<Object> answers = new CopyOnWriteArrayList<>();

        rpc.callAsync(PREFIX + "userspace.settings.app_preferences.get", UserSettings.class, null,
                (result, error) -> answers.add(result));
        await(() -> answers.size() == 1);
        // The server's preference changes, but the next call comes within a second of the first
        // and gets the previous response, so auto-dial still reads false.
        server.setAppPreference(42, "api_auto_dial", true);
        rpc.callAsync(PREFIX + "userspace.settings.app_preferences.get", UserSettings.class, null,
                (result, error) -> answers.add(result));
        await(() -> answers.size() == 2);
        assertFalse(((UserSettings) answers.get(1)).isApiAutoDial());

        rpc.callAsync(PREFIX + "userspace.lost_calls.get", Object.class, null, (result, error) -> answers.add(result));
        await(() -> answers.size() == 3);
        server.addLostCall("+37129999999", "+37120000042");
        // Lost calls are asked again even within the window: this call sees the lost call just
        // added, so answers go from an empty list to one entry.
        rpc.callAsync(PREFIX + "userspace.lost_calls.get", Object.class, null, (result, error) -> answers.add(result));
        await(() -> answers.size() == 4);
        assertEquals(List.of(), answers.get(2));
        assertEquals(1, ((List<?>) answers.get(3)).size());

        // a third is asked again; the fourth within the second is answered once, from a previous response
        for (int calls = 5; calls <= 6; calls++) {
            int expected = calls;
            rpc.callAsync(PREFIX + "userspace.lost_calls.get", Object.class, null, (result, error) -> answers.add(result));
            await(() -> answers.size() >= expected);
        }
        // The sleep and idle give any extra answer time to arrive; exactly six answers means each
        // call was answered once.
        Thread.sleep(200);
        AppHost.idle();
        assertEquals(6, answers.size());
    }

    @Test
    public void cachedCallsAnswerFromTheCacheAndWithoutNetworkCallsFailAsNotConnected() throws Exception {
        launchConnected();
        WampService.RpcClient rpc = service.getRpcClient();
        List<ContactDetails> contacts = new CopyOnWriteArrayList<>();
        server.user(42).put("outboundMSISDN", "+37167000077");
        Thread.sleep(1100); // past the one-second window in which a repeated call gets the previous response

        // callCached keeps the result under the URI, an underscore and the key, for example the
        // URI plus get_42. Removing that entry below forces a fresh fetch.
        rpc.callCached(PREFIX + "userspace.contacts.get", ContactDetails.class, new Object[]{42},
                (result, error) -> contacts.add((ContactDetails) result), "42");
        await(() -> contacts.size() == 1);
        // The server already holds the new number, yet this answer has the old one, so the entry
        // was filled earlier, at connect.
        assertEquals("+37167000042", contacts.get(0).getOutboundMsisdn());
        ObjectsRepository.getInstance().remove(PREFIX + "userspace.contacts.get_42");
        rpc.callCached(PREFIX + "userspace.contacts.get", ContactDetails.class, new Object[]{42},
                (result, error) -> contacts.add((ContactDetails) result), "42");
        await(() -> contacts.size() == 2);
        // With the entry removed, the fetch goes to the server and sees the changed number.
        assertEquals("+37167000077", contacts.get(1).getOutboundMsisdn());

        // With no active network, callAsync fails with not_connected before returning, so the
        // error is read at once. After disconnectClient the same holds with the network back in
        // the shadow's state.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        List<ErrorInfo> errors = new ArrayList<>();
        rpc.callAsync(PREFIX + "userspace.calls.current", Object.class, null, (result, error) -> errors.add(error));
        assertEquals("jawampa.error.not_connected", errors.get(0).getMessage());
        service.disconnectClient();
        rpc.callAsync(PREFIX + "userspace.calls.current", Object.class, null, (result, error) -> errors.add(error));
        assertEquals("jawampa.error.not_connected", errors.get(1).getMessage());
    }

    @Test
    public void theFirstContactFetchCreatesTheOneAppAccountAndRequestsItsSync() throws Exception {
        launchConnected();
        AccountManager accounts = AccountManager.get(host.app);
        // The account appears after connecting and is named after the user's number. It is
        // syncable with automatic contacts sync and holds the session uuid as its token.
        await(() -> accounts.getAccountsByType("kz.tele2.smartmex").length == 1);
        Account account = accounts.getAccountsByType("kz.tele2.smartmex")[0];
        assertEquals("+37120000042", account.name);
        assertEquals(1, ContentResolver.getIsSyncable(account, ContactsContract.AUTHORITY));
        assertTrue(ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY));
        assertEquals("uuid-42", accounts.peekAuthToken(account, "smartmex"));

        // A later fetch with a changed number, plus refreshContact, must leave exactly the
        // original account, neither a second one nor a renamed one.
        server.user(42).put("msisdn", "+37120000043");
        ObjectsRepository.getInstance().remove(PREFIX + "userspace.contacts.get_42");
        List<ContactDetails> fetched = new CopyOnWriteArrayList<>();
        service.getRpcClient().callCached(PREFIX + "userspace.contacts.get", ContactDetails.class, new Object[]{42},
                (result, error) -> fetched.add((ContactDetails) result), "42");
        service.refreshContact(42);
        await(() -> fetched.size() == 1);
        AppHost.idle();
        assertEquals(Arrays.asList(account), Arrays.asList(accounts.getAccountsByType("kz.tele2.smartmex")));
    }

    @Test
    public void aCallThatTimesOutDropsTheConnectionAndConnectsAgain() throws Exception {
        launchConnected();
        long session = service.getSessionId();
        // RxJava's computation scheduler is swapped for a test clock so the call's timeout can be
        // reached by advancing time. The hook is reset in finally so later tests get the real
        // scheduler.
        TestScheduler clock = new TestScheduler();
        RxJavaHooks.setOnComputationScheduler(scheduler -> clock);
        List<ErrorInfo> errors = new CopyOnWriteArrayList<>();
        try {
            synchronized (server) { // the server answers no call while it is held
                service.getRpcClient().callAsync(PREFIX + "userspace.settings.app_preferences.get", Object.class, null,
                        (result, error) -> errors.add(error));
                await(() -> {
                    // Each poll moves the clock one second, until the unanswered call reports an
                    // error.
                    clock.advanceTimeBy(1, TimeUnit.SECONDS);
                    return !errors.isEmpty();
                });
            }
        } finally {
            RxJavaHooks.reset();
        }
        // Once the server is released, the service drops the timed-out session and connects again
        // under a new id.
        AppHost.awaitWithClock(() -> service.isConnected() && service.getSessionId() != session);
    }

    @Test
    public void startedInTheBackgroundWithoutTheBatteryExemptionItAsksForItAndStillGoesForeground() throws Exception {
        server.start();
        ActivityManager.RunningAppProcessInfo background =
                new ActivityManager.RunningAppProcessInfo(host.app.getPackageName(), Process.myPid(), null);
        // The process is reported as cached, that is in the background, and the package as not
        // exempt from battery optimisation. Starting the service must then open the exemption
        // request and still post a foreground notification.
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(background));
        shadowOf((PowerManager) host.app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(host.app.getPackageName(), false);
        service = host.startWampService();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                shadowOf(host.app).getNextStartedActivity().getAction());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }
}
