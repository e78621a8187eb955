// Stand-in for the smartmex call server (not available here): a jawampa router with the realm "smartmex" on
// 127.0.0.1 and a backend client that keeps the server's state and answers the procedures the app calls.
package smartmex.server;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rx.Observable;

import ws.wamp.jawampa.ApplicationError;
import ws.wamp.jawampa.Request;
import ws.wamp.jawampa.WampClient;
import ws.wamp.jawampa.WampClientBuilder;
import ws.wamp.jawampa.WampRouter;
import ws.wamp.jawampa.WampRouterBuilder;
import ws.wamp.jawampa.transport.netty.NettyWampClientConnectorProvider;
import ws.wamp.jawampa.transport.netty.SimpleWampWebsocketListener;

public class SmartmexServer {

    public static final String PREFIX = "com.norvivio.smartmex.";
    public static final String NOT_FOUND = PREFIX + "error.not_found";

    private final ObjectMapper json = new ObjectMapper();
    private final String url;

    // the server's state, in the JSON shapes the app reads
    private final Map<Integer, Map<String, Object>> users = new LinkedHashMap<>();
    private final List<Map<String, Object>> companyContacts = new ArrayList<>();
    private final List<Map<String, Object>> presenceList = new ArrayList<>();
    private final Map<Long, Map<String, Object>> calls = new LinkedHashMap<>();
    private final Map<Integer, Map<String, Object>> availableFunctions = new LinkedHashMap<>();
    private final Map<Integer, Map<String, Object>> appPreferences = new LinkedHashMap<>();
    private final List<Long> recordedCalls = new ArrayList<>();
    private final List<Long> pickedUpCalls = new ArrayList<>();
    private final List<Map<String, Object>> lostCalls = new ArrayList<>();
    // the procedures answer for the user the app signed in as (the router does not tell who calls)
    private int appUserId = -1;

    private WampRouter router;
    private SimpleWampWebsocketListener listener;
    private WampClient backend;

