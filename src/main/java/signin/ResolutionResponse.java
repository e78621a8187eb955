package signin;

import android.os.Parcel;
import android.os.Parcelable;

import internal.ResolutionData;
import safeparcel.ParcelWriter;
import safeparcel.ParcelableBase;

public final class ResolutionResponse extends ParcelableBase {
    
    public static final Parcelable.Creator<ResolutionResponse> CREATOR = new ResolutionResponseCreator();
    final int version;
    final ResolutionData data;
    
    ResolutionResponse(int version, ResolutionData data) {
        this.version = version;
        this.data = data;
    }
    
    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int writePos = ParcelWriter.beginHeader(out);
        ParcelWriter.writeInt(out, 1, version);
        ParcelWriter.writeParcelable(out, 2, data, flags, false);
        ParcelWriter.finishHeader(out, writePos);
    }
}
