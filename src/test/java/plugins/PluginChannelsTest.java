/*
 * Each test gets a fresh host and MainActivity from the field initialisers. It sends method calls
 * on one named channel through the activity's Dart executor, then checks the replies and the side
 * effects through Robolectric shadows. Three channels are covered. One handles battery
 * optimisation, account removal and voicemail notifications. One handles the overlay permission,
 * the pickup and transfer notification services and recording. The third lists the phone's
 * contacts. Each test ends by checking that an unknown method is answered as not implemented.
 */
package plugins;

import static lv.norvivio.smartmex.AppHost.await;
import static lv.norvivio.smartmex.AppHost.invoke;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.Settings;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSettings;

import app.voicemail.VoiceMailHandler;
import io.flutter.embedding.engine.dart.DartExecutor;
import kz.tele2.smartmex.R;
import lv.norvivio.smartmex.AppHost;
import lv.norvivio.smartmex.FakeContactsProvider;
import lv.norvivio.smartmex.MainActivity;
import lv.norvivio.smartmex.model.VoiceMailEntity;
import lv.norvivio.smartmex.notifications.services.PickupNotificationsService;
import lv.norvivio.smartmex.notifications.services.TransferNotificationsService;

/** The plugins' method channels, called as Dart calls them on the engine MainActivity sets up. */
@RunWith(RobolectricTestRunner.class)
public class PluginChannelsTest {

