/*
 * Receives incoming events. handleEvent logs each one, and while the app is in the foreground it
 * forwards most non-call events to the UI by local broadcast. It drops an event that another
 * service has already delivered, then parses the JSON value into the model for its type.
 * dispatchEvent routes that value to the call, contact, voicemail or origination mapper and maps
 * the task's Boolean to the event name. Recent events are kept in a list of at most 100, guarded
 * by a lock on the class.
 */
package app.events;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.FileLogger;

import com.fasterxml.jackson.core.JsonProcessingException;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.fasterxml.jackson.databind.ObjectMapper;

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

import rx.Observable;
import rx.functions.Func1;

public class EventsMapper {

    /**
     * Lists recent events, oldest first, so that the same event arriving from a second service can
     * be spotted; it is guarded by the EventsMapper class lock.
     */
    private ArrayList<PendingEvent> pendingEvents = new ArrayList<>();

    private final CallEventHandler callHandler;
    private final ContactMapper contactMapper;
    private final VoiceMailMapper voiceMailMapper;
    private final OriginationMapper originationMapper;
    private final ObjectMapper json;

    private WampService service;
    private LocalBroadcastManager broadcaster;

    public EventsMapper(Context context, WampService service) {
        broadcaster = LocalBroadcastManager.getInstance(context);
        this.service = service;
        callHandler = new CallEventHandler(context, service);
        contactMapper = new ContactMapper(context, service);
        voiceMailMapper = new VoiceMailMapper(context, service);
        originationMapper = new OriginationMapper(context, service);
        json = MainActivity.getObjectMapper();
    }

    /**
     * The value must already match the cast its type expects here, and lost-call types take the
     * raw JSON string. Types not listed leave task null and return an error Observable.
     */
    private Observable<String> dispatchEvent(final EventType uri, final Object value) {
        Observable<Boolean> task = null;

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
            return Observable.error(new IllegalArgumentException("such uri is not implemented"));
        }

        // Whatever the task emits, the subscriber gets the event name, so the false from a pickup
        // failure also comes out as that name.
        return task.map(new Func1<Boolean, String>() {
            @Override
            public String call(Boolean value) {
                return uri.getEventName();
            }
        });
    }

    /**
     * Counts the app as in the foreground when the top activity of the most recent task is in this
     * app's package; no task or no top activity counts as background.
     */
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

    /**
     * Returns an empty Observable when the event goes to the UI or is a duplicate, and an error
     * when the JSON fails to parse; otherwise it emits the event name once the mapped task runs.
     * The service parameter shadows the field, so the WampService is this.service.
     */
    public Observable<String> handleEvent(final EventType uri, final String value, final String service) {
        FileLogger.getInstance().log(this.service, this.service.getSessionId(), uri + " event " + service +
                ", value: ", value);

        // In the foreground only the call, pickup and origination types go on. Every other type is
        // sent to the UI as its name, raw value and service in a map, and is not processed here.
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
                    broadcaster.sendBroadcast(intent);
                    return Observable.empty();
            }
        }

        synchronized (EventsMapper.class) {
            // Deduplication needs both value and service, and an event missing either skips the
            // duplicate check.
            if (value != null && service != null) {
                final PendingEvent pendingEvent = new PendingEvent(uri, value, service);
                //Find a duplicate event originating from another service
                PendingEvent duplicate = pendingEvent.findDuplicate(pendingEvents);
                // A match from another service means this event was already handled once. The
                // stored copy is removed, so a later third copy finds no match and is processed,
                // and this copy yields nothing.
                if (duplicate != null) {
                    pendingEvents.remove(duplicate);
                    return Observable.empty();
                }
                // At 100 entries the oldest is dropped before adding, so the list never grows past
                // 100.
                if (pendingEvents.size() == 100) {
                    pendingEvents.remove(0);
                }
                pendingEvents.add(pendingEvent);
            }
            // Parsing and building the task happen inside the class lock, one event at a time.
            try {
                switch (uri) {
                    case CALL_NEW:
                    case CALL_UPDATED:
                    case CALL_COMPLETED:
                        return dispatchEvent(uri, json.readValue(value, CallResponse.class));
                    case CALL_PICKUP_NEW:
                    case CALL_PICKUP_COMPLETED:
                    case CALL_PICKUP_FAILED:
                        return dispatchEvent(uri, json.readValue(value, CallIdEntity.class));
                    case ORIGINATION_REQUEST:
                        return dispatchEvent(uri, json.readValue(value, OriginationRequest.class));
                    case CONTACT_UPDATED:
                    case CONTACT_PRESENCE_UPDATED:
                        return dispatchEvent(uri, json.readValue(value, ContactDetails.class));
                    case VOICEMAIL_NEW:
                        return dispatchEvent(uri, json.readValue(value, VoiceMailEntity.class));
                    case LOST_CALL_NEW:
                    case LOST_CALL_REMOVE:
                        return dispatchEvent(uri, value);
                    // Types with no mapping here emit just their name and are not processed.
                    default:
                        return Observable.just(uri.getEventName());
                }
            } catch (JsonProcessingException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().log("EventsMapper uri: " + uri);
                FirebaseCrashlytics.getInstance().recordException(e);
                return Observable.error(e);
            }
        }
    }

    /**
     * Remembers a received event for deduplication; both value and service must be non-null.
     */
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

        /**
         * Returns the first stored event from a different service that matches this one. Call
         * events match by isSameCall on their parsed bodies, so different JSON for the same call
         * still counts, and every type also matches on identical raw values. A parse error on one
         * item is printed and the scan moves on, and repeats from the same service never match.
         */
        PendingEvent findDuplicate(ArrayList<PendingEvent> in) {
            for (PendingEvent item : in) {
                try {
                    switch (uri) {
                        case CALL_NEW:
                        case CALL_UPDATED:
                        case CALL_COMPLETED:
                            if (json.readValue(item.getValue(), CallResponse.class)
                                    .isSameCall(json.readValue(value, CallResponse.class)) && !item.service.equals(service)) {
                                return item;
                            }
                            break;
                    }
                    if (item.getValue().equals(value) && !item.service.equals(service)) {
                        return item;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return null;
        }

        public String getValue() {
            return value;
        }

        /**
         * Two events are equal when service and value match, with uri ignored.
         * pendingEvents.remove(duplicate) relies on this, so it drops the first stored event with
         * that service and value.
         */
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
