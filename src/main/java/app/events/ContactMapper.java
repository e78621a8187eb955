/*
 * Handles contact events, but only for the user's own contact. An updated contact whose id matches
 * the user id is cached at once under the contacts get method name, keyed by id. A presence update
 * instead fetches the full contact, copies the event's presence onto it and caches that. In both
 * cases saveContact then asks the service to refresh the contact. Contacts with other ids change
 * nothing, and both Observables emit true.
 */
package app.events;

import android.content.Context;

import app.core.AppPreferences;
import app.errors.ErrorInfo;
import app.rpc.CallCallback;

import lv.norvivio.smartmex.model.ContactDetails;
import lv.norvivio.smartmex.services.WampService;

import rx.Observable;
import rx.functions.Func1;

public class ContactMapper extends BaseMapper {

    public ContactMapper(Context context, WampService service) {
        super(context, service);
    }

    /**
     * Fetches through callCached with the contact id as a string for the key, and passes the
     * result to the given callback.
     */
    private void fetchContact(final int contactId, final CallCallback<ContactDetails> e) {
        final WampService.RpcClient client = service.getRpcClient();
        client.callCached("com.norvivio.smartmex.userspace.contacts.get",
                ContactDetails.class, new Object[]{contactId}, e, String.valueOf(contactId));
    }

    private void saveContact(final ContactDetails contact) {
        if (contact == null) return;
        service.refreshContact(contact.getContactId());
    }

    /**
     * The contact is null-checked inside the mapping, so a null event still emits true without
     * fetching.
     */
    public Observable<Boolean> refreshContact(final ContactDetails contact) {
        return Observable.just(contact).map(new Func1<ContactDetails, Boolean>() {
            @Override
            public Boolean call(ContactDetails value) {
                if (contact == null) return true;
                int userId = AppPreferences.getInstance(context).refreshUserId();
                if (contact.getContactId() == userId) {
                    fetchContact(userId, new CallCallback<ContactDetails>() {
                        @Override
                        public void onResult(ContactDetails result, ErrorInfo error) {
                            if (result != null) {
                                // The fetched contact keeps its stored details but takes the
                                // event's presence. It then replaces the cache entry under the
                                // method name and id key that fetchContact passes to callCached.
                                result.setPresenceStatus(contact.getPresenceStatus());
                                cache.putScoped("com.norvivio.smartmex.userspace.contacts.get",
                                        String.valueOf(result.getContactId()), result);
                                saveContact(result);
                            }
                        }
                    });
                }
                return true;
            }
        });
    }

    /**
     * The contact has no null check here, so it must be non-null. The outbound number is stored in
     * preferences before the contact is cached.
     */
    public Observable<Boolean> updateContact(final ContactDetails contact) {
        return Observable.just(contact).map(new Func1<ContactDetails, Boolean>() {
            @Override
            public Boolean call(ContactDetails value) {
                int userId = AppPreferences.getInstance(context).refreshUserId();
                if (contact.getContactId() == userId) {
                    AppPreferences.getInstance(context).setOutboundNumber(contact.getOutboundMsisdn());
                    cache.putScoped("com.norvivio.smartmex.userspace.contacts.get",
                            String.valueOf(contact.getContactId()), contact);

                    saveContact(contact);
                }

                return true;
            }
        });
    }
}
