/*
 * Connects Flutter to a WampService. A "jawampa" method channel handles RPC calls, state and
 * session queries, reconnects and user-status setup. Three event channels stream in-process
 * broadcasts to Dart: connection status, events and call-updated signals. The service is injected
 * through setWampService and may arrive after the engine attaches. getWampState and getSessionId
 * poll every 100 ms until it is set, while the other handlers use it directly and need it set
 * first. Each event channel's onListen builds a receiver bound to that listener's sink and
 * registers it on LocalBroadcastManager for a fixed action, and onCancel unregisters that receiver
 * and clears its field.
 */
package plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;

import lv.norvivio.smartmex.services.WampService;

import app.core.ErrorRecorder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.rpc.CallCallback;

import app.errors.ErrorInfo;

public class WampPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    private Context context;

    /**
     * Null until setWampService is called.
     */
    private WampService wampService;

    /**
     * Each receiver field is non-null only while a Dart listener is active on the matching event
     * channel.
     */
    private BroadcastReceiver eventsReceiver;
    private BroadcastReceiver callUpdatedReceiver;
    private BroadcastReceiver connectionStatusReceiver;

    private LocalBroadcastManager broadcastManager;

    private MethodChannel channel;

    /**
     * Created in onAttachedToEngine and used only to record the uri and error details of failed
     * RPC calls.
     */
    private ErrorRecorder errorLogger;

    public void setWampService(WampService wampService) {
        this.wampService = wampService;
    }

    /**
     * Forwards the serializable map stored under KEY_EVENTS_DATA to the Dart sink. Intents without
     * extras are dropped. The map goes through Flutter's standard codec, so its keys and values
     * must be types that codec supports.
     */
    private BroadcastReceiver createEventsReceiver(final EventChannel.EventSink events) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                if (null != extras) {
                    HashMap<Object, Object> data = (HashMap<Object, Object>) extras.getSerializable("KEY_EVENTS_DATA");
                    events.success(data);
                }
            }
        };
    }

    /**
     * Sends null as a bare signal, so Dart learns only that a call-updated broadcast happened and
     * gets no payload.
     */
    private BroadcastReceiver createCallUpdatedReceiver(final EventChannel.EventSink events) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.success(null);
            }
        };
    }

    /**
     * Works like the events receiver, but reads the map stored under KEY_CONNECTION_STATUS_DATA.
     */
    private BroadcastReceiver createConnectionStatusReceiver(final EventChannel.EventSink events) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                if (null != extras) {
                    HashMap<Object, Object> data = (HashMap<Object, Object>) extras.getSerializable("KEY_CONNECTION_STATUS_DATA");
                    events.success(data);
                }
            }
        };
    }

    // until the service is set, retry every 100 ms
    private void replySessionId(final MethodChannel.Result result) {
        // The Handler is bound to the calling thread's looper, which for channel calls is the
        // platform thread, and it reschedules this same method. The one Result is kept across
        // retries and answered once, when the service exists. String.valueOf turns a session id of
        // 12345 into "12345".
        final Handler handler = new Handler();
        if (null == wampService) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    replySessionId(result);
                }
            }, 100);
        } else {
            String sessionId = String.valueOf(wampService.getSessionId());
            result.success(sessionId);
        }
    }

    /**
     * Uses the same 100 ms retry loop as replySessionId and replies with the enum constant's name
     * from getState.
     */
    private void replyWampState(final MethodChannel.Result result) {
        final Handler handler = new Handler();
        if (null == wampService) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    replyWampState(result);
                }
            }, 100);
        } else {
            String state = wampService.getState().name();
            result.success(state);
        }
    }

    /**
     * isConnected is read right after connectWithUuidOrNothing returns, so the reply shows the
     * state at that moment and not a later outcome.
     */
    private void reconnect(MethodCall call, MethodChannel.Result result) {
        String uuid = call.argument("uuid");
        wampService.connectWithUuidOrNothing(uuid);
        Boolean isReconnected = wampService.isConnected();
        result.success(isReconnected);
    }

    /**
     * When userId is present, it subscribes to status updates for that user through the RPC client
     * and replies true. Without userId it subscribes to nothing and replies false. The suppression
     * silences nullability warnings on the second argument read.
     */
    @SuppressWarnings("ConstantConditions")
    private void registerProcedure(MethodCall call, MethodChannel.Result result) {
        boolean isProcedureRegistered = false;
        if (call.argument("userId") != null) {
            Integer userId = call.argument("userId");
            wampService.getRpcClient().subscribeStatus(userId);
            isProcedureRegistered = true;
        }
        result.success(isProcedureRegistered);
    }

    /**
     * The args list becomes an Object[], or null when absent. The reply is sent from the async
     * callback when the call finishes, not before this method returns. On failure the uri and
     * details are recorded first, then sent to Dart as an error with code "error", which Dart sees
     * as a PlatformException.
     */
    private void callRemoteProcedure(MethodCall call, final MethodChannel.Result result) {
        final String uri = call.argument("uri");
        ArrayList<?> list = call.argument("args");
        final Object[] args = list == null ? null : list.toArray();

        CallCallback<Object> callBack = new CallCallback<Object>() {
            @Override
            public void onResult(Object outcome, ErrorInfo err) {

                if (null != err) {
                    errorLogger.record(uri, err.getDetails());
                    result.error("error", err.getMessage(), err.getDetails());
                } else {
                    result.success(outcome);
                }
            }
        };
        wampService.getRpcClient().callAsync(uri, Object.class, args, callBack);
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        // These channel names must match the names the Dart side uses.
        channel = new MethodChannel(binding.getFlutterEngine().getDartExecutor(), "jawampa");
        EventChannel connectionsChannel = new EventChannel(binding.getFlutterEngine().getDartExecutor(), "jawampa/connections");
        EventChannel eventsChannel = new EventChannel(binding.getFlutterEngine().getDartExecutor(), "jawampa/events");
        EventChannel eventsUpdateChannel = new EventChannel(binding.getFlutterEngine().getDartExecutor(), "jawampa/events_update");
        context = binding.getApplicationContext();
        broadcastManager = LocalBroadcastManager.getInstance(context);
        channel.setMethodCallHandler(this);
        errorLogger = new ErrorRecorder();
        // Connection status stream: onListen registers a receiver for action
        // "jawampa.connection.STATUS". The null check in onCancel makes a repeated cancel do
        // nothing.
        connectionsChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, final EventChannel.EventSink events) {
                connectionStatusReceiver = createConnectionStatusReceiver(events);
                broadcastManager.registerReceiver(connectionStatusReceiver, new IntentFilter("jawampa.connection.STATUS"));
            }

            @Override
            public void onCancel(Object arguments) {
                if (null != connectionStatusReceiver) {
                    broadcastManager.unregisterReceiver(connectionStatusReceiver);
                    connectionStatusReceiver = null;
                }
            }
        });
        // Events stream: it forwards "jawampa.events" broadcasts and follows the same register and
        // unregister pattern.
        eventsChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, final EventChannel.EventSink events) {
                eventsReceiver = createEventsReceiver(events);
                broadcastManager.registerReceiver(eventsReceiver, new IntentFilter("jawampa.events"));
            }

            @Override
            public void onCancel(Object arguments) {
                if (null != eventsReceiver) {
                    broadcastManager.unregisterReceiver(eventsReceiver);
                    eventsReceiver = null;
                }
            }
        });
        // Call-updated stream: it forwards signals for the call-updated action.
        eventsUpdateChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, final EventChannel.EventSink events) {
                callUpdatedReceiver = createCallUpdatedReceiver(events);
                broadcastManager.registerReceiver(callUpdatedReceiver, new IntentFilter("lv.norvivio.smartmex.call.updated"));
            }

            @Override
            public void onCancel(Object arguments) {
                if (null != callUpdatedReceiver) {
                    broadcastManager.unregisterReceiver(callUpdatedReceiver);
                    callUpdatedReceiver = null;
                }
            }
        });
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // An unknown method name falls to notImplemented.
        switch (call.method) {
            case "logCurrentState":
                logCurrentState(result);
                break;
            case "reconnect":
                reconnect(call, result);
                break;
            case "getWampState":
                replyWampState(result);
                break;
            case "getSessionId":
                replySessionId(result);
                break;
            case "registerProcedure":
                registerProcedure(call, result);
                break;
            case "call":
                callRemoteProcedure(call, result);
                break;
            case "startForegroundWithUserStatus":
                startForeground(call, result);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Asks the service to report its errors and replies true without waiting for any result.
     */
    void logCurrentState(MethodChannel.Result result) {
        this.wampService.reportErrors();
        result.success(true);
    }

    /**
     * With both userId and presenceStatus, it calls fetchContact with them and outboundMSISDN.
     * With userId alone it calls refreshContact. Without userId it sends nothing to the service
     * and replies false. outboundMSISDN is read in every case but used only on the first path.
     */
    void startForeground(MethodCall call, MethodChannel.Result result) {
        String outboundMSISDN = call.argument("outboundMSISDN");
        boolean isUserDataSubmitted = false;
        if (call.argument("userId") != null) {
            Integer userId = call.argument("userId");
            if (call.argument("presenceStatus") != null) {
                Integer presenceStatus = call.argument("presenceStatus");
                this.wampService.fetchContact(userId, presenceStatus, outboundMSISDN);
            } else {
                this.wampService.refreshContact(userId);
            }
            isUserDataSubmitted = true;
        }
        result.success(isUserDataSubmitted);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Stops incoming method calls, then unregisters the three stream receivers from the
        // broadcast manager.
        channel.setMethodCallHandler(null);
        broadcastManager.unregisterReceiver(connectionStatusReceiver);
        broadcastManager.unregisterReceiver(eventsReceiver);
        broadcastManager.unregisterReceiver(callUpdatedReceiver);
    }

}