    public SmartmexServer() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            url = "ws://127.0.0.1:" + socket.getLocalPort() + "/ws";
        }
        String[][] statuses = {{"Available", "1"}, {"DND", "2"}, {"Out of office", "3"}, {"On call", "2"},
                {"Not available", "3"}, {"Ringing", "2"}, {"In a meeting", "3"}};
        for (int i = 0; i < statuses.length; i++) {
            presenceList.add(map("presenceStatusID", i + 1, "name", statuses[i][0],
                    "statusType", Integer.parseInt(statuses[i][1])));
        }
    }

    public String getUrl() {
        return url;
    }

    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    // ---- state ----

    public synchronized void addUser(int id, String msisdn, String outbound, int presence, boolean signedIn) {
        users.put(id, map("contactID", id, "firstname", "User", "lastname", String.valueOf(id), "msisdn", msisdn,
                "outboundMSISDN", outbound, "presenceStatus", presence));
        availableFunctions.put(id, map("enableATX", false, "enableBTX", false, "enableADHOCREC", false));
        appPreferences.put(id, map("ringtone", 1, "pickupOnlyOnCompanyCall", false, "api_auto_dial", false));
        if (signedIn) {
            appUserId = id;
        }
    }

    public synchronized Map<String, Object> user(int id) {
        return users.get(id);
    }

    public synchronized void setAvailableFunctions(int userId, boolean atx, boolean btx, boolean record) {
        availableFunctions.put(userId, map("enableATX", atx, "enableBTX", btx, "enableADHOCREC", record));
    }

    public synchronized void setAppPreference(int userId, String key, Object value) {
        appPreferences.get(userId).put(key, value);
    }

    public synchronized void addCompanyContact(int id, String firstname, String lastname, String birthday,
                                               String phone, String email) {
        List<Object> channels = new ArrayList<>();
        if (phone != null) {
            channels.add(map("type", "phone", "data", Arrays.asList(map("context", "work", "descriptor", phone))));
        }
        if (email != null) {
            channels.add(map("type", "email", "data", Arrays.asList(map("context", "work", "descriptor", email))));
        }
        companyContacts.add(map("id", id, "firstname", firstname, "lastname", lastname, "birthday", birthday,
                "contactChannels", channels));
    }

    /** A current call, in the shape of the call events and of calls.current. */
    public synchronized Map<String, Object> putCall(long callId, String caller, String destination, int state,
                                                    int user1, String targetType, String targetName) {
        Map<String, Object> call = map("callID", callId, "caller", caller, "destination", destination,
                "state", state, "smartmexUser1", user1, "smartmexUser2", 0, "started", System.currentTimeMillis(),
                "lastStateChange", System.currentTimeMillis(), "targetType", targetType, "targetName", targetName);
        calls.put(callId, call);
        return call;
    }

    public synchronized void removeCall(long callId) {
        calls.remove(callId);
    }

    public synchronized void addLostCall(String callerId, String destination) {
        lostCalls.add(map("callerid", callerId, "destination", destination));
    }

    public synchronized List<Long> getRecordedCalls() {
        return new ArrayList<>(recordedCalls);
    }

    public synchronized List<Long> getPickedUpCalls() {
        return new ArrayList<>(pickedUpCalls);
    }

    // ---- procedures ----

    private synchronized Object answer(String procedure, Request request) throws ApplicationError {
        switch (procedure) {
            case "userspace.calls.current":
                return new ArrayList<>(calls.values());
            case "userspace.contacts.get":
                return found(users.get(request.arguments().get(0).asInt()), request);
            case "userspace.contacts.get_list":
                return companyContacts;
            case "userspace.lost_calls.get":
                return new ArrayList<>(lostCalls);
            case "userspace.presence.set": {
                int presence = request.arguments().get(0).asInt();
                found(users.get(appUserId), request).put("presenceStatus", presence);
                return presence;
            }
            case "userspace.settings.presence.get_list":
                return presenceList;
            case "userspace.settings.get_available_functions":
                return found(availableFunctions.get(appUserId), request);
            case "userspace.settings.app_preferences.get":
                return found(appPreferences.get(appUserId), request);
            case "userspace.calls.pickup": {
                long callId = request.arguments().get(0).asLong();
                found(calls.get(callId), request);
                pickedUpCalls.add(callId);
                return callId;
            }
            case "userspace.calls.record": {
                long callId = request.arguments().get(0).asLong();
                found(calls.get(callId), request);
                if (!Boolean.TRUE.equals(availableFunctions.get(appUserId).get("enableADHOCREC"))) {
                    throw new ApplicationError(PREFIX + "error.not_allowed", request.arguments());
                }
                recordedCalls.add(callId);
                return callId;
            }
            default:
                throw new ApplicationError(ApplicationError.NO_SUCH_PROCEDURE);
        }
    }

    private static <T> T found(T value, Request request) throws ApplicationError {
        if (value == null) {
            throw new ApplicationError(NOT_FOUND, request.arguments());
        }
        return value;
    }

    private void register(final String procedure) {
        backend.registerProcedure(PREFIX + procedure).subscribe(request -> {
            try {
                request.reply(answer(procedure, request));
            } catch (ApplicationError error) {
                try {
                    request.replyError(error);
                } catch (ApplicationError ignored) {
                    // the request was answered already
                }
            }
        });
    }

    // ---- lifecycle ----

    /** Starts the router on this server's port and the backend on it; returns once the procedures are registered. */
    public void start() throws Exception {
        router = new WampRouterBuilder().addRealm("smartmex").build();
        listener = new SimpleWampWebsocketListener(router, URI.create(url), null);
        listener.start();
        backend = new WampClientBuilder()
                .withUri(url)
                .withRealm("smartmex")
                .withConnectorProvider(new NettyWampClientConnectorProvider())
                .build();
        backend.open();
        backend.statusChanged()
                .filter(state -> state instanceof WampClient.ConnectedState)
                .toBlocking().first();
        List<String> procedures = Arrays.asList("userspace.calls.current", "userspace.contacts.get",
                "userspace.contacts.get_list", "userspace.settings.presence.get_list",
                "userspace.settings.get_available_functions", "userspace.settings.app_preferences.get",
                "userspace.calls.pickup", "userspace.calls.record", "userspace.lost_calls.get",
                "userspace.presence.set");
        for (String procedure : procedures) {
            register(procedure);
        }
        // a registration is in place once the router routes a call to it
        Observable.defer(() -> backend.call(PREFIX + "userspace.settings.presence.get_list"))
                .retryWhen(errors -> errors.delay(20, TimeUnit.MILLISECONDS).take(100))
                .toBlocking().first();
    }

    /** The router goes away: every client is disconnected. */
    public void stop() {
        router.close().toBlocking().lastOrDefault(null);
        listener.stop();
        backend.close().toBlocking().lastOrDefault(null);
    }

    /** Publishes an event with a JSON object as its first argument. */
    public void publish(String topic, Object payload) {
        backend.publish(topic, json.valueToTree(payload)).toBlocking().first();
    }

    /** Calls the procedure that the app registers for its user and returns its answer. */
    public String callAppStatus(int userId) {
        return backend.call("com.norvivio.smartmex.app." + userId + ".status", String.class)
                .timeout(10, TimeUnit.SECONDS).toBlocking().first();
    }
}
