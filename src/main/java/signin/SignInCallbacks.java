/*
 * Binder callback interface through which a sign-in result arrives as onAuthResult.
 */
package signin;

import android.os.IInterface;

public interface SignInCallbacks extends IInterface {
    
    void onAuthResult(SignInResultData response);
}
