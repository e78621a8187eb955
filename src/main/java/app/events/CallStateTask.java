/*
 * Holds the deferred work for one call event and runs it on each subscription. A new or updated
 * call in state 3 whose first user is this user gets an update broadcast, a contact refresh with
 * index 4, and handleCall delayed until the feature flags arrive. A completed call is broadcast
 * and refreshed with index 1 before handleCall. Every other case goes straight to handleCall, and
 * every path emits true.
 */
package app.events;

import lv.norvivio.smartmex.model.CallResponse;
import lv.norvivio.smartmex.model.FeatureFlags;
import lv.norvivio.smartmex.services.WampService;

import rx.Observable;
import rx.functions.Func0;

class CallStateTask implements Func0<Observable<Boolean>> {

    final CallEventHandler handler;
    final EventType type;
    final CallResponse call;
    final int userId;
    final WampService.RpcClient rpcClient;

    CallStateTask(CallEventHandler handler, EventType type, CallResponse call, int userId, WampService.RpcClient rpcClient) {
        this.handler = handler;
        this.type = type;
        this.call = call;
        this.userId = userId;
        this.rpcClient = rpcClient;
    }

    @Override
    public Observable<Boolean> call() {
        if (type == EventType.CALL_NEW || type == EventType.CALL_UPDATED) {
            if (call.getState() == 3 && call.getSmartmexUser1() == userId) {
                handler.broadcastCallUpdate();
                handler.service.refreshContactWithIndex(userId, 4);
                // Emits true before the flags arrive, so handleCall runs later from
                // CallFunctionsListener and not within this subscription.
                rpcClient.callAsync("com.norvivio.smartmex.userspace.settings.get_available_functions", FeatureFlags.class, null, new CallFunctionsListener(this));
                return Observable.just(true);
            }
        } else if (type == EventType.CALL_COMPLETED) {
            handler.broadcastCallUpdate();
            handler.service.refreshContactWithIndex(userId, 1);
        }

        handler.handleCall(call, userId);
        return Observable.just(true);
    }
}
