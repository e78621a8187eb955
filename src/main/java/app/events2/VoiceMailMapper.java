package app.events2;

import android.content.Context;

import app.core.AppPreferences;
import app.voicemail.VoiceMailHandler;

import java.util.List;

import lv.norvivio.smartmex.model.VoiceMailEntity;
import lv.norvivio.smartmex.services.WampService;

import x8.b_2;
import x8.f_2;

public class VoiceMailMapper extends BaseMapper {

    private final AppPreferences settings;

    public VoiceMailMapper(Context context, WampService service) {
        super(context, service);
        settings = AppPreferences.getInstance(context);
    }

    public t8.a_2<Boolean> saveVoiceMail(final VoiceMailEntity items) {
        return t8.a_2.o(items).r(new f_2<VoiceMailEntity, Boolean>() {
            @Override
            public Boolean a(VoiceMailEntity value) {
                VoiceMailHandler.handle(context, value, settings.refreshUserNumber());
                List<String> ids = settings.getVoicemailUnreadIds();
                String id = String.valueOf(value.getVoicemailHistoryItemID());
                if (ids != null && !ids.contains(id)) {
                    ids.add(id);
                    settings.setVoicemailUnreadIds(ids);
                }
                return true;
            }
        }).u(v8.a_2.a()).i(new b_2<Boolean>() {
            @Override
            public void a(Boolean value) {}
        });
    }
}
