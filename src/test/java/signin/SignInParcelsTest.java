/*
 * Checks that the sign-in parcelables come back byte for byte after a write and read through their
 * creators, and that each reports the expected status. It also checks that the service proxy
 * carries a sign-in request across a Binder. The copy helper writes, reads back and rewrites each
 * value, and fails when the two byte arrays differ. The versioned helper builds the nested safe
 * parcelables from a header holding one int field. The second test plays the service with its own
 * Binder, which checks the request's layout and answers through the callbacks binder it reads from
 * the request.
 */
package signin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import binder.ParcelUtils;
import internal.AccountData;
import internal.ResolutionData;

/**
 * Robolectric supplies working Parcel and Binder classes on the JVM, and both tests need them.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInParcelsTest {

    @Test
    public void parcelsSurviveTheirCreatorsAndReportTheirStatus() {
        ConsentResponse consent = copy(new ConsentResponse(Arrays.asList("email", "profile"), "token"),
                ConsentResponse.CREATOR);
        assertTrue(consent.getStatus().isSuccess());
        assertFalse(copy(new ConsentResponse(null, null), ConsentResponse.CREATOR).getStatus().isSuccess());

        assertTrue(copy(new SignInResponse(), SignInResponse.CREATOR).getStatus().isSuccess());
        assertFalse(copy(new SignInResponse(2, 4, new Intent("sign-in")), SignInResponse.CREATOR)
                .getStatus().isSuccess());

        // Only the round trip and the byte equality inside copy are checked for this parcelable.
        copy(new ResolutionResponse(1, versioned(ResolutionData.CREATOR)), ResolutionResponse.CREATOR);
        SignInResultData result = copy(new SignInResultData(1, new ConnectionResult(8),
                versioned(AccountData.CREATOR)), SignInResultData.CREATOR);
        // Error code 8 must survive the nested write and read of the ConnectionResult.
        assertEquals(8, result.getConnectionResult().getErrorCode());
        assertNotNull(result.getAccountData());
    }

    @Test
    public void requestSignInReachesTheServiceWhoseResultReachesTheCallbacks() throws Exception {
        // A one-element array lets the anonymous callback store the result, since captured locals
        // must be effectively final.
        SignInResultData[] received = new SignInResultData[1];
        SignInCallbacks callbacks = new SignInCallbacksAdapter() {
            @Override
            public void onAuthResult(SignInResultData response) {
                received[0] = response;
            }
        };
        // the test's own sign-in service: it takes the request and answers through the callbacks
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // The proxy must write this token first, because enforceInterface throws when it
                // differs.
                data.enforceInterface("com.google.android.gms.signin.internal.ISignInService");
                assertEquals(12, code);
                // The reads follow the order the proxy must write in: the request parcelable, then
                // the callbacks binder.
                assertNotNull(ParcelUtils.readParcelable(data, ResolutionResponse.CREATOR));
                IBinder answer = data.readStrongBinder();
                Parcel result = Parcel.obtain();
                Parcel resultReply = Parcel.obtain();
                result.writeInterfaceToken("com.google.android.gms.signin.internal.ISignInCallbacks");
                ParcelUtils.writeParcelable(result, new SignInResultData(1, new ConnectionResult(0), null));
                try {
                    answer.transact(8, result, resultReply, 0);
                    // readException rethrows an exception that the callbacks side recorded in its
                    // reply, so such a failure shows up here.
                    resultReply.readException();
                } catch (android.os.RemoteException e) {
                    // The override declares no checked exceptions, so a RemoteException becomes an
                    // error that fails the test.
                    throw new AssertionError(e);
                }
                reply.writeNoException();
                return true;
            }
        };

        new SignInServiceProxy(service).requestSignIn(new ResolutionResponse(1, null), callbacks);

        // No waiting is needed, because transact on an in-process Binder runs onTransact on the
        // calling thread.
        assertTrue(received[0].getConnectionResult().isSuccess());
    }

    /** Writes the parcelable, reads it back through its creator and checks that it writes the same bytes. */
    private static <T extends Parcelable> T copy(T original, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        original.writeToParcel(parcel, 0);
        byte[] written = parcel.marshall();
        // Rewinds the parcel; without this the creator would start reading at the end of the
        // written data.
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        Parcel again = Parcel.obtain();
        copy.writeToParcel(again, 0);
        // Equal bytes show that the creator consumed every field written and that rewriting the
        // copy gives the same layout.
        assertArrayEquals(written, again.marshall());
        again.recycle();
        return copy;
    }

    /** A version-only safe parcelable (ResolutionData, AccountData) read through its creator. */
    private static <T> T versioned(Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        // The returned position is where finishObjectHeader later fills in the object's size.
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, 3);
        SafeParcelWriter.finishObjectHeader(parcel, header);
        parcel.setDataPosition(0);
        T value = creator.createFromParcel(parcel);
        parcel.recycle();
        return value;
    }
}
