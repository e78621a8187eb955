package signin;

import android.os.Parcel;
import android.os.Parcelable;

import common.ConnectionOutcome;
import internal.AccountData;
import safeparcel.ParcelWriter;
import safeparcel.ParcelableBase;

public final class SignInResultData extends ParcelableBase {
    
    public static final Parcelable.Creator<SignInResultData> CREATOR = new SignInResultDataCreator();
    
    final int version;
    private final ConnectionOutcome connectionResult;
    private final AccountData accountData;
    
    SignInResultData(int version, ConnectionOutcome connectionResult, AccountData accountData) {
        this.version = version;
        this.connectionResult = connectionResult;
        this.accountData = accountData;
    }
    
    public final ConnectionOutcome getConnectionResult() {
        return connectionResult;
    }
    
    public final AccountData getAccountData() {
        return accountData;
    }
    
    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int writePos = ParcelWriter.beginHeader(out);
        ParcelWriter.writeInt(out, 1, version);
        ParcelWriter.writeParcelable(out, 2, connectionResult, flags, false);
        ParcelWriter.writeParcelable(out, 3, accountData, flags, false);
        ParcelWriter.finishHeader(out, writePos);
    }
}
