/*
 * A single-method callback that receives a result of type T together with an ErrorInfo.
 */
package app.rpc;

import app.errors.ErrorInfo;

public interface CallCallback<T> {
    void onResult(T result, ErrorInfo error);
}