    /**
     * JUnit makes a new instance for each test, so these initialisers give every test its own
     * host, activity and engine, and tearDown shuts the host down.
     */
    private final AppHost host = new AppHost();
    private final ActivityController<MainActivity> launch = host.launch(42, "+37120000042");
    private final DartExecutor dart = AppHost.dart(launch);
    private final NotificationManager notifications =
            (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void accountManagerChannelHandlesBatteryOptimizationAccountsAndVoicemailNotifications() throws Exception {
        // Before the shadow marks the package as not exempt, the method answers true and the
        // settings request starts nothing. After that it answers false, and the request opens the
        // exemption screen for this package.
        assertEquals(true, invoke(dart, "AccountManager", "isAppBatteryOptimizationEnabled", null).result);
        assertEquals(true, invoke(dart, "AccountManager", "invokeAppBatteryOptimizationSettings", null).result);
        assertNull(shadowOf(host.app).getNextStartedActivity());
        shadowOf((PowerManager) host.app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(host.app.getPackageName(), false);
        assertEquals(false, invoke(dart, "AccountManager", "isAppBatteryOptimizationEnabled", null).result);
        assertEquals(true, invoke(dart, "AccountManager", "invokeAppBatteryOptimizationSettings", null).result);
        Intent settings = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, settings.getAction());
        assertEquals(Uri.parse("package:kz.tele2.smartmex"), settings.getData());

        AccountManager accounts = AccountManager.get(host.app);
        accounts.addAccountExplicitly(new Account("+37120000042", "kz.tele2.smartmex"), null, null);
        Account other = new Account("someone", "com.example");
        accounts.addAccountExplicitly(other, null, null);
        // Only the app's account type is removed and the other account stays. Removal completes
        // asynchronously, hence the wait.
        assertEquals(true, invoke(dart, "AccountManager", "removeAccounts", null).result);
        await(() -> accounts.getAccountsByType("kz.tele2.smartmex").length == 0);
        assertEquals(List.of(other), List.of(accounts.getAccounts()));

        VoiceMailEntity voicemail = MainActivity.getObjectMapper().readValue(
                "{\"sender\":\"+37129000001\",\"voicemailHistoryItemID\":77}", VoiceMailEntity.class);
        VoiceMailHandler.handle(host.app, voicemail, "+37120000042");
        // The notification id is the voicemail's history item id, 77, which is the id
        // removeVoiceMailNotification takes.
        assertNotNull(shadowOf(notifications).getNotification(77));
        assertEquals(true, invoke(dart, "AccountManager", "removeVoiceMailNotification", Map.of("id", 77)).result);
        assertNull(shadowOf(notifications).getNotification(77));

        assertTrue(invoke(dart, "AccountManager", "nothing", null).notImplemented);
    }

    @Test
    public void chatheadsChannelHandlesOverlayPermissionPickupTransferAndRecording() {
        // Without overlay permission the request opens the overlay settings for a result under
        // request code 4454. Once overlays are allowed, the same call still answers but starts
        // nothing.
        ShadowSettings.setCanDrawOverlays(false);
        assertEquals(false, invoke(dart, "chatheads", "isRequestOverlayPermissionEnabled", null).result);
        assertTrue(invoke(dart, "chatheads", "requestOverlayPermission", null).answered);
        IntentForResult overlay = shadowOf(launch.get()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        assertEquals(4454, overlay.requestCode);
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(true, invoke(dart, "chatheads", "isRequestOverlayPermissionEnabled", null).result);
        assertTrue(invoke(dart, "chatheads", "requestOverlayPermission", null).answered);
        assertNull(shadowOf(launch.get()).getNextStartedActivityForResult());

        String call = "{\"callID\":5,\"caller\":\"+37129000001\",\"destination\":\"+37120000042\","
                + "\"state\":2,\"targetType\":\"group\",\"targetName\":\"Sales\"}";
        // With isSelfPickup false the pickup service is started. Its notification 1001 reads
        // caller, "calls", destination, then the target name, as in "+37129000001 calls
        // +37120000042: Sales".
        assertTrue(invoke(dart, "chatheads", "startPickupService",
                Map.of("callResponse", call, "isSelfPickup", false)).answered);
        host.runStartedServices();
        assertTrue(PickupNotificationsService.isRunning());
        assertEquals("+37129000001 calls +37120000042: Sales",
                shadowOf(shadowOf(notifications).getNotification(1001)).getContentText());
        // Stopping also goes through the host before isRunning turns false.
        invoke(dart, "chatheads", "stopPickupService", null);
        host.runStoppedServices();
        assertFalse(PickupNotificationsService.isRunning());

        // With isSelfPickup true no service is started. Notification 1001 is posted directly, with
        // the destination as subtitle and the target type and name as text.
        assertTrue(invoke(dart, "chatheads", "startPickupService",
                Map.of("callResponse", call, "isSelfPickup", true)).answered);
        assertNull(shadowOf(host.app).getNextStartedService());
        View self = host.notificationView(shadowOf(notifications).getNotification(1001));
        assertEquals("+37120000042", AppHost.text(self, R.id.textViewSubTitle));
        assertEquals("Group: Sales", AppHost.text(self, R.id.text));

        assertTrue(invoke(dart, "chatheads", "startTransferBubbleService", Map.of("callId", 7)).answered);
        // The channel's callId reaches the transfer service as the long CALL_ID extra.
        assertEquals(7L, shadowOf(host.app).peekNextStartedService().getLongExtra("CALL_ID", 0));
        host.runStartedServices();
        assertEquals(true, invoke(dart, "chatheads", "isTransferBubbleRunning", null).result);
        invoke(dart, "chatheads", "stopTransferBubbleService", null);
        host.runStoppedServices();
        assertEquals(false, invoke(dart, "chatheads", "isTransferBubbleRunning", null).result);

        List<Intent> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("lv.norvivio.smartmex.buttons.recording"));
        // proceedRecording sends a local broadcast with KEY_PROCEED_RECORDING set. Local
        // broadcasts are delivered on the main looper, so the idle lets the receiver get it.
        invoke(dart, "chatheads", "proceedRecording", null);
        AppHost.idle();
        assertTrue(broadcasts.get(0).getBooleanExtra("KEY_PROCEED_RECORDING", false));

        assertTrue(invoke(dart, "chatheads", "nothing", null).notImplemented);
    }

    @Test
    public void phoneContactsGetListAnswersThePhonesContacts() {
        // Installed first, so the inserts below and the plugin's query use the same store.
        FakeContactsProvider.install();
        // The raw contact's id is the last path segment of the returned URI, and it must equal the
        // id in the reply.
        long raw = Long.parseLong(host.app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI,
                new ContentValues()).getLastPathSegment());
        // A structured-name row holds the given and family names in DATA2 and DATA3, which the
        // reply joins with a space. The phone row holds the number in DATA1.
        insertData(raw, StructuredName.CONTENT_ITEM_TYPE, null, "Anna", "Berzina");
        insertData(raw, Phone.CONTENT_ITEM_TYPE, "+37129000001", null, null);

        AppHost.Reply list = invoke(dart, "PhoneContacts", "getList", null);
        // getList answers asynchronously; the reply is one map per contact with the raw id, full
        // name and number.
        await(() -> list.answered);
        assertEquals(List.of(Map.of("id", raw, "name", "Anna Berzina", "number", "+37129000001")), list.result);

        assertTrue(invoke(dart, "PhoneContacts", "nothing", null).notImplemented);
    }

    /**
     * Unused columns are put as null, so each data row carries all three data columns.
     */
    private void insertData(long raw, String mimetype, String data1, String data2, String data3) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
        values.put(ContactsContract.Data.MIMETYPE, mimetype);
        values.put(ContactsContract.Data.DATA1, data1);
        values.put(ContactsContract.Data.DATA2, data2);
        values.put(ContactsContract.Data.DATA3, data3);
        host.app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }
}
