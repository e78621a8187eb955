/*
 * Parcelable result holding a version, an integer result code and an optional Intent. Status is
 * success only when the result code is 0.
 */
package signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public final class SignInResponse extends AbstractSafeParcelable implements Result {
    
    public static final Parcelable.Creator<SignInResponse> CREATOR = new SignInResponseCreator();
    final int version;
    
    private int resultCode;
    private Intent intent;
    
    /**
     * Defaults to version 2, result code 0 and no intent, so a default instance reports success.
     */
    public SignInResponse() {
        this(2, 0, null);
    }
    
    SignInResponse(int version, int resultCode, Intent intent) {
        this.version = version;
        this.resultCode = resultCode;
        this.intent = intent;
    }
    
    @Override
    public final Status getStatus() {
        return resultCode == 0 ? Status.RESULT_SUCCESS : Status.RESULT_CANCELED;
    }
    
    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int writePos = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeInt(out, 1, version);
        SafeParcelWriter.writeInt(out, 2, resultCode);
        // Field IDs 1 to 3 fix the wire layout. The caller's flags pass through to the nested
        // Intent, and a null intent is left out.
        SafeParcelWriter.writeParcelable(out, 3, intent, flags, false);
        SafeParcelWriter.finishObjectHeader(out, writePos);
    }
}
