/*
 * Safe-parcelable holding a version and a ResolutionData. writeToParcel stores them as fields 1
 * and 2, the ids ResolutionResponseCreator reads back, so both sides must change together.
 */
package signin;

import android.os.Parcel;
import android.os.Parcelable;

import internal.ResolutionData;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public final class ResolutionResponse extends AbstractSafeParcelable {
    
    public static final Parcelable.Creator<ResolutionResponse> CREATOR = new ResolutionResponseCreator();
    final int version;
    final ResolutionData data;
    
    ResolutionResponse(int version, ResolutionData data) {
        this.version = version;
        this.data = data;
    }
    
    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // Reserves the object header, whose size finishObjectHeader fills in after the fields are
        // written.
        int writePos = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeInt(out, 1, version);
        // With writeNull false, a null data is left out and the reader keeps it null.
        SafeParcelWriter.writeParcelable(out, 2, data, flags, false);
        SafeParcelWriter.finishObjectHeader(out, writePos);
    }
}
