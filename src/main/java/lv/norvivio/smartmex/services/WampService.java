/*
 * Keeps one WAMP session open from an Android service using jawampa over Netty, reports its state
 * and carries the app's RPC calls and foreground notification. connect leads to connectWithUuid,
 * which builds a fresh client, subscribes to its status stream on a single-thread executor and
 * opens it. Status changes go to onConnected, onConnecting or onDisconnected, which update the
 * volatile state, the listeners and a local broadcast. Each disconnect starts a self-rescheduling
 * Handler loop that retries connect. RpcClient sends calls through the current client, answers
 * repeats from the last second out of recentRequests and caches results per key. A connect or
 * refresh fetches the user's contact, which rebuilds the foreground notification.
 */
package lv.norvivio.smartmex.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.fasterxml.jackson.core.JsonProcessingException;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kz.tele2.smartmex.R;

import app.events.WampEventSubscriber;

import app.text.Strings;

import lv.norvivio.smartmex.MainActivity;
import lv.norvivio.smartmex.model.CallResponse;
import lv.norvivio.smartmex.model.ContactDetails;
import lv.norvivio.smartmex.model.ObjectCache;
import lv.norvivio.smartmex.model.PresenceStatus;
import ws.wamp.jawampa.WampClientBuilder;
import ws.wamp.jawampa.CallFlags;
import ws.wamp.jawampa.Request;
import ws.wamp.jawampa.WampClient;

import app.events.EventsMapper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.errors.ErrorInfo;
import app.errors.ErrorReporter;

import sync.ContactCacheLoader;

import app.rpc.CallCallback;

import rx.schedulers.Schedulers;

import network.ConnectionState;
import network.StateListener;

import ws.wamp.jawampa.auth.client.Ticket;

import rx.Scheduler;
import rx.Observable;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import ws.wamp.jawampa.transport.netty.NettyWampConnectionConfig;
import ws.wamp.jawampa.transport.netty.NettyWampClientConnectorProvider;

import rx.functions.Action1;
import rx.functions.Func1;

import app.core.AppPreferences;
import app.core.ErrorRecorder;
import app.core.FileLogger;
import app.core.ObjectsRepository;
import app.core.PresenceUtils;
import app.core.SchedulerTransformerProvider;
import app.core.ServiceUtils;

/**
 * onCreate must run before any other method is used, because settings, notifications, rpcClient,
 * eventSubscriber and localBroadcaster are only assigned there.
 */
public class WampService extends Service {

    public static final String TAG = WampService.class.getSimpleName();

    /**
     * Callers that bind in process get this service instance back through WampBinder.getService.
     */
    private final IBinder binder = new WampBinder();

    /**
     * Assigned in onCreate; broadcastStatus sends every connection status change through it.
     */
    private LocalBroadcastManager localBroadcaster;

    /**
     * Null until buildClient assigns it; disconnectClient closes it and sets it back to null, and
     * invokeRemote treats null as not connected.
     */
    private WampClient client;

    /**
     * Records failed RPC calls, but only on the error path where the caller passed a callback.
     */
    private ErrorRecorder errorRecorder;

    /**
     * The service holds one raw-typed instance, so results of different types share one cache and
     * one pending map and are kept apart only by their keys.
     */
    private RpcClient rpcClient;

    /**
     * Sends RPC calls through the service's current client and adds a one-second repeat check and
     * an optional result cache in front of them.
     */
    public class RpcClient<T> {

        /**
         * Subscription of the in-flight call per method name; a success or an error removes the
         * entry, and a second call to the same method overwrites it.
         */
        private Map<String, Subscription> pending = new HashMap<>();

        /**
         * Results keyed by method name plus optional suffix; filled only by calls that came
         * through callCached.
         */
        private ObjectCache<T> cache = new ObjectCache<>();

        RpcClient() {
        }

        /**
         * Answers an invocation of a registered procedure with the describe() snapshot of this
         * service.
         */
        private void reportDescription(Request request) {
            request.reply(describe());
        }

        /**
         * Used only as the error handler of the per-contact status procedure registration, so a
         * failed registration is logged and otherwise ignored.
         */
        private static void logError(String topic, Throwable err) {
            Log.d("WampService", topic + " error throwable: " + err.getMessage());
        }

        /**
         * Builds cache keys: method "m" with suffix "42" gives "m_42", and an empty suffix leaves
         * the key as the bare method name.
         */
        private class KeySuffix {

            private String suffix;

            KeySuffix(String suffix) {
                this.suffix = suffix;
            }

            String buildKey(String key) {
                if (Strings.isEmpty(suffix)) {
                    return key;
                }
                return key + "_" + suffix;
            }
        }

