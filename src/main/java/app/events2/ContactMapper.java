package app.events2;

import android.content.Context;

import app.core.AppPreferences;
import app.errors.ErrorInfo;
import app.rpc.CallCallback;

import lv.norvivio.smartmex.model.ContactDetails;
import lv.norvivio.smartmex.services.WampService;

import x8.f_2;

public class ContactMapper extends BaseMapper {

    public ContactMapper(Context context, WampService service) {
        super(context, service);
    }

    private void fetchContact(final int contactId, final CallCallback<ContactDetails> e) {
        final WampService.RpcClient client = service.getRpcClient();
        client.callCached("com.norvivio.smartmex.userspace.contacts.get",
                ContactDetails.class, new Object[]{contactId}, e, String.valueOf(contactId));
    }

    private void saveContact(final ContactDetails contact) {
        if (contact == null) return;
        service.refreshContact(contact.getContactId());
    }

    public t8.a_2<Boolean> refreshContact(final ContactDetails contact) {
        return t8.a_2.o(contact).r(new f_2<ContactDetails, Boolean>() {
            @Override
            public Boolean a(ContactDetails value) {
                if (contact == null) return true;
                int userId = AppPreferences.getInstance(context).refreshUserId();
                if (contact.getContactId() == userId) {
                    fetchContact(userId, new CallCallback<ContactDetails>() {
                        @Override
                        public void onResult(ContactDetails result, ErrorInfo error) {
                            if (result != null) {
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

    public t8.a_2<Boolean> updateContact(final ContactDetails contact) {
        return t8.a_2.o(contact).r(new f_2<ContactDetails, Boolean>() {
            @Override
            public Boolean a(ContactDetails value) {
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
