/*
 * Subscribes to a fixed list of WAMP topics through the client held by WampService and hands each
 * event's first argument, as JSON text, to that service's event dispatcher. subscribeAll stores
 * the scheduler first and then registers each EventType. Every Subscription is kept in a map keyed
 * by event name, so unsubscribeAll can cancel and forget them together. Errors in a stream are
 * recorded through ErrorRecorder rather than rethrown, and emitted results are ignored.
 */
package app.events;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lv.norvivio.smartmex.services.WampService;
import ws.wamp.jawampa.PubSubData;
import ws.wamp.jawampa.SubscriptionFlags;
import ws.wamp.jawampa.WampClient;

import rx.Scheduler;
import rx.Observable;
import rx.Subscription;

import rx.functions.Action1;
import rx.functions.Func1;

import app.core.ErrorRecorder;
import app.core.SchedulerTransformerProvider;

public class WampEventSubscriber {
    public static final String TAG = WampEventSubscriber.class.getSimpleName();
    
    /**
     * Assigned at the start of subscribeAll, before any subscribe call reads it for subscribeOn.
     */
    protected Scheduler scheduler;

    private WampService wampService;

    private final EventsMapper resultHandler;
    private ErrorRecorder errorRecorder;
    /**
     * Keyed by event name, so each EventType has at most one stored Subscription.
     */
    private final Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();

    public WampEventSubscriber(WampService wampService) {
        this.wampService = wampService;
        errorRecorder = new ErrorRecorder();
        // Fetched once at construction and used for every event of every topic.
        resultHandler = wampService.getEventDispatcher();
    }

    private void subscribe(final EventType eventType, final String logMessage) {
        final WampClient client = wampService.getClient();
        // With no client, nothing is registered, and these topics stay silent until subscribeAll
        // runs again.
        if(client == null){
            return;
        }
        // Exact matching receives only events published to the topic equal to the event name;
        // flatMap merges the Observable returned by handleEvent for each event into one stream.
        subscriptions.put(eventType.getEventName(), client.makeSubscription(
                eventType.getEventName(),
                SubscriptionFlags.Exact
        ).flatMap(
                new Func1<PubSubData, Observable<String>>() {

                    @Override
                    public Observable<String> call(PubSubData event) {
                        // the payload is the first argument of the event
                        String data = null;
                        // A null event, null arguments, or an empty argument list (Jackson's get
                        // returns null past the end) passes null data to the handler.
                        if (event != null && event.arguments() != null) {
                            JsonNode value = event.arguments().get(0);
                            if (value != null) {
                                // toString gives JSON text, so a text argument abc arrives as
                                // "abc" with quotes, and an object arrives as its serialized JSON.
                                data = value.toString();
                            }
                        }
                        return resultHandler.handleEvent(eventType, data, "wamp");
                    }
                }
        ).subscribeOn(
                scheduler
        ).compose(
                SchedulerTransformerProvider.DEFAULT.getTransformer()
        ).subscribe(
                new Action1<String>() {
                    // Values emitted by handleEvent are discarded; the stream exists only for the
                    // handler's side effects.
                    @Override
                    public void call(String s) {

                    }
                },
                new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // An error ends this topic's stream for good, since nothing resubscribes
                        // after recording.
                        if (throwable != null) {
                            errorRecorder.record(TAG, throwable);
                        }
                    }
                }
        )
        );
    }


    public void subscribeAll(final Scheduler scheduler) {
        this.scheduler = scheduler;
        subscribe(EventType.CALL_NEW, "CALL_NEW error");
        subscribe(EventType.CALL_UPDATED, "CALL_UPDATED error");
        subscribe(EventType.CALL_COMPLETED, "CALL_COMPLETED error");
        subscribe(EventType.CALL_PICKUP_NEW, "CALL_PICKUP_NEW error");
        subscribe(EventType.CALL_PICKUP_COMPLETED, "CALL_PICKUP_COMPLETED error");
        subscribe(EventType.CALL_PICKUP_FAILED, "CALL_PICKUP_FAILED error");

        subscribe(EventType.CONTACT_NEW, "CONTACT_NEW error");
        subscribe(EventType.CONTACT_UPDATED, "CONTACT_UPDATED error");
        subscribe(EventType.CONTACT_DELETED, "CONTACT_DELETED error");
        subscribe(EventType.CONTACT_PRESENCE_UPDATED, "CONTACT_PRESENCE_UPDATED error");
        subscribe(EventType.CONTACT_HISTORY_NEW, "CONTACT_HISTORY_NEW error");

        subscribe(EventType.RECORDING_NEW, "RECORDING_NEW error");
        subscribe(EventType.RECORDING_ARCHIVED, "RECORDING_ARCHIVED error");

        subscribe(EventType.VOICEMAIL_NEW, "VOICEMAIL_NEW error");
        subscribe(EventType.VOICEMAIL_ARCHIVED, "VOICEMAIL_ARCHIVED error");

        subscribe(EventType.TRANSFER_NEW, "transfer new error");
        subscribe(EventType.TRANSFER_UPDATED, "transfer updated error");
        subscribe(EventType.TRANSFER_COMPLETED, "transfer completed error");
        subscribe(EventType.TRANSFER_FAILED, "transfer failed error");

        subscribe(EventType.OUTBOUND_LIST_UPDATED, "OUTBOUND_LIST_UPDATED error");
        subscribe(EventType.GROUPS_UPDATED, "GROUPS_UPDATED error");
        subscribe(EventType.AVAILABLE_FUNCTIONS_UPDATED, "AVAILABLE_FUNCTIONS_UPDATED error");
        subscribe(EventType.ORIGINATION_REQUEST, "ORIGINATION_REQUEST error");

        subscribe(EventType.LOST_CALL_NEW, "LOST_CALL_NEW error");
        subscribe(EventType.LOST_CALL_REMOVE, "LOST_CALL_REMOVE error");

    }

    /**
     * Only still-active subscriptions are cancelled; the map is then cleared so a later
     * subscribeAll starts fresh.
     */
    public void unsubscribeAll() {
        for(Subscription subscription: subscriptions.values()) {
            if(!subscription.isUnsubscribed()) {
                subscription.unsubscribe();
            }
        }
        subscriptions.clear();
    }
}
