package lv.norvivio.smartmex.services;

import static lv.norvivio.smartmex.AppHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static smartmex.server.SmartmexServer.PREFIX;
import static smartmex.server.SmartmexServer.map;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.core.ObjectsRepository;
import app.events.EventType;
import io.flutter.embedding.engine.dart.DartExecutor;
import kz.tele2.smartmex.R;
import lv.norvivio.smartmex.AppHost;
import lv.norvivio.smartmex.MainActivity;
import lv.norvivio.smartmex.model.ContactDetails;
import smartmex.server.SmartmexServer;

/** Events the server publishes for the signed-in user, handled while no activity of the app is in front. */
@RunWith(RobolectricTestRunner.class)
public class UserEventsTest {

    private SmartmexServer server;
    private AppHost host;
    private WampService service;

    @Before
    public void setUp() throws Exception {
        server = new SmartmexServer();
        server.addUser(42, "+37120000042", "+37167000042", 1, true);
        server.start();
        host = new AppHost();
        System.setProperty("smartmex.wamp.url", server.getUrl());
        host.signIn(42, "uuid-42", "+37120000042");
        service = host.startWampService();
        // Waiting for the number text too means each test starts from a filled notification.
        await(() -> service.isConnected() && foreground(R.id.number_text) != null);
        // An event published before the app's subscription is in place would go unseen.
        host.awaitSubscribed(server, "+37120000042");
    }

    @After
    public void tearDown() {
        server.stop();
        host.shutdown();
    }

    private View foreground() {
        return host.notificationView(shadowOf(service).getLastForegroundNotification());
    }

    private String foreground(int id) {
        return AppHost.text(foreground(), id);
    }

    private boolean lostCallsShown() {
        return foreground().findViewById(R.id.lost_calls_container).getVisibility() == View.VISIBLE;
    }

    private void publish(EventType type, Object payload) {
        server.publish(type.getEventName(), payload);
    }

    /**
     * The file Flutter's shared_preferences plugin reads. Its keys carry the "flutter." prefix.
     */
    private SharedPreferences flutterPreferences() {
        return host.app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
    }

    /** A string list as Flutter's shared_preferences plugin decodes it: a prefix, then a serialized list. */
    private List<?> flutterList(String key) {
        String stored = flutterPreferences().getString(key, null);
        // A missing key reads as an empty list.
        if (stored == null) {
            return List.of();
        }
        // Skips the fixed prefix by its length, then Base64-decodes and deserializes the rest.
        byte[] bytes = Base64.decode(stored.substring("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu".length()), 0);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return (List<?>) in.readObject();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The cache key is the contacts.get URI, an underscore, and the id.
     */
    private static ContactDetails cachedContact(int id) {
        return (ContactDetails) ObjectsRepository.getInstance()
                .get(PREFIX + "userspace.contacts.get_" + id, ObjectsRepository.ONE_HOUR);
    }

    @Test
    public void contactUpdateForTheUserStoresAndShowsItsOutboundNumberAndOneForAnotherContactDoesNot() {
        // Contact 7 is not the user, so this update caches nothing for it, as the last assertion
        // checks.
        publish(EventType.CONTACT_UPDATED, map("contactID", 7, "outboundMSISDN", "+37167000007"));
        // A copy of the server's user 42 with a new outbound number, published as the user's own
        // update.
        Map<String, Object> user = new LinkedHashMap<>(server.user(42));
        user.put("outboundMSISDN", "+37167000099");
        publish(EventType.CONTACT_UPDATED, user);

        // The new number reaches the notification, the Flutter preference and the cached contact.
        await(() -> "+37167000099".equals(foreground(R.id.number_text)));
        assertEquals("+37167000099", flutterPreferences().getString("flutter.OUTBOUND_NUMBER", null));
        assertEquals("+37167000099", cachedContact(42).getOutboundMsisdn());
        // Presence is left as it was.
        assertEquals("Available", foreground(R.id.status_text));
        assertNull(cachedContact(7));
    }

    @Test
    public void presenceUpdateForTheUserRefetchesTheContactWithTheNewPresenceAndShowsIt() {
        // Presence 7 is expected to show as "In a meeting" in yellow, with the number unchanged.
        publish(EventType.CONTACT_PRESENCE_UPDATED, map("contactID", 42, "presenceStatus", 7));

        await(() -> "In a meeting".equals(foreground(R.id.status_text)));
        assertEquals(ContextCompat.getColor(host.app, R.color.presence_yellow),
                ((TextView) foreground().findViewById(R.id.status_text)).getCurrentTextColor());
        assertEquals("+37167000042", foreground(R.id.number_text));
        // The contact is fetched again, so the cache holds the new presence.
        assertEquals(7, cachedContact(42).getPresenceStatus());
    }

    @Test
    public void newVoicemailIsNotifiedOpensInFlutterWhenTappedAndIsCancelledFromFlutter() throws Exception {
        Map<String, Object> voicemail = map("sender", "+37129999999", "length", 12, "callStarted", 1700000000000L,
                "messageURL", "https://voip-office.example/vm/501", "voicemailHistoryItemID", 501);
        // The same voicemail twice and then another. Each id is kept once, so the list settles at
        // two.
        publish(EventType.VOICEMAIL_NEW, voicemail);
        publish(EventType.VOICEMAIL_NEW, voicemail);
        publish(EventType.VOICEMAIL_NEW, map("sender", "+37129999998", "voicemailHistoryItemID", 502));
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> flutterList("flutter.voicemail_unread_ids").size() == 2);

        assertEquals(List.of("501", "502"), flutterList("flutter.voicemail_unread_ids"));
        // The notification id is the voicemailHistoryItemID.
        Notification notification = shadowOf(notifications).getNotification(501);
        assertEquals("New voicemail from +37129999999 to +37120000042",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping opens MainActivity with the jawampa.NOTIFICATIONS action.
        notification.contentIntent.send();
        Intent tapped = shadowOf(host.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
        assertEquals("jawampa.NOTIFICATIONS", tapped.getAction());

        DartExecutor dart = Robolectric.buildActivity(MainActivity.class, tapped).setup().get()
                .getFlutterEngine().getDartExecutor();
        // Flutter receives the tapped voicemail's payload once, although it was published twice.
        assertEquals(List.of(voicemail), AppHost.listen(dart, "lv.norvivio.smartmex/notifications"));

        // Cancelling 501 from Flutter leaves 502 in place.
        assertEquals(true, AppHost.invoke(dart, "AccountManager", "removeVoiceMailNotification", map("id", 501)).result);
        assertNull(shadowOf(notifications).getNotification(501));
        assertNotNull(shadowOf(notifications).getNotification(502));
    }

    @Test
    public void lostCallsForTheUsersNumberJoinAndLeaveTheUnreadIdsAndTheCountFollows() {
        // Only the call to the user's own number counts. The one to +37120000043 is ignored.
        publish(EventType.LOST_CALL_NEW, map("callerid", "+37129999998", "destination", "+37120000043"));
        publish(EventType.LOST_CALL_NEW, map("callerid", "+37129999999", "destination", "+37120000042"));
        await(() -> lostCallsShown() && "1".equals(foreground(R.id.lost_calls_count)));
        assertEquals(List.of("+37129999999"), flutterList("flutter.lost_calls_unread_ids"));

        // Removing the same caller empties the unread ids and hides the lost calls row.
        publish(EventType.LOST_CALL_REMOVE, map("callerid", "+37129999999", "destination", "+37120000042"));
        await(() -> !lostCallsShown());
        assertEquals(List.of(), flutterList("flutter.lost_calls_unread_ids"));
    }
}
