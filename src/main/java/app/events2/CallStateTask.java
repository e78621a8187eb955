package app.events2;

import app.events.EventType;

import lv.norvivio.smartmex.model.CallResponse;
import lv.norvivio.smartmex.model.FeatureFlags;
import lv.norvivio.smartmex.services.WampService;

import x8.e_2;

class CallStateTask implements e_2<t8.a_2<Boolean>> {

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
    public t8.a_2<Boolean> call() {
        if (type == EventType.CALL_NEW || type == EventType.CALL_UPDATED) {
            if (call.getState() == 3 && call.getSmartmexUser1() == userId) {
                handler.broadcastCallUpdate();
                handler.service.refreshContactWithIndex(userId, 4);
                rpcClient.callAsync("com.norvivio.smartmex.userspace.settings.get_available_functions", FeatureFlags.class, null, new CallFunctionsListener(this));
                return t8.a_2.o(true);
            }
        } else if (type == EventType.CALL_COMPLETED) {
            handler.broadcastCallUpdate();
            handler.service.refreshContactWithIndex(userId, 1);
        }

        handler.handleCall(call, userId);
        return t8.a_2.o(true);
    }
}
