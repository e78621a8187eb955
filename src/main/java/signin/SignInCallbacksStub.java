/*
 * Decodes incoming binder calls by transaction code and forwards only the sign-in result to
 * onAuthResult, which subclasses implement. Other known codes have their arguments read and then
 * discarded, and unknown codes are refused.
 */
package signin;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import binder.BinderStub;
import binder.ParcelUtils;
import com.google.android.gms.common.ConnectionResult;

public abstract class SignInCallbacksStub extends BinderStub implements SignInCallbacks {
    
    public SignInCallbacksStub() {
        // Interface name string passed to BinderStub; it must equal the name the calling side
        // uses.
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }
    
    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        switch (code) {
            case 3:
                ConnectionResult error = ParcelUtils.readParcelable(data, ConnectionResult.CREATOR);
                SignInResponse signInResponse = ParcelUtils.readParcelable(data, SignInResponse.CREATOR);
                // Each known code reads its arguments in the caller's order and then calls
                // enforceNoDataAvail before replying.
                ParcelUtils.enforceNoDataAvail(data);
                break;
            case 4:
            // Codes 4 and 6 share one layout: a single Status.
            case 6:
                Status status = ParcelUtils.readParcelable(data, Status.CREATOR);
                ParcelUtils.enforceNoDataAvail(data);
                break;
            case 7:
                status = ParcelUtils.readParcelable(data, Status.CREATOR);
                GoogleSignInAccount account = ParcelUtils.readParcelable(data, GoogleSignInAccount.CREATOR);
                ParcelUtils.enforceNoDataAvail(data);
                break;
            case 8:
                SignInResultData signInResultData = ParcelUtils.readParcelable(data, SignInResultData.CREATOR);
                ParcelUtils.enforceNoDataAvail(data);
                // Only this code reaches the subclass. It replies and returns here instead of
                // falling through to the shared reply below.
                onAuthResult(signInResultData);
                reply.writeNoException();
                return true;
            case 9:
                ConsentResponse consentResponse = ParcelUtils.readParcelable(data, ConsentResponse.CREATOR);
                ParcelUtils.enforceNoDataAvail(data);
                break;
            // Returning false tells the binder layer the code was not handled.
            default:
                return false;
        }
        
        reply.writeNoException();
        return true;
    }
    
}
