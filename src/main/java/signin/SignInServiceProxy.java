/*
 * Binder proxy for the sign-in service, using the interface name passed to BaseProxy.
 * requestSignIn writes a ResolutionResponse and the callbacks binder into a data parcel and sends
 * it as transaction 12.
 */
package signin;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import binder.BaseProxy;
import binder.ParcelUtils;

public final class SignInServiceProxy extends BaseProxy  {
    
    SignInServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.signin.internal.ISignInService");
    }
    
    public final void requestSignIn(ResolutionResponse resolutionResponse, SignInCallbacks callbacks) throws RemoteException {
        Parcel parcel = obtainData();
        // The order must match what the service reads: the response first, then the callbacks
        // binder.
        ParcelUtils.writeParcelable(parcel, resolutionResponse);
        ParcelUtils.writeStrongBinder(parcel, callbacks);
        transactAndReadException(12, parcel);
    }
}
