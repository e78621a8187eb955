/*
 * Reacts to call events: startCallTask wraps a CallStateTask, and each run of that task ends in
 * handleCall. handleCall switches on the call state to show or cancel pickup notifications, open a
 * watched call, or broadcast a transfer close. Pickup notifications are tracked by call id in
 * pendingCallIds, so dismissCall cancels only the ones this handler raised. Several paths ask the
 * server for the current calls first, so a notification appears only if the call is still listed.
 * The remaining methods return deferred Observables for pickup results and lost-call lists, and
 * they do their work only when subscribed.
 */
package app.events;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.AppPreferences;
import app.errors.ErrorInfo;
import app.rpc.CallCallback;

import com.fasterxml.jackson.core.JsonProcessingException;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kz.tele2.smartmex.R;

import lv.norvivio.smartmex.model.CallIdEntity;
import lv.norvivio.smartmex.model.CallResponse;
import lv.norvivio.smartmex.model.FeatureFlags;
import lv.norvivio.smartmex.model.UserSettings;
import lv.norvivio.smartmex.notifications.services.PickupNotificationsService;
import lv.norvivio.smartmex.services.WampService;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;

public class CallEventHandler extends BaseMapper {

    /**
     * Holds the call ids whose pickup notification notifyCall showed; dismissCall cancels only for
     * ids in this set and then removes them.
     */
    private Set<Long> pendingCallIds;
    private AppPreferences settings;
    private UserSettings preferences;
    /**
     * Holds the time in milliseconds of the last server check for a non-group state 2 call; an
     * event within 1000 ms of it is skipped.
     */
    private long lastUpdateTime = 0;
    /**
     * Holds the feature flags that CallFunctionsListener sets before it calls handleCall; openCall
     * passes them to the call notification, and they stay null until that callback fires.
     */
    FeatureFlags functions;

    CallEventHandler(Context context, WampService service) {
        super(context, service);
        settings = AppPreferences.getInstance(context);
        pendingCallIds = new HashSet<>();
    }

