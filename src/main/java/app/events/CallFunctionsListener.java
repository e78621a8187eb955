/*
 * Receives the feature flags requested by CallStateTask: it stores the result in the handler's
 * functions field, then runs handleCall for the task's call and user.
 */
package app.events;

import app.errors.ErrorInfo;
import app.rpc.CallCallback;

import lv.norvivio.smartmex.model.FeatureFlags;

class CallFunctionsListener implements CallCallback<FeatureFlags> {

    final CallStateTask owner;

    CallFunctionsListener(CallStateTask owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(FeatureFlags result, ErrorInfo error) {
        owner.handler.functions = result;
        owner.handler.handleCall(owner.call, owner.userId);
    }
}