        /**
         * Before calling, drops recentRequests entries that are 1000 ms or older; for example, at
         * t=5000 an entry from 3900 is removed and one from 4200 is kept. A kept entry for the
         * same method is then handled in one of two ways. For most methods its stored JSON
         * response is replayed and no call is made. The lost-calls and presence-set procedures may
         * repeat until 3 or 10 stored entries are in the window. If the check passes, the call
         * goes out only when a client exists and the network is up.
         */
        private void invokeRemote(final String method, Class<T> returnType, Object[] args,
                                  final CallCallback<T> callback, KeySuffix keySuffix) {
            // A null args array is sent as an empty argument list.
            final Object[] uriArgs = args == null ? new Object[0] : args;
            // Get the current timestamp in milliseconds
            long currentTimeMillis = System.currentTimeMillis();

            // Define a variable to hold the timestamp of the call
            final long callTimestamp = currentTimeMillis;
            // Created per call and shared by the replay paths and the success handler, which store
            // responses as JSON and read them back.
            ObjectMapper converter = new ObjectMapper();

            // Get an iterator for the map of recent requests
            Iterator<Map.Entry<Long, String>> iterator = recentRequests.entrySet().iterator();

            // Iterate over the map entries
            while (iterator.hasNext()) {
                // Get the current entry
                Map.Entry<Long, String> entry = iterator.next();

                // Calculate the time elapsed since the request was made
                long timeElapsed = callTimestamp - entry.getKey();

                // If the time elapsed is greater than or equal to 1000 milliseconds
                if (timeElapsed >= 1000) {
                    // Remove the entry from the map
                    iterator.remove();
                }
            }

            // Iterate over the recent requests
            for (Map.Entry<Long, String> request : recentRequests.entrySet()) {
                // Extract the method name from the request string
                String method_name = request.getValue().substring(0, request.getValue().indexOf(':'));

                // Extract the response string from the request string
                String response_string = request.getValue().substring(request.getValue().indexOf(':') + 1);

                // If the method name matches the current method
                if (Objects.equals(method_name, method)) {
                    // If the method is neither 'lost_calls.get' nor 'presence.set'
                    if (
                            !Objects.equals(method_name, "com.norvivio.smartmex.userspace.lost_calls.get") &&
                            !Objects.equals(method_name, "com.norvivio.smartmex.userspace.presence.set")
                    ) {
                        // Get the instance of the FileLogger
                        FileLogger fileLogger = FileLogger.getInstance();

                        // Return the response of the previous request instead of calling again
                        fileLogger.log(WampService.this, sessionId, method + " error", "Method already requested within last second. Contains response: " + response_string);
                        // The repeat is logged to Crashlytics as a breadcrumb, then as a non-fatal
                        // exception.
                        FirebaseCrashlytics.getInstance().log("Method already requested within last second (" + sessionId + "): " + method);
                        FirebaseCrashlytics.getInstance().recordException(new Exception("Method already requested within last second"));
                        if (callback != null) {
                            try {
                                // The stored JSON is read back into returnType and handed over as
                                // if it had just arrived; a parse failure is only printed.
                                callback.onResult(converter.readValue(response_string, returnType), null);
                            } catch (JsonProcessingException e) {
                                e.printStackTrace();
                            }
                        }
                        // Returns whether or not the replay parsed, so no network call is made for
                        // this request.
                        return;
                    } else {
                        // Set the threshold for the number of recent 'lost_calls.get' requests
                        int threshold = Objects.equals(method_name, "com.norvivio.smartmex.userspace.presence.set") ? 10 : 3;

                        // Initialize the request counter
                        int request_counter = 0;

                        // Iterate over the recent requests
                        for (Map.Entry<Long, String> req : recentRequests.entrySet()) {
                            // Extract the method name from the request string
                            String req_method_name = req.getValue().substring(0, req.getValue().indexOf(':'));

                            // If the method name matches the current method
                            if (Objects.equals(req_method_name, method)) {
                                // Increment the request counter
                                request_counter++;

                                // If the request counter equals the threshold
                                if (request_counter == threshold) {
                                    // Get the instance of the FileLogger
                                    FileLogger fileLogger = FileLogger.getInstance();

                                    // Log the error
                                    fileLogger.log(WampService.this, sessionId, method + " error", "Method already requested within last second");
                                    // Reached when the count of stored entries for this method
                                    // hits the threshold, 3 for lost-calls and 10 for
                                    // presence-set. For example, with two lost-calls entries in
                                    // the window the counter stops at 2 and the call proceeds;
                                    // with three it reaches 3 and the call is stopped here.
                                    FirebaseCrashlytics.getInstance().log("Method already requested within last second (" + sessionId + "): " + method);
                                    FirebaseCrashlytics.getInstance().recordException(new Exception("Method already requested within last second"));
                                    if (callback != null) {
                                        try {
                                            // Parses the response stored in the outer loop's
                                            // entry, the first matching one met in map order.
                                            T response = converter.readValue(response_string, returnType);
                                            // 'presence.set' gets an error instead of the previous response
                                            if (Objects.equals(method_name, "com.norvivio.smartmex.userspace.presence.set")) {
                                                // Presence-set callers get a too_many_requests error
                                                // instead of a replayed value.
                                                callback.onResult(null, ErrorReporter.getInstance().report(new Throwable("error.too_many_requests"), method));
                                            } else {
                                                callback.onResult(response, null);
                                            }
                                        } catch (JsonProcessingException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Ends the whole call, so nothing is sent for a request over
                                    // the threshold.
                                    return;
                                }
                            }
                        }
                    }
                }
            }
            // sending rpc call when connection is established
            if (client == null) {
                // A null client means no session; the note is timestamped for describe() and
                // reportErrors.
                recentErrors.add(System.currentTimeMillis() + " mClient is null");
                // Forces a new client, but this request is not retried; the caller only gets the
                // not_connected error below.
                connect(true);
                if (callback != null) {
                    callback.onResult(null, ErrorReporter.getInstance()
                            .report(new Throwable("jawampa.error.not_connected"), method));
                }
            } else {
                // Without a network the call is failed at once and, unlike the null-client case,
                // no connect is attempted.
                if (ServiceUtils.isNetworkAvailable(WampService.this)) {

                    // Captures the client present now, waits 10 ms, makes the call with
                    // DiscloseMe, and fails with a TimeoutException if nothing arrives within 20
                    // seconds of subscribing.
                    Subscription subscription = Observable
                            .just(client)
                            .delay(10, TimeUnit.MILLISECONDS)
                            .flatMap((Func1<WampClient, Observable<T>>) wampClient
                                    -> wampClient.call(method,
                            EnumSet.of(CallFlags.DiscloseMe),
                                    returnType, uriArgs))
                            .timeout(20, TimeUnit.SECONDS)
                            .compose(SchedulerTransformerProvider.DEFAULT.getTransformer())
                            .subscribe(new Action1<T>() {
                                @Override
                                public void call(T result) {
                                    // Exposed through describe() as the time of the last
                                    // successful call.
                                    lastSuccessfulRequest = System.currentTimeMillis();
                                    try {
                                        // The result is serialized for the log and for
                                        // recentRequests, keyed by this call's start millisecond,
                                        // so two calls started in the same millisecond keep one
                                        // entry. A serialization failure skips both the log line
                                        // and the entry.
                                        FileLogger.getInstance()
                                                .log(WampService.this, sessionId, method, converter.writeValueAsString(result));
                                        // Store the request and response in the recentRequests map
                                        recentRequests.put(callTimestamp, method + ":" + converter.writeValueAsString(result));
                                    } catch (JsonProcessingException e) {
                                        e.printStackTrace();
                                    }
                                    // Only callCached paths pass a KeySuffix, so only they fill
                                    // the cache.
                                    if (keySuffix != null) {
                                        cache.put(keySuffix.buildKey(method), result);
                                    }
                                    if (callback != null) {
                                        // The callback runs before the pending entry is removed.
                                        callback.onResult(result, null);
                                    }
                                    pending.remove(method);
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    FileLogger.getInstance()
                                            .log(WampService.this, sessionId, method + " error", throwable.getMessage());
                                    // A timeout is taken as a dead session: the client is closed,
                                    // blocking until it finishes, and a new one is forced.
                                    if (throwable instanceof TimeoutException) {
                                        disconnectClient();
                                        connect(true);
                                    }
                                    // The error report, the recorder entry and the recentErrors
                                    // stack trace are all skipped when there is no callback.
                                    if (callback != null) {
                                        ErrorInfo errorInfo = ErrorReporter.getInstance()
                                                .report(throwable, method);
                                        errorRecorder.record(method, throwable);
                                        callback.onResult(null, errorInfo);
                                        recentErrors.add(Arrays.toString(throwable.getStackTrace()));
                                    }
                                    pending.remove(method);
                                }
                            });

                    // Stored after subscribe returns; an earlier subscription for the same method
                    // is overwritten without being unsubscribed.
                    pending.put(method, subscription);
                } else {
                    recentErrors.add(System.currentTimeMillis() + " Network is not available");
                    Throwable throwable = new Throwable("jawampa.error.not_connected");
                    // The error is reported even when no callback is there to receive it.
                    ErrorInfo errorInfo = ErrorReporter.getInstance()
                            .report(throwable, method);
                    if (callback != null) {
                        callback.onResult(null, errorInfo);
                    }
                }
            }
        }

        /**
         * With a key, a cache hit calls back at once on the caller's thread and skips the repeat
         * check and the network; a miss goes remote and fills the cache on success. Without a key
         * every call goes remote.
         */
        private void invokeCached(String method, Class<T> returnType, Object[] args,
                                  final CallCallback<T> callback, KeySuffix keySuffix) {
            if (keySuffix != null) {
                String fullKey = keySuffix.buildKey(method);
                T result = cache.get(fullKey);
                if (result != null) {
                    callback.onResult(result, null);
                } else {
                    invokeRemote(method, returnType, args, callback, keySuffix);
                }
            } else {
                invokeRemote(method, returnType, args, callback, null);
            }
        }

        /**
         * Never reads or fills the cache.
         */
        public void callAsync(String method, Class<T> returnType, Object[] args, CallCallback<T> callback) {
            invokeCached(method, returnType, args, callback, null);
        }

        /**
         * A KeySuffix is always created here, so every callCached call takes the cache path, even
         * with the null suffix that fetchPresence passes.
         */
        public void callCached(String method, Class<T> returnType, Object[] args,
                               CallCallback<T> callback, String keySuffix) {
            invokeCached(method, returnType, args, callback, new KeySuffix(keySuffix));
        }

        /**
         * Same call pipeline as invokeRemote, but without the repeat check, cache, null-client or
         * network checks, logging or pending tracking; the client is read when this method runs,
         * not when the caller subscribes.
         */
        public Observable<T> observeCall(final String method, Class<T> returnType, Object[] args) {
            final Object[] uriArgs = args == null ? new Object[0] : args;

            return Observable
                    .just(client)
                    .delay(10, TimeUnit.MILLISECONDS)
                    .flatMap((Func1<WampClient, Observable<T>>) wampClient
                            -> wampClient.call(method,
                            EnumSet.of(CallFlags.DiscloseMe),
                            returnType, uriArgs))
                    .timeout(20, TimeUnit.SECONDS)
                    .compose(SchedulerTransformerProvider.DEFAULT.getTransformer());
        }

        /**
         * Registers a procedure under a URI built from the contact id, so a remote call to it
         * receives describe(); negative ids are ignored. onConnected calls this after each
         * connect.
         */
        public void subscribeStatus(int contactId) {
            if (contactId >= 0) {
                final String topic = "com.norvivio.smartmex.app." + contactId + ".status";
                client.registerProcedure(topic)
                        .subscribe(request -> reportDescription(request),
                                throwable -> logError(topic, throwable));

            }
        }
    }

    /**
     * Built in onCreate and exposed through getEventDispatcher.
     */
    private EventsMapper eventDispatcher;

    /**
     * subscribeAll runs on connects that carry a uuid, and unsubscribeAll runs in every
     * disconnectClient.
     */
    private WampEventSubscriber eventSubscriber;

    /**
     * -1 while disconnected; set from the ConnectedState before onConnected runs, so its log lines
     * carry the new id.
     */
    private long sessionId = -1L;

    public WampClient getClient() {
        return client;
    }

    public EventsMapper getEventDispatcher() {
        return eventDispatcher;
    }

    public long getSessionId() {
        return sessionId;
    }

    /**
     * The client's status-stream subscription; replaced on each connectWithUuid and disposed by
     * clearPending.
     */
    private Subscription connectSubscription;

    /**
     * A single thread, so status changes are handled one at a time in arrival order; shut down in
     * onDestroy.
     */
    private final ExecutorService callbackExecutor = Executors.newSingleThreadExecutor();

    private AppPreferences settings;

    /**
     * The one-shot delayed connect from scheduleReconnect; each new schedule cancels the previous
     * one.
     */
    private Subscription reconnectSubscription;

    /**
     * Last disconnect reason, cleared on connecting and connected, and reported by describe().
     */
    private Throwable lastError;

    /**
     * Notified on each state change; onDisconnected iterates over a copy, so a listener may remove
     * itself there.
     */
    private ArrayList<StateListener> listeners = new ArrayList<>();

    /**
     * Volatile because it is written on the status executor thread and read from callers' threads
     * through isConnected, isConnecting and getState.
     */
    private volatile ConnectionState state = ConnectionState.DISCONNECTED;

    /**
     * Expects a Serializable ContactDetails under the "USER" extra and refreshes that contact.
     */
    private BroadcastReceiver userReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            ContactDetails contactDetails
                    = (ContactDetails) extras.getSerializable("USER");
            refreshContact(contactDetails.getContactId());
        }
    };

