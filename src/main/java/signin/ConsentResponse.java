package signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import java.util.List;

import api.StatusResult;
import safeparcel.ParcelWriter;
import safeparcel.ParcelableBase;

public final class ConsentResponse extends ParcelableBase implements StatusResult {
    
    public static final Parcelable.Creator<ConsentResponse> CREATOR = new ConsentResponseCreator();
    private final List scopes;
    private final String token;
    
    public ConsentResponse(List scopes, String token) {
        this.scopes = scopes;
        this.token = token;
    }
    
    @Override
    public final Status getStatus() {
        return token != null ? Status.v : Status.z;
    }
    
    @Override
    public final void writeToParcel(Parcel out, int flags) {
        List scopes = this.scopes;
        int writePos = ParcelWriter.beginHeader(out);
        ParcelWriter.writeStringList(out, 1, scopes, false);
        ParcelWriter.writeString(out, 2, token, false);
        ParcelWriter.finishHeader(out, writePos);
    }
}
