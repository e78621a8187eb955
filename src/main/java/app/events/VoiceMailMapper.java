package app.events;

import android.content.Context;

import app.core.AppPreferences;
import app.voicemail.VoiceMailHandler;

import java.util.List;

import lv.norvivio.smartmex.model.VoiceMailEntity;
import lv.norvivio.smartmex.services.WampService;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public class VoiceMailMapper extends BaseMapper {

    private final AppPreferences settings;

    public VoiceMailMapper(Context context, WampService service) {
        super(context, service);
        settings = AppPreferences.getInstance(context);
    }

    public Observable<Boolean> saveVoiceMail(final VoiceMailEntity items) {
        return Observable.just(items).map(new Func1<VoiceMailEntity, Boolean>() {
            @Override
            public Boolean call(VoiceMailEntity value) {
                VoiceMailHandler.handle(context, value, settings.refreshUserNumber());
                List<String> ids = settings.getVoicemailUnreadIds();
                String id = String.valueOf(value.getVoicemailHistoryItemID());
                if (ids != null && !ids.contains(id)) {
                    ids.add(id);
                    settings.setVoicemailUnreadIds(ids);
                }
                return true;
            }
        }).observeOn(AndroidSchedulers.mainThread()).doOnNext(new Action1<Boolean>() {
            @Override
            public void call(Boolean value) {}
        });
    }
}
