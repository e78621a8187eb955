/*
 * Checks that company contacts the app fetches end up as raw contacts under its own account when
 * the contacts sync runs. Each test starts a local test server with one user, installs a fake
 * contacts provider and adds the app account. It then signs in, starts WampService and waits until
 * one contacts sync has been requested. Only then does it bind SyncService and drive its adapter
 * as the sync manager would. The first test shows the sync asking for the write-contacts
 * permission while leaving existing rows alone, then replacing the account's own rows once the
 * permission is granted. The second shows that a large directory is written in full.
 */
package lv.norvivio.smartmex.services;

import static lv.norvivio.smartmex.AppHost.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import app.core.ObjectsRepository;
import lv.norvivio.smartmex.AppHost;
import lv.norvivio.smartmex.FakeContactsProvider;
import lv.norvivio.smartmex.MainActivity;
import sync.ContactCacheLoader;
import smartmex.server.SmartmexServer;

@RunWith(RobolectricTestRunner.class)
public class ContactsSyncTest {

    private SmartmexServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        server = new SmartmexServer();
        server.addUser(42, "+37120000042", "+37167000042", 1, true);
    }

    /** Starts the server and the test host, with the app's account in place; returns the account. */
    private Account startWithAccount() throws Exception {
        // The server is started here rather than in setUp, so each test can add its company
        // contacts before the server runs.
        server.start();
        host = new AppHost();
        // Points the app at the test server's address, and is set before WampService starts.
        System.setProperty("smartmex.wamp.url", server.getUrl());
        // Installed before any row is inserted, so test rows and the sync's writes share one
        // store.
        FakeContactsProvider.install();
        Account account = new Account("+37120000042", "kz.tele2.smartmex");
        // The account exists before connecting, so its sync status can be watched and rows can be
        // tagged with its type.
        AccountManager.get(host.app).addAccountExplicitly(account, null, null);
        return account;
    }

    /** Signs the user in and starts WampService, which loads the company contacts and requests a sync. */
    private void connectUntilSyncRequested(Account account) {
        host.signIn(42, "uuid-42", "+37120000042");
        host.startWampService();
        // The count must be exactly one here; the first test later expects the permission grant to
        // bring it to two.
        await(() -> ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY, true).syncRequests == 1);
    }

    private ISyncAdapter syncAdapter() {
        Intent bind = new Intent("android.content.SyncAdapter").setClass(host.app, SyncService.class);
        // Built through Robolectric's service controller and bound with the sync adapter action,
        // so the binder it returns is the adapter itself.
        return ISyncAdapter.Stub.asInterface(Robolectric.buildService(SyncService.class, bind).create().get().onBind(bind));
    }

    @After
    public void tearDown() {
        server.stop();
        host.shutdown();
    }

    private void rawContact(String accountType, String phone) {
        ContentValues raw = new ContentValues();
        raw.put(RawContacts.ACCOUNT_NAME, "+37120000042");
        raw.put(RawContacts.ACCOUNT_TYPE, accountType);
        ContentValues row = new ContentValues();
        // The raw contact is inserted first, and its new id, parsed from the returned URI, links
        // the phone data row to it.
        row.put(Data.RAW_CONTACT_ID, ContentUris.parseId(host.app.getContentResolver().insert(RawContacts.CONTENT_URI, raw)));
        row.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        row.put(Data.DATA1, phone);
        host.app.getContentResolver().insert(Data.CONTENT_URI, row);
    }

    /** The rows of a table (of one mime type), their columns joined by a space. */
    private List<String> rows(Uri uri, String mimeType, String... columns) {
        List<String> rows = new ArrayList<>();
        // With no mime type the query is unfiltered; otherwise only data rows of that type come
        // back. A null value would be joined as the text null, and an empty display name leaves a
        // leading space, as in the expected phone rows.
        try (Cursor cursor = host.app.getContentResolver().query(uri, null,
                mimeType == null ? null : Data.MIMETYPE + "=?", mimeType == null ? null : new String[]{mimeType}, null)) {
            while (cursor.moveToNext()) {
                List<String> values = new ArrayList<>();
                for (String column : columns) {
                    values.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
                }
                rows.add(String.join(" ", values));
            }
        }
        return rows;
    }

    /** The sync manager's side (the system's uid): SyncService's adapter runs a sync of the account's contacts. */
    private static void sync(ISyncAdapter adapter, Account account) throws Exception {
        AtomicBoolean finished = new AtomicBoolean();
        // Only the startSync call is made as the system uid. The uid is put back right after, so
        // later binder calls in the test are not made as the system.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                finished.set(true);
            }
        }, ContactsContract.AUTHORITY, account, new Bundle());
        ShadowBinder.setCallingUid(Process.myUid());
        // startSync can return before the work is done, so the wait is on onFinished.
        await(finished::get);
    }

    @Test
    public void companyContactsLoadedOnConnectAreWrittenAsTheAccountsRawContactsOnceWritingContactsIsAllowed()
            throws Exception {
        server.addCompanyContact(1, "Anna", "Berzina", "1990-05-17", "+37120000001", "anna@example.lv");
        server.addCompanyContact(2, "Janis", "Ozols", null, "+37120000002", null);
        Account account = startWithAccount();
        // One row under the app's own account type and one under another type, to show which rows
        // a sync may replace.
        rawContact("kz.tele2.smartmex", "+37120000099");
        rawContact("com.google", "+37120000098");

        connectUntilSyncRequested(account);
        // The loader's cached list already holds both company contacts, so the fetch on connect
        // ran before any sync.
        assertEquals(2, ((List<?>) ObjectsRepository.getInstance()
                .get(ContactCacheLoader.KEY, ObjectsRepository.NEVER_EXPIRE)).size());

        ISyncAdapter adapter = syncAdapter();
        // This first sync runs without WRITE_CONTACTS. It starts an activity flagged to ask for
        // the permission and writes nothing, so both earlier phone rows remain.
        sync(adapter, account);
        Intent permissionAsked = shadowOf(host.app).getNextStartedActivity();
        assertTrue(permissionAsked.getBooleanExtra("SYNC_CONTACTS_WITH_PERMISSION", false));
        assertEquals(List.of(" +37120000099", " +37120000098"), rows(Phone.CONTENT_URI, null, "display_name", "data1"));

        // Launched with that intent, MainActivity requests WRITE_CONTACTS. Granting it and
        // delivering the result requests a second sync, bringing the count to two.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, permissionAsked).setup().get();
        AppHost.idle();
        String[] writeContacts = {Manifest.permission.WRITE_CONTACTS};
        assertArrayEquals(writeContacts, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        shadowOf(host.app).grantPermissions(writeContacts);
        main.onRequestPermissionsResult(0, writeContacts, new int[]{PackageManager.PERMISSION_GRANTED});
        AppHost.idle();
        assertEquals(2, ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY).syncRequests);

        // With the permission, the app-account row holding +37120000099 is replaced by one raw
        // contact per company contact, and the other account's row stays. The contact with no
        // birthday or email gets no event or email row.
        sync(adapter, account);
        assertEquals(List.of(" +37120000098", "Anna Berzina +37120000001", "Janis Ozols +37120000002"),
                rows(Phone.CONTENT_URI, null, "display_name", "data1"));
        assertEquals(List.of("anna@example.lv"), rows(Data.CONTENT_URI, Email.CONTENT_ITEM_TYPE, Data.DATA1));
        assertEquals(List.of("1990-05-17"), rows(Data.CONTENT_URI, Event.CONTENT_ITEM_TYPE, Data.DATA1));
        assertEquals(List.of("com.google", "kz.tele2.smartmex", "kz.tele2.smartmex"),
                rows(RawContacts.CONTENT_URI, null, RawContacts.ACCOUNT_TYPE));
    }

    @Test
    public void aCompanyDirectoryOfMoreOperationsThanOneYieldPointTakesIsSyncedWhole() throws Exception {
        for (int id = 1; id <= 120; id++) { // five rows each: the raw contact, name, birthday, phone and email
            server.addCompanyContact(id, "Anna", "Berzina " + id, "1990-05-17", "+3712000" + (1000 + id), id + "@example.lv");
        }
        Account account = startWithAccount();
        // Granted before connecting, so the one sync writes at once, without the permission
        // detour.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        connectUntilSyncRequested(account);

        sync(syncAdapter(), account);
        // 120 contacts at five operations each make 600 operations in one sync, and every contact
        // must arrive as a raw contact.
        assertEquals(120, rows(RawContacts.CONTENT_URI, null, RawContacts.ACCOUNT_TYPE).size());
    }
}
