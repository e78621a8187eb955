/*
 * Parses the form written by ResolutionResponse.writeToParcel. After validating the object header,
 * it loops over field headers until the recorded end. Field 1 is read as the version and field 2
 * as ResolutionData, and then the response is built.
 */
package signin;

import android.os.Parcel;
import android.os.Parcelable;

import internal.ResolutionData;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ResolutionResponseCreator implements Parcelable.Creator {
    
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int endPos = SafeParcelReader.validateObjectHeader(parcel);
        ResolutionData data = null;
        // Defaults hold when a field is absent: version 0 and data null.
        int version = 0;
        
        while (parcel.dataPosition() < endPos) {
            int pos = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(pos)) {
                case 1: version = SafeParcelReader.readInt(parcel, pos); break;
                case 2: data = SafeParcelReader.createParcelable(parcel, pos, ResolutionData.CREATOR); break;
                // Unknown ids are skipped rather than failing the parse.
                default: SafeParcelReader.skipUnknownField(parcel, pos);
            }
        }
        
        // Rejects the parcel if reading did not end exactly at the object end.
        SafeParcelReader.ensureAtEnd(parcel, endPos);
        return new ResolutionResponse(version, data);
    }
    
    @Override
    public final Object[] newArray(int size) {
        return new ResolutionResponse[size];
    }
}