    /**
     * Any outbound update refetches the registered user's contact, which also rebuilds the
     * notification.
     */
    private BroadcastReceiver outboundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshContact(settings.refreshUserId());
        }
    };

    /**
     * Forwards the broadcast to requestContactsSync.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            requestContactsSync();
        }
    };

    private NotificationHelper notifications;

    /**
     * Null until the presence list is first fetched; once set, every later notification reuses it.
     */
    private ArrayList<PresenceStatus> presenceList;

    /**
     * Grows until reportErrors sends it to Crashlytics and clears it.
     */
    private ArrayList<String> recentErrors = new ArrayList<>();

    /**
     * Maps a call's start millisecond to "method:json" of its response; read and pruned by
     * invokeRemote's repeat check.
     */
    private Map<Long, String> recentRequests = new HashMap<>();

    private long lastSuccessfulRequest = 0L;

    /**
     * On each connect, a current call with this id cancels the transfer notification.
     */
    private long watchedCallId = 0L;

    /**
     * Created lazily by startReconnectLoop; onConnected removes its runnable and onDestroy removes
     * it as well.
     */
    private Handler reconnectHandler;

    private Runnable reconnectRunnable;

    /**
     * True while a reconnect chain is posted; keeps startReconnectLoop from starting a second
     * chain.
     */
    private boolean reconnectPending = false;

    /**
     * Chooses the retry delay in the reconnect loop; reset to 0 on each successful connect.
     */
    private int reconnectAttempts = 0;

    /**
     * Asks for this process's own importance and counts both foreground and visible as in the
     * foreground.
     */
    private boolean isAppInForeground() {
        ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(appProcessInfo);
        return appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                || appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    /**
     * Goes through callCached, so a successful list is served from the RPC cache on later calls.
     */
    private void fetchPresence(CallCallback<PresenceStatus[]> callback) {
        getRpcClient().callCached("com.norvivio.smartmex.userspace.settings.presence.get_list",
                PresenceStatus[].class, null, callback, null);
    }

    /**
     * Runs on the status executor thread. It logs, broadcasts, marks the state and notifies
     * listeners first, then subscribes to events and loads the contact cache for a uuid session.
     * Next it refreshes the user's contact or shows the default notification, stops the reconnect
     * loop and registers the status procedure. Last it checks current calls against the watched
     * call.
     */
    private void onConnected(WampClient.ConnectedState state, String uuid, Scheduler scheduler) {
        FileLogger.getInstance().log(this, sessionId, "onConnect", "----------------- connected -------------------");
        broadcastStatus("connected", "");

        // Crashlytics reports are tagged with the registered user id.
        FirebaseCrashlytics.getInstance().setUserId(String.valueOf(settings.refreshUserId()));

        lastError = null;
        this.state = ConnectionState.CONNECTED;

        for (StateListener listener : listeners) {
            listener.onStateChanged(ConnectionState.CONNECTED);
        }

        // An empty uuid means the session has no ticket auth, so event subscriptions and the
        // contact cache load are skipped.
        if (!TextUtils.isEmpty(uuid)) {
            eventSubscriber.subscribeAll(scheduler);
            new ContactCacheLoader(this).load();
        }

        if (settings.refreshUserId() != -1) {
            // Drops the repository copy of this user's contact and the stored outbound number
            // before the refresh below.
            ObjectsRepository.getInstance()
                    .remove("com.norvivio.smartmex.userspace.contacts.get_" + settings.refreshUserId());
            settings.remove("flutter.OUTBOUND_NUMBER");
            refreshContact(settings.refreshUserId());
        } else {
            // Without a user id there is no contact to show, so the plain notification keeps the
            // service in the foreground.
            startForegroundSafely(977, notifications.createDefaultNotification(this, TAG));
        }

        // reconnectHandler is never null here because onCreate already ran startReconnectLoop.
        reconnectHandler.removeCallbacks(reconnectRunnable);
        // Clearing the flag lets the next disconnect start a new reconnect chain.
        reconnectPending = false;
        reconnectAttempts = 0; // Reset the reconnect attempts counter upon successful connection

        if (settings.refreshUserId() != -1) {
            getRpcClient().subscribeStatus(settings.refreshUserId());
            // Asks for the calls in progress; if one of them is the watched call, the transfer
            // notification is cancelled.
            getRpcClient()
                    .callAsync("com.norvivio.smartmex.userspace.calls.current", CallResponse[].class,
                            null,
                            new CallCallback<CallResponse[]>() {
                                @Override
                                public void onResult(CallResponse[] calls, ErrorInfo error) {
                                    if (calls != null) {
                                        for (CallResponse callItem : calls) {
                                            if (callItem.getCallId() == watchedCallId) {
                                                app.events.NotificationHelper.cancelTransfer(WampService.this);
                                            }
                                        }
                                    }
                                }
                            });
        }
    }

    /**
     * Creates the Handler and runnable on first use, on the calling thread's looper; the runnable
     * then reposts itself until removeCallbacks. Attempts 0 to 60 wait 1 s, 61 to 600 wait 10 s
     * and later ones 30 s. Without a network it waits 1 s and does not count an attempt. Attempts
     * are counted even when connect(false) does nothing because a session is already connected or
     * connecting.
     */
    private void startReconnectLoop() {
        if (reconnectHandler == null) {
            reconnectHandler = new Handler();
            reconnectRunnable = new Runnable() {
                @Override
                public void run() {
                    int reconnectDelaySeconds;
                    if (ServiceUtils.isNetworkAvailable(WampService.this)) {
                        connect(false);
                        // Stagger reconnect delay based on reconnect attempts
                        if (reconnectAttempts <= 60) {
                            // 1 second delay for the first 60 reconnect attempts
                            reconnectDelaySeconds = 1;
                        } else if (reconnectAttempts <= 600) {
                            // 10 second delay for reconnect attempts up to 600
                            reconnectDelaySeconds = 10;
                        } else {
                            // 30 second delay for later reconnect attempts
                            reconnectDelaySeconds = 30;
                        }
                        reconnectAttempts++;
                    } else {
                        // If network is not available, check again after 1 second
                        reconnectDelaySeconds = 1;
                    }
                    // Reschedules this same runnable, so the loop only stops through
                    // removeCallbacks in onConnected or onDestroy.
                    reconnectHandler.postDelayed(this, reconnectDelaySeconds * 1000);
                }
            };
        }
        // Only the first call posts; while a chain is pending, further calls do nothing.
        if (!reconnectPending) {
            reconnectPending = true;
            reconnectHandler.post(reconnectRunnable);
        }
    }

    /**
     * Listeners are iterated directly here, unlike onDisconnected which iterates over a copy.
     */
    private void onConnecting() {
        FileLogger.getInstance().log(this, sessionId, "onConnecting", "----------------- connecting -------------------");
        broadcastStatus("connecting", "");

        this.state = ConnectionState.CONNECTING;
        lastError = null;
        for (StateListener listener : listeners) {
            listener.onStateChanged(ConnectionState.CONNECTING);
        }
    }

    /**
     * A null state comes from the error paths of connectWithUuid and leaves the reason empty.
     */
    private void onDisconnected(WampClient.DisconnectedState state) {
        String reason = "";

        if (state != null && state.disconnectReason() != null) {
            lastError = state.disconnectReason();
            reason = lastError.getMessage();
        }

        FileLogger.getInstance().log(this, sessionId, "onDisconnect", "----------------- disconnected ------------------- reason: " + reason);
        // A goodbye_and_out reason clears all stored settings.
        if ("wamp.error.goodbye_and_out".equals(reason)) {
            settings.clearAll();
        }
        broadcastStatus("disconnected", reason);

        List<StateListener> curListeners = new ArrayList<>(listeners);
        for (StateListener listener : curListeners) {
            listener.onStateChanged(ConnectionState.DISCONNECTED);
        }
        // Only connected or connecting are lowered to disconnected; any other state is left as it
        // is.
        if (this.state == ConnectionState.CONNECTED
                || this.state == ConnectionState.CONNECTING) {
            this.state = ConnectionState.DISCONNECTED;
        }

        app.events.NotificationHelper.cancelPickup(this);

        // Has no effect if a reconnect chain is already pending.
        startReconnectLoop();
    }

    /**
     * Receivers get a HashMap under KEY_CONNECTION_STATUS_DATA holding "status" and "reason",
     * where reason is empty when there is none.
     */
    private void broadcastStatus(String status, String reason) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("jawampa.connection.STATUS");

        HashMap<String, String> data = new HashMap<>();
        data.put("status", status);
        data.put("reason", reason);

        statusIntent.putExtra("KEY_CONNECTION_STATUS_DATA", data);

        localBroadcaster.sendBroadcast(statusIntent);
    }

    /**
     * Shows the detailed notification only when both the presence list and the contact are known;
     * otherwise it shows the default one under the same id, replacing what is shown.
     */
    private void updateNotification(ContactDetails response) {
        Notification notification = null;
        if (presenceList != null && response != null) {
            String presence =
                    PresenceUtils.getPresenceText(this, response.getPresenceStatus(), presenceList);
            int color = PresenceUtils.getPresenceColor(this, response.getPresenceStatus(),
                            presenceList);
            List<String> unreadMissedCalls = settings.getLostCallsUnreadIds();
            // A null unread list counts as zero unread missed calls.
            int unreadCount = (unreadMissedCalls != null) ? unreadMissedCalls.size() : 0;
            notification = notifications.buildCollapsedNotification(
                    response.getOutboundMsisdn(),
                    presence,
                    color,
                    unreadCount,
                    this, TAG);
        } else {
            notification = notifications.createDefaultNotification(this, TAG);
        }
        startForegroundSafely(977, notification);
    }

    /**
     * Below Android S it always starts the foreground. On S and later with the app in the
     * foreground it starts it, and on Android 14 starts it again with the data-sync type. In the
     * background without a battery-optimization exemption it opens that settings screen and then
     * starts the foreground without a type. With the exemption it uses the data-sync type on
     * Android 14, and no type otherwise.
     */
    private void startForegroundSafely(int id, Notification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Only this branch and the pre-S branch use id; the others pass 977, as every caller
            // in the shown code does.
            if (isAppInForeground()) {
                startForeground(id, notification);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(977, notification,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                    return;
                }
            } else {
                Intent intent = new Intent();
                String packageName = this.getPackageName();
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);

                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("package:" + packageName));
                    startActivity(intent);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        startForeground(977, notification,
                                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                        return;
                    }
                }
            }
            startForeground(977, notification);
        } else {
            startForeground(id, notification);
        }
    }

    /**
     * While disconnected it reposts the given notification as foreground and returns. While
     * connected it falls through to refreshContact, which rebuilds the notification from the
     * contact. In the background without a battery exemption it only opens the settings screen.
     */
    private void refreshForeground(int id, Notification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (isAppInForeground()) {
                if (!isConnected()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        startForeground(977, notification,
                                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                        return;
                    } else {
                        startForeground(977, notification);
                        return;
                    }
                }
            } else {
                Intent intent = new Intent();
                String packageName = this.getPackageName();
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);

                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("package:" + packageName));
                    startActivity(intent);
                    return;
                } else {
                    if (!isConnected()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            startForeground(977, notification,
                                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                            return;
                        } else {
                            startForeground(977, notification);
                            return;
                        }
                    }
                }
            }
        } else {
            if (!isConnected()) {
                startForeground(id, notification);
                return;
            }
        }
        refreshContact(settings.refreshUserId());
    }

    public class WampBinder extends Binder {
        public WampService getService() {
            return WampService.this;
        }
    }

    /**
     * Reads the volatile state; writers elsewhere do not take this lock.
     */
    public synchronized ConnectionState getState() {
        return state;
    }

    /**
     * One-line snapshot of connection, network, error and retry state, used as the status
     * procedure reply and as the reportErrors exception message.
     */
    public String describe() {
        return "WampService{" +
                "isConnected=" + isConnected() +
                ", isConnecting='" + isConnecting() + "'" +
                ", isNetworkAvailable='" + ServiceUtils.isNetworkAvailable(this) + "'" +
                ", disconnectReason='" + lastError + "'" +
                ", WampState='" + getState().name() + "'" +
                ", reconnectAttempts='" + reconnectAttempts + "'" +
                ", latestErrors='" + recentErrors + "'" +
                ", latestSuccessfulRequestTimestamp'" + lastSuccessfulRequest + "'" +
                '}';
    }

    public RpcClient getRpcClient() {
        return rpcClient;
    }

    /**
     * Only disposes the status subscription; in-flight RPC subscriptions in RpcClient are not
     * touched.
     */
    private void clearPending() {
        disposeConnection();
    }

    private void disposeConnection() {
        if (connectSubscription != null && !connectSubscription.isUnsubscribed()) {
            connectSubscription.unsubscribe();
        }
    }

    /**
     * The order matters: build a new client, which closes the old one, then drop the old status
     * subscription, subscribe to the new client's status on the executor, and only then open it.
     * Any exception tears the client down, runs onDisconnected, which starts the reconnect loop,
     * and schedules a 10-second retry.
     */
    private void connectWithUuid(final String uuid) {
        try {
            buildClient(uuid);

            Scheduler scheduler =
                    Schedulers.from(callbackExecutor);

            clearPending();
            connectSubscription = client.statusChanged()
                    .subscribeOn(scheduler)
                    .subscribe(new Action1<WampClient.State>() {
                        @Override
                        public void call(WampClient.State nextStatus) {
                            System.out.println("Session status changed to " + nextStatus);
                            if (nextStatus instanceof WampClient.ConnectedState) {
                                WampClient.ConnectedState sessionInfo = (WampClient.ConnectedState) nextStatus;
                                // sessionId is set before onConnected so its log lines carry the
                                // new id.
                                sessionId = sessionInfo.sessionId();
                                if (!TextUtils.isEmpty(uuid)) {
                                    // Announces a ticket-authenticated session to local receivers
                                    // with the uuid as an extra.
                                    Intent brdIntent = new Intent();
                                    brdIntent.setAction("lv.norvivio.smartmex.connect.auth");
                                    brdIntent.putExtra("uuid", uuid);
                                    LocalBroadcastManager.getInstance(WampService.this).sendBroadcast(brdIntent);
                                }
                                onConnected((WampClient.ConnectedState) nextStatus, uuid, scheduler);
                            } else if (nextStatus instanceof WampClient.DisconnectedState) {
                                sessionId = -1;
                                onDisconnected((WampClient.DisconnectedState) nextStatus);
                            } else if (nextStatus instanceof WampClient.ConnectingState) {
                                onConnecting();
                            }
                        }
                    }, new Action1<Throwable>() {
                        // A failed status stream is treated as a disconnect, and an invalid_ticket
                        // message also clears the stored settings.
                        @Override
                        public void call(Throwable throwable) {
                            disconnectClient();
                            onDisconnected(null);
                            FirebaseCrashlytics.getInstance().recordException(throwable);
                            if ("com.norvivio.smartmex.invalid_ticket".equals(throwable.getMessage())) {
                                settings.clearAll();
                            }
                            ErrorReporter.getInstance().report(throwable, null);
                        }
                    });
            // client is set by buildClient above, which throws instead of leaving it unset.
            if (client != null) {
                client.open();
            }
        } catch (Exception e) {
            disconnectClient();
            onDisconnected(null);
            FirebaseCrashlytics.getInstance().recordException(e);

            scheduleReconnect();
        }
    }

    public boolean isConnected() {
        return state == ConnectionState.CONNECTED;
    }

    public boolean isConnecting() {
        return state == ConnectionState.CONNECTING;
    }

    /**
     * Sends the collected errors as a custom key plus a non-fatal exception carrying describe(),
     * then starts a new list.
     */
    public void reportErrors() {
        FirebaseCrashlytics.getInstance()
                .setCustomKey("wamp_errors", Strings.joinIterable(recentErrors, ", "));
        FirebaseCrashlytics.getInstance().recordException(new Exception(describe()));
        recentErrors.clear();
    }

    /**
     * Reads the server URI from a system property with a built-in default. Uses the shared object
     * mapper, a fixed realm and, for a non-empty uuid, ticket auth with the uuid as both auth id
     * and ticket. The previous client is closed just before the new one is assigned.
     */
    public void buildClient(String uuid) throws Exception {
        NettyWampClientConnectorProvider connectorProvider = new NettyWampClientConnectorProvider();

        NettyWampConnectionConfig clientConfig = new NettyWampConnectionConfig.Builder().build();

        WampClientBuilder builder = new WampClientBuilder();
        builder.withUri(System.getProperty("smartmex.wamp.url", "wss://voip-office.example/ws"))
                .withObjectMapper(MainActivity.getObjectMapper())
                .withConnectionConfiguration(clientConfig)
                .withRealm("smartmex");
        if (!TextUtils.isEmpty(uuid)) {
            builder.withAuthId(uuid);
            builder.withAuthMethod(new Ticket(uuid));
        }
        builder.withConnectorProvider(connectorProvider);
        disconnectClient();
        client = builder.build();
    }

    /**
     * Does nothing unless connected. The flag is set first so startReconnectLoop will not post a
     * chain while the old client closes; onConnected clears it again.
     */
    public void connectWithUuidOrNothing(final String uuid) {
        if (state == ConnectionState.CONNECTED) {
            reconnectPending = true;
            disconnectClient();
            connectWithUuid(uuid);
        }
    }

    public void addListener(StateListener listener) {
        listeners.add(listener);
    }

    /**
     * Requests a contacts sync for each account of the app's account type.
     */
    public void requestContactsSync() {
        for (Account account : AccountManager.get(this).getAccountsByType(getString(R.string.app_account_type))) {
            ContentResolver.requestSync(account, ContactsContract.AUTHORITY, Bundle.EMPTY);
        }
    }

    public void removeListener(StateListener listener) {
        listeners.remove(listener);
    }

    public void setWatchedCallId(long callId) {
        watchedCallId = callId;
    }

    /**
     * A presenceIndex of -1 keeps the server's presence value.
     */
    public void refreshContact(final int contactId) {
        fetchContact(contactId, -1, null);
    }

    public void refreshContactWithIndex(final int contactId, final int presenceIndex) {
        fetchContact(contactId, presenceIndex, null);
    }

    /**
     * Only the registered user's id passes the guard. The call is cached under the contact id, for
     * example "…contacts.get_42", so later refreshes reuse the first result. The callback may
     * create the sync account, applies the presence and outbound overrides, and updates the
     * notification, fetching the presence list first if it is missing.
     */
    public void fetchContact(final int contactId, final int presenceIndex, final String outbound) {
        if (!settings.isRegisteredWithUserId(contactId)) {
            return;
        }

        getRpcClient().callCached("com.norvivio.smartmex.userspace.contacts.get",
                ContactDetails.class, new Object[]{contactId},
                new CallCallback<ContactDetails>() {
                    @Override
                    public void onResult(ContactDetails response, ErrorInfo error) {
                        if (response != null) {
                            if (response.getMsisdn() != null) {
                                try {
                                    // check if the account already exists
                                    AccountManager accountManager = AccountManager.get(WampService.this);
                                    Account[] accounts = accountManager.getAccountsByType(getResources().getString(R.string.app_account_type));

                                    // create new account with MSISDN as a name
                                    if (accounts.length == 0) {
                                        final Account account =
                                                new Account(response.getMsisdn(), getResources().getString(R.string.app_account_type));

                                        boolean outcome = accountManager.addAccountExplicitly(account, null, null);
                                        if (outcome) {
                                            // enable synchronization
                                            ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
                                            ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
                                            ContentResolver.requestSync(account, ContactsContract.AUTHORITY, Bundle.EMPTY);

                                            // store the UUID as the "smartmex" auth token
                                            accountManager.setAuthToken(account, "smartmex", settings.refreshUuid());
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            // Any value above -1 replaces the presence status in the response.
                            if (presenceIndex > -1) {
                                response.setPresenceStatus(presenceIndex);
                            }
                            if (outbound != null) {
                                response.setOutboundMsisdn(outbound);
                            }
                        }
                        // response can be null here, for example after an error;
                        // updateNotification then falls back to the default notification.
                        if (presenceList != null) {
                            updateNotification(response);
                        } else {
                            fetchPresence(new CallCallback<PresenceStatus[]>() {
                                @Override
                                public void onResult(PresenceStatus[] presenceArray, ErrorInfo error) {
                                    if (presenceArray != null) {
                                        presenceList = new ArrayList<>(Arrays.asList(presenceArray));
                                        updateNotification(response);
                                    } else {
                                        // If the presence list cannot be loaded, the service stays
                                        // in the foreground with the default notification.
                                        startForegroundSafely(977, notifications.createDefaultNotification(WampService.this,
                                                TAG));
                                    }
                                }
                            });
                        }
                    }
                }, String.valueOf(contactId));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Singletons and helpers are created before startReconnectLoop, whose posted runnable runs
     * after onCreate returns and reaches disconnectClient and eventSubscriber through connect.
     * Then the service enters the foreground and the 30-minute refresh starts.
     */
    @Override
    public void onCreate() {
        ErrorReporter.init(this);
        ObjectsRepository.init(this);
        notifications = new NotificationHelper(this);
        settings = AppPreferences.getInstance(this);
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        errorRecorder = new ErrorRecorder();

        rpcClient = new WampService.RpcClient<>();
        eventDispatcher = new EventsMapper(WampService.this, this);

        eventSubscriber = new WampEventSubscriber(this);

        IntentFilter userFilter = new IntentFilter("lv.norvivio.smartmex.user");
        LocalBroadcastManager.getInstance(this).registerReceiver(userReceiver, userFilter);
        IntentFilter updateOutboundFilter = new IntentFilter("lv.norvivio.smartmex.outbound.update");
        LocalBroadcastManager.getInstance(this).registerReceiver(outboundReceiver, updateOutboundFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, new IntentFilter("SYNC_CONTACTS_WITH_PERMISSION"));
        startReconnectLoop();

        startForegroundSafely(977, notifications.createDefaultNotification(this, TAG));
        handler.postDelayed(refreshRunnable, refreshInterval);
    }

    /**
     * disconnectClient blocks until the client has closed, before the executor is shut down and
     * the pending reconnect and refresh runnables are removed.
     */
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(userReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(outboundReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
        disconnectClient();
        callbackExecutor.shutdown();

        // Remove the callback for the reconnect runnable
        if (reconnectRunnable != null && reconnectHandler != null) {
            reconnectHandler.removeCallbacks(reconnectRunnable);
        }
        handler.removeCallbacks(refreshRunnable);

        if (reconnectSubscription != null) {
            reconnectSubscription.unsubscribe();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Acts only while the app is in the foreground; START_STICKY asks the system to recreate the
     * service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (isAppInForeground()) {
            if (settings.isRegistered()) {
                refreshForeground(977, notifications.createDefaultNotification(this, TAG));
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(977, notifications.createDefaultNotification(this, TAG),
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                } else {
                    startForeground(977, notifications.createDefaultNotification(this, TAG));
                }
            }
        }

        return START_STICKY;
    }

    /**
     * Created when the service object is constructed, so it posts to that thread's looper.
     */
    private final Handler handler = new Handler();
    private final int refreshInterval = 1800000; // 30 minutes in milliseconds
    /**
     * Every 30 minutes it refetches the registered user's contact while connected, then reposts
     * itself whatever the outcome.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (settings.isRegistered() && isConnected()) {
                refreshContact(settings.refreshUserId());
            }
            handler.postDelayed(this, refreshInterval);
        }
    };

    /**
     * force skips the connected and connecting checks, as used after a timeout or a missing
     * client. A null settings means onCreate has not run yet, so nothing happens.
     */
    public void connect(boolean force) {
        if (force || (!isConnected() // prevent excessive client creation when already connected
                && !isConnecting()) // prevent excessive client creation when already connecting
        ) {
            Log.d(TAG, "wamp connect mInternalSettings: " + settings);
            if (settings != null) {
                Log.d(TAG, "wamp connect mInternalSettings.getUUID() is set: " + !TextUtils.isEmpty(settings.refreshUuid()));
                connectWithUuid(settings.refreshUuid());
            }
        }
    }

    /**
     * Cancels any earlier schedule, then, if the network is up and no session is active or
     * starting, calls connect(false) once after 10 seconds; errors of that one-shot are dropped.
     */
    public void scheduleReconnect() {
        if (reconnectSubscription != null) {
            reconnectSubscription.unsubscribe();
        }
        if (ServiceUtils.isNetworkAvailable(this) && !isConnected() && !isConnecting()) {
            reconnectSubscription =
                    Observable.just("")
                            .delay(10, TimeUnit.SECONDS)
                            .subscribeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<String>() {
                                @Override
                                public void call(String s) {
                                    connect(false);
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    // errors are ignored
                                }
                            });
        }
    }

    /**
     * Unsubscribes all events, closes the client and waits for the last close state on the calling
     * thread, clears it, then disposes the status subscription.
     */
    public void disconnectClient() {
        eventSubscriber.unsubscribeAll();

        if (client != null) {
            client.close().toBlocking().last();
            client = null;
        }
        clearPending();
    }

}
