package sync;

import java.util.ArrayList;
import java.util.Arrays;

import app.core.ObjectsRepository;
import app.errors.ErrorInfo;
import app.rpc.CallCallback;

import lv.norvivio.smartmex.model.ContactEntity;
import lv.norvivio.smartmex.services.WampService;

public class ContactCacheLoader {

    /**
     * Used both as the RPC name and as the cache key that SyncAdapter reads.
     */
    public static final String KEY = "com.norvivio.smartmex.userspace.contacts.get_list";

    private final WampService service;

    public ContactCacheLoader(WampService service) {
        this.service = service;
    }

    // Keeps the company contacts for the sync adapter, then asks for a contacts sync
    public void load() {
        service.getRpcClient().callAsync(KEY, ContactEntity[].class, null, new CallCallback<ContactEntity[]>() {
            @Override
            public void onResult(ContactEntity[] contacts, ErrorInfo error) {
                // A null result, as on error, leaves the cache and contacts as they were. An empty
                // array still replaces the cache and asks for a sync, which removes all of the
                // account's contacts.
                if (contacts != null) {
                    // Stored as a List because SyncAdapter casts the cached value to
                    // List<ContactEntity>.
                    ObjectsRepository.getInstance().put(KEY, new ArrayList<>(Arrays.asList(contacts)));
                    service.requestContactsSync();
                }
            }
        });
    }
}
