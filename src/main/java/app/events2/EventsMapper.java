package app.events2;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import app.core.FileLogger;
import app.events.EventType;

import b2.k_2;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import j2.s_2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lv.norvivio.smartmex.MainActivity;
import lv.norvivio.smartmex.model.CallIdEntity;
import lv.norvivio.smartmex.model.CallResponse;
import lv.norvivio.smartmex.model.ContactDetails;
import lv.norvivio.smartmex.model.OriginationRequest;
import lv.norvivio.smartmex.model.VoiceMailEntity;
import lv.norvivio.smartmex.services.WampService;

import x8.f_2;

public class EventsMapper {

    private ArrayList<PendingEvent> pendingEvents = new ArrayList<>();

    private final CallEventHandler callHandler;
    private final ContactMapper contactMapper;
    private final VoiceMailMapper voiceMailMapper;
    private final OriginationMapper originationMapper;
    private final s_2 json;

    private WampService service;
    private n0.a_2 broadcaster;

    public EventsMapper(Context context, WampService service) {
        broadcaster = n0.a_2.b(context);
        this.service = service;
        callHandler = new CallEventHandler(context, service);
        contactMapper = new ContactMapper(context, service);
        voiceMailMapper = new VoiceMailMapper(context, service);
        originationMapper = new OriginationMapper(context, service);
        json = MainActivity.getObjectMapper();
    }

    private t8.a_2<String> dispatchEvent(final EventType uri, final Object value) {
        t8.a_2<Boolean> task = null;

        switch (uri) {
            case CALL_NEW:
            case CALL_UPDATED:
            case CALL_COMPLETED:
                task = callHandler.startCallTask((CallResponse) value, uri);
                break;
            case CALL_PICKUP_NEW:
                task = callHandler.onPickupNew((CallIdEntity) value);
                break;
            case CALL_PICKUP_COMPLETED:
                task = callHandler.onPickupCompleted((CallIdEntity) value);
                break;
            case CALL_PICKUP_FAILED:
                task = callHandler.onPickupFailed((CallIdEntity) value);
                break;
            case ORIGINATION_REQUEST:
                task = originationMapper.originateCall((OriginationRequest) value);
                break;
            case CONTACT_UPDATED:
                task = contactMapper.updateContact((ContactDetails) value);
                break;
            case CONTACT_PRESENCE_UPDATED:
                task = contactMapper.refreshContact((ContactDetails) value);
                break;
            case VOICEMAIL_NEW:
                task = voiceMailMapper.saveVoiceMail((VoiceMailEntity) value);
                break;
            case LOST_CALL_NEW:
                task = callHandler.addLostCall((String) value);
                break;
            case LOST_CALL_REMOVE:
                task = callHandler.removeLostCall((String) value);
                break;
        }

        if (task == null) {
            return t8.a_2.l(new IllegalArgumentException("such uri is not implemented"));
        }

        return task.r(new f_2<Boolean, String>() {
            @Override
            public String a(Boolean value) {
                return uri.getEventName();
            }
        });
    }

    private boolean isAppForeground() {
        ActivityManager am = (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> appList = am.getRunningTasks(1);
        if (appList.size() > 0) {
            ComponentName component = appList.get(0).topActivity;
            if (component != null) {
                String packageName = component.getPackageName();
                return packageName.equals(service.getApplicationContext().getPackageName());
            }
        }
        return false;
    }

    public t8.a_2<String> handleEvent(final EventType uri, final String value, final String service) {
        FileLogger.getInstance().log(this.service, this.service.getSessionId(), uri + " event " + service +
                ", value: ", value);

        if (isAppForeground()) {
            switch (uri) {
                case CALL_NEW:
                case CALL_UPDATED:
                case CALL_COMPLETED:
                case CALL_PICKUP_NEW:
                case CALL_PICKUP_COMPLETED:
                case CALL_PICKUP_FAILED:
                case ORIGINATION_REQUEST:
                    break;
                default:
                    final Intent intent = new Intent();
                    intent.setAction("jawampa.events");
                    final Map<String, Object> data = new HashMap<>();
                    data.put("uri", uri.getEventName());
                    data.put("value", value);
                    data.put("service", service);
                    intent.putExtra("KEY_EVENTS_DATA", (Serializable) data);
                    broadcaster.d(intent);
                    return t8.a_2.k();
            }
        }

        synchronized (EventsMapper.class) {
            if (value != null && service != null) {
                final PendingEvent pendingEvent = new PendingEvent(uri, value, service);
                //Find a duplicate event originating from another service
                PendingEvent duplicate = pendingEvent.findDuplicate(pendingEvents);
                if (duplicate != null) {
                    pendingEvents.remove(duplicate);
                    return t8.a_2.k();
                }
                if (pendingEvents.size() == 100) {
                    pendingEvents.remove(0);
                }
                pendingEvents.add(pendingEvent);
            }
            try {
                switch (uri) {
                    case CALL_NEW:
                    case CALL_UPDATED:
                    case CALL_COMPLETED:
                        return dispatchEvent(uri, json.E(value, CallResponse.class));
                    case CALL_PICKUP_NEW:
                    case CALL_PICKUP_COMPLETED:
                    case CALL_PICKUP_FAILED:
                        return dispatchEvent(uri, json.E(value, CallIdEntity.class));
                    case ORIGINATION_REQUEST:
                        return dispatchEvent(uri, json.E(value, OriginationRequest.class));
                    case CONTACT_UPDATED:
                    case CONTACT_PRESENCE_UPDATED:
                        return dispatchEvent(uri, json.E(value, ContactDetails.class));
                    case VOICEMAIL_NEW:
                        return dispatchEvent(uri, json.E(value, VoiceMailEntity.class));
                    case LOST_CALL_NEW:
                    case LOST_CALL_REMOVE:
                        return dispatchEvent(uri, value);
                    default:
                        return t8.a_2.o(uri.getEventName());
                }
            } catch (k_2 e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().log("EventsMapper uri: " + uri);
                FirebaseCrashlytics.getInstance().recordException(e);
                return t8.a_2.l(e);
            }
        }
    }

    public class PendingEvent {

        private String value;
        private String service;
        private EventType uri;

        PendingEvent(EventType uri, String value, String service) {
            if (value == null || service == null)
                throw new IllegalArgumentException();
            this.value = value;
            this.service = service;
            this.uri = uri;
        }

        PendingEvent findDuplicate(ArrayList<PendingEvent> in) {
            try {
                for (PendingEvent item : in) {
                    switch (uri) {
                        case CALL_NEW:
                        case CALL_UPDATED:
                        case CALL_COMPLETED:
                            if (json.E(item.getValue(), CallResponse.class)
                                    .isSameCall(json.E(value, CallResponse.class)) && !item.service.equals(service)) {
                                return item;
                            }
                            break;
                    }
                    if (item.getValue().equals(value) && !item.service.equals(service)) {
                        return item;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        public String getValue() {
            return value;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof PendingEvent) {
                return ((PendingEvent) obj).service.equals(service) &&
                        ((PendingEvent) obj).value.equals(value);
            }
            return super.equals(obj);
        }
    }
}
