package sync;

import android.Manifest;
import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import app.core.ObjectsRepository;

import lv.norvivio.smartmex.MainActivity;
import lv.norvivio.smartmex.model.ChannelDescriptor;
import lv.norvivio.smartmex.model.ContactChannel;
import lv.norvivio.smartmex.model.ContactEntity;

public class SyncAdapter extends AbstractThreadedSyncAdapter {

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    // Replaces the account's raw contacts with the company contacts that ContactCacheLoader keeps
    @Override
    @SuppressWarnings("unchecked")
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        // Without WRITE_CONTACTS the sync is skipped, and MainActivity is opened with a flag so it
        // can ask for the permission.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(getContext(), MainActivity.class);
            // NEW_TASK is required when starting an activity from a context that is not an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("SYNC_CONTACTS_WITH_PERMISSION", true);
            getContext().startActivity(intent);
            return;
        }
        // NEVER_EXPIRE uses a cached list of any age.
        List<ContactEntity> contacts = (List<ContactEntity>) new ObjectsRepository(getContext())
                .get(ContactCacheLoader.KEY, ObjectsRepository.NEVER_EXPIRE);
        // With nothing cached, the account's existing contacts are left untouched.
        if (contacts == null) {
            return;
        }
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // The delete comes first in the same batch, so afterwards the account holds exactly the
        // cached contacts.
        operations.add(ContentProviderOperation.newDelete(asSyncAdapter(RawContacts.CONTENT_URI, account))
                .withSelection(RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=?",
                        new String[]{account.name, account.type})
                .build());
        for (ContactEntity contact : contacts) {
            // This is the index the raw-contact insert will get. Data rows refer back to it, so
            // the insert must be added next. With the delete at index 0, the first contact's
            // insert is index 1 and its name row index 2.
            int rawContact = operations.size();
            operations.add(ContentProviderOperation.newInsert(asSyncAdapter(RawContacts.CONTENT_URI, account))
                    .withYieldAllowed(true)
                    .withValue(RawContacts.ACCOUNT_NAME, account.name)
                    .withValue(RawContacts.ACCOUNT_TYPE, account.type)
                    .build());
            operations.add(dataRow(rawContact, StructuredName.CONTENT_ITEM_TYPE, account)
                    .withValue(StructuredName.GIVEN_NAME, contact.getFirstname())
                    .withValue(StructuredName.FAMILY_NAME, contact.getLastname())
                    .build());
            if (contact.getBirthday() != null) {
                operations.add(dataRow(rawContact, Event.CONTENT_ITEM_TYPE, account)
                        .withValue(Event.START_DATE, contact.getBirthday())
                        .withValue(Event.TYPE, Event.TYPE_BIRTHDAY)
                        .build());
            }
            // A contact without channels gets only name and birthday rows.
            if (contact.getContactChannels() == null) {
                continue;
            }
            for (ContactChannel channel : contact.getContactChannels()) {
                // Every type other than "email" is written as a phone row.
                boolean email = "email".equals(channel.getType());
                for (ChannelDescriptor descriptor : channel.getData()) {
                    // For both Email and Phone, DATA1 is the address or number and DATA2 the type.
                    // DATA3 is the label shown for a custom type. TYPE_CUSTOM has the same value
                    // in Email and Phone.
                    operations.add(dataRow(rawContact, email ? Email.CONTENT_ITEM_TYPE : Phone.CONTENT_ITEM_TYPE, account)
                            .withValue(Data.DATA1, descriptor.getDescriptor())
                            .withValue(Data.DATA2, Phone.TYPE_CUSTOM)
                            .withValue(Data.DATA3, descriptor.getContext())
                            .build());
                }
            }
        }
        try {
            provider.applyBatch(operations);
        } catch (Exception e) {
            Log.w("SyncAdapter", "contacts sync failed", e);
            // An I/O count is a soft error to the sync framework, so the sync may be retried.
            syncResult.stats.numIoExceptions++;
        }
    }

    /**
     * Marks writes as coming from the sync adapter, as ContactsContract requires for account-owned
     * rows. The account name and type must come with the flag.
     */
    private static Uri asSyncAdapter(Uri uri, Account account) {
        return uri.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
                .appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
                .build();
    }

    /**
     * An insert into Data whose RAW_CONTACT_ID is taken from the result at index rawContact.
     */
    private static ContentProviderOperation.Builder dataRow(int rawContact, String mimeType, Account account) {
        return ContentProviderOperation.newInsert(asSyncAdapter(Data.CONTENT_URI, account))
                .withValueBackReference(Data.RAW_CONTACT_ID, rawContact)
                .withValue(Data.MIMETYPE, mimeType);
    }
}