    /**
     * Returns true for states 1 to 5 and false for any other state, which leaves everything
     * untouched; state 1 does nothing but still counts as handled.
     */
    final boolean handleCall(final CallResponse call, final int userId) {
        switch (call.getState()) {
            case 1:
                break;

            case 2:
                // Posting to the main looper with zero delay runs the work on the main thread
                // after the current message, so lastUpdateTime is read and written there.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Group calls notify at once, while other calls are throttled. With
                        // lastUpdateTime at 10000, an event at 10500 is dropped, but one at 11200
                        // updates the time and asks the server whether the call is still current.
                        if (call.getTargetType().equals("group")) {
                            notifyCall(call, userId);
                        } else if (System.currentTimeMillis() - lastUpdateTime > 1000) {
                            lastUpdateTime = System.currentTimeMillis();
                            checkCurrentCall(call, userId);
                        }
                    }
                }, 0);
                break;

            case 3:
            case 5:
                // Any pickup notification for this call is cleared first; the call is opened as
                // watched only when its first user equals a positive userId.
                dismissCall(call.getCallId());
                if (isSameLine(call.getSmartmexUser1(), userId)) {
                    openCall(call);
                }
                break;

            case 4:
                dismissCall(call.getCallId());
                // Unlike case 3, this is a direct comparison, so a userId of zero or less can
                // match too. The map is cast to Serializable so putExtra accepts it under
                // KEY_DATA.
                if (call.getSmartmexUser1() == userId) {
                    final Map<String, Object> data = new HashMap<>();
                    data.put("transfer_type", "transfer_close");
                    final Intent intent = new Intent();
                    intent.setAction("CLOSE_INTENT_FILTER");
                    intent.putExtra("KEY_DATA", (Serializable) data);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
                // Whoever owns the call, the watched call id is reset to -1 and the transfer
                // notification is cancelled.
                service.setWatchedCallId(-1);
                NotificationHelper.cancelTransfer(context);
                break;

            default:
                return false;
        }
        return true;
    }

    /**
     * Both line checks return false for a userId of zero or less, so notifyCall treats a call with
     * an unknown user as being on this line.
     */
    private boolean isOtherLine(final int callLine, final int userId) {
        if (userId <= 0) return false;
        return callLine != userId;
    }

    private boolean isSameLine(final int callLine, final int userId) {
        if (userId <= 0) return false;
        return callLine == userId;
    }

    /**
     * Asks the server for the current calls and notifies only if one of them has the same call id;
     * a null result notifies nothing, and a repeated id in the result notifies again.
     */
    private void checkCurrentCall(final CallResponse call, final int userId) {
        final WampService.RpcClient client = service.getRpcClient();
        client.callAsync("com.norvivio.smartmex.userspace.calls.current", CallResponse[].class, null, new CallCallback<CallResponse[]>() {
            @Override
            public void onResult(CallResponse[] result, ErrorInfo error) {
                if (result != null) {
                    for (CallResponse item : result) {
                        if (item.getCallId() == call.getCallId()) {
                            notifyCall(call, userId);
                        }
                    }
                }
            }
        });
    }

    /**
     * Sends an empty local broadcast with the call updated action so that listeners can reload
     * their call data.
     */
    final void broadcastCallUpdate() {
        final Intent intent = new Intent();
        intent.setAction("lv.norvivio.smartmex.call.updated");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Returns at once while the pickup notifications service is running; otherwise it reloads the
     * preferences on each call and keeps them in the field.
     */
    private void notifyCall(final CallResponse call, final int userId) {
        if (PickupNotificationsService.isRunning()) {
            return;
        }

        preferences = settings.reloadAppSettings();

        boolean pickupOnlyOnCompanyCall = false;

        // With pickup only on company call set, the destination and the user number are matched by
        // suffix, the longer ending with the shorter: 37120001234 and 20001234 match. A match sets
        // the flag, which suppresses every notification below.
        if (preferences != null && preferences.isPickupOnlyOnCompanyCall()) {
            if (call.getDestination().length() > settings.refreshUserNumber().length()) {
                pickupOnlyOnCompanyCall = call.getDestination().endsWith(settings.refreshUserNumber());
            } else {
                pickupOnlyOnCompanyCall = settings.refreshUserNumber().endsWith(call.getDestination());
            }
        }

        if (!pickupOnlyOnCompanyCall) {
            if (isOtherLine(call.getSmartmexUser1(), userId)) { // on other line
                // A call on another line gets a pickup notification unless the subscription type
                // is "start"; a null type still notifies.
                if (settings.refreshSubscriptionType() == null || !settings.refreshSubscriptionType().equals("start")) {
                    NotificationHelper.notifyPickup(call, context);
                    pendingCallIds.add(call.getCallId());
                }
            } else { // on this line
                // A call on this line shows the pickup and is dismissed by id after 30 s, which
                // does nothing if dismissCall already removed the id. new Handler() uses the
                // calling thread's looper.
                NotificationHelper.showPickup(call, context, true);
                pendingCallIds.add(call.getCallId());
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissCall(call.getCallId());
                    }
                }, 30 * 1000);
            }
        }
    }

    /**
     * Checks that the call is among the server's current calls, as checkCurrentCall does, then
     * marks it as watched and shows the call notification with the flags in functions.
     */
    private void openCall(final CallResponse call) {
        final WampService.RpcClient client = service.getRpcClient();
        client.callAsync("com.norvivio.smartmex.userspace.calls.current", CallResponse[].class, null, new CallCallback<CallResponse[]>() {
            @Override
            public void onResult(CallResponse[] result, ErrorInfo error) {
                if (result != null) {
                    for (CallResponse item : result) {
                        if (item.getCallId() == call.getCallId()) {
                            service.setWatchedCallId(call.getCallId());
                            NotificationHelper.notifyCall(call.getCallId(), call.getCaller(), call.getDestination(), context, functions);
                        }
                    }
                }
            }
        });
    }

    /**
     * Cancels only if this handler raised a pickup for the id; cancelPickup itself takes no call
     * id.
     */
    private void dismissCall(final long callId) {
        if (pendingCallIds.contains(callId)) {
            NotificationHelper.cancelPickup(context);
            pendingCallIds.remove(callId);
        }
    }

    /**
     * The user id is read when the Observable is built, while the CallStateTask runs on each
     * subscription.
     */
    Observable<Boolean> startCallTask(final CallResponse call, final EventType type) {
        final WampService.RpcClient client = service.getRpcClient();
        final int userId = settings.refreshUserId();
        return Observable.defer(new CallStateTask(this, type, call, userId, client));
    }

    /**
     * Emits true and has no other effect.
     */
    Observable<Boolean> onPickupCompleted(final CallIdEntity callId) {
        return Observable.defer(new Func0<Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call() {
                return Observable.just(true);
            }
        });
    }

    /**
     * Always emits false, so doOnNext always posts the toast to the main looper, since a Toast
     * needs a looper thread.
     */
    Observable<Boolean> onPickupFailed(final CallIdEntity callId) {
        return Observable.defer(new Func0<Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call() {
                return Observable.just(false);
            }
        }).doOnNext(new Action1<Boolean>() {
            @Override
            public void call(Boolean value) {
                if (!value) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, R.string.pickup_failed, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Parses the event JSON into a map. If its destination equals the user number, the callerid is
     * taken out of the unread lost-call ids; a JsonProcessingException is printed and the
     * Observable still emits true.
     */
    Observable<Boolean> removeLostCall(final String json) {
        return Observable.defer(new Func0<Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call() {
                try {
                    final ObjectMapper converter = new ObjectMapper();
                    final Map<String, Object> value = converter.readValue(json, Map.class);
                    if (value.get("destination").toString().equals(settings.refreshUserNumber())) {
                        String id = value.get("callerid").toString();
                        List<String> ids = settings.getLostCallsUnreadIds();
                        // The stored list is saved and the user's contact refreshed only when the
                        // id was present; a null list changes nothing.
                        if (ids != null && ids.contains(id)) {
                            ids.remove(id);
                            settings.setLostCallsUnreadIds(ids);
                            service.refreshContact(settings.refreshUserId());
                        }
                    }
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
                return Observable.just(true);
            }
        });
    }

    /**
     * Works like removeLostCall but adds the caller id; an id already present, or a null stored
     * list, changes nothing and skips the refresh.
     */
    Observable<Boolean> addLostCall(final String json) {
        return Observable.defer(new Func0<Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call() {
                try {
                    final ObjectMapper converter = new ObjectMapper();
                    final Map<String, Object> value = converter.readValue(json, Map.class);
                    if (value.get("destination").toString().equals(settings.refreshUserNumber())) {
                        String id = value.get("callerid").toString();
                        List<String> ids = settings.getLostCallsUnreadIds();
                        if (ids != null && !ids.contains(id)) {
                            ids.add(id);
                            settings.setLostCallsUnreadIds(ids);
                            service.refreshContact(settings.refreshUserId());
                        }
                    }
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
                return Observable.just(true);
            }
        });
    }

    /**
     * A new pickup event for a call clears any pickup notification this handler showed for it.
     */
    Observable<Boolean> onPickupNew(final CallIdEntity callId) {
        return Observable.defer(new Func0<Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call() {
                dismissCall(callId.getCallId());
                return Observable.just(true);
            }
        });
    }
}
