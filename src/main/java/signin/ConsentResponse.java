/*
 * Parcelable result carrying granted scope names and a token. Status is success exactly when the
 * token is non-null, and writeToParcel writes both as numbered safe-parcel fields.
 */
package signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import java.util.List;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public final class ConsentResponse extends AbstractSafeParcelable implements Result {
    
    public static final Parcelable.Creator<ConsentResponse> CREATOR = new ConsentResponseCreator();
    private final List scopes;
    private final String token;
    
    public ConsentResponse(List scopes, String token) {
        this.scopes = scopes;
        this.token = token;
    }
    
    @Override
    public final Status getStatus() {
        return token != null ? Status.RESULT_SUCCESS : Status.RESULT_CANCELED;
    }
    
    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int writePos = SafeParcelWriter.beginObjectHeader(out);
        // Field IDs 1 and 2 are the wire layout that any reader must match. Passing false means a
        // null value is left out rather than written as an explicit null.
        SafeParcelWriter.writeStringList(out, 1, scopes, false);
        SafeParcelWriter.writeString(out, 2, token, false);
        SafeParcelWriter.finishObjectHeader(out, writePos);
    }
}
