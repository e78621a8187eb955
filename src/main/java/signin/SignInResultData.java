/*
 * Safe-parcelable result carrying a version, a ConnectionResult and AccountData. The two objects
 * are exposed through getters, and all three values are written as fields 1 to 3.
 * SignInResultDataCreator reads the same ids back, so the field numbers in both classes must stay
 * in step.
 */
package signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import internal.AccountData;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public final class SignInResultData extends AbstractSafeParcelable {
    
    public static final Parcelable.Creator<SignInResultData> CREATOR = new SignInResultDataCreator();
    
    /**
     * Package-visible with no getter; it is written to the parcel as field 1.
     */
    final int version;
    private final ConnectionResult connectionResult;
    private final AccountData accountData;
    
    SignInResultData(int version, ConnectionResult connectionResult, AccountData accountData) {
        this.version = version;
        this.connectionResult = connectionResult;
        this.accountData = accountData;
    }
    
    public final ConnectionResult getConnectionResult() {
        return connectionResult;
    }
    
    public final AccountData getAccountData() {
        return accountData;
    }
    
    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // Reserves the header whose size is filled in by finishObjectHeader after the last field.
        int writePos = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeInt(out, 1, version);
        // With writeNull false, a null connectionResult or accountData is omitted, and the creator
        // then leaves it null.
        SafeParcelWriter.writeParcelable(out, 2, connectionResult, flags, false);
        SafeParcelWriter.writeParcelable(out, 3, accountData, flags, false);
        SafeParcelWriter.finishObjectHeader(out, writePos);
    }
}
