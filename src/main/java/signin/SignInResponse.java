package signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import api.StatusResult;
import safeparcel.ParcelWriter;
import safeparcel.ParcelableBase;

public final class SignInResponse extends ParcelableBase implements StatusResult {
    
    public static final Parcelable.Creator<SignInResponse> CREATOR = new SignInResponseCreator();
    final int version;
    
    private int resultCode;
    private Intent intent;
    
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
        return resultCode == 0 ? Status.v : Status.z;
    }
    
    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int version = this.version;
        int writePos = ParcelWriter.beginHeader(out);
        ParcelWriter.writeInt(out, 1, version);
        ParcelWriter.writeInt(out, 2, resultCode);
        ParcelWriter.writeParcelable(out, 3, intent, flags, false);
        ParcelWriter.finishHeader(out, writePos);
    }
}
