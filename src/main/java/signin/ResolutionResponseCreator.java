package signin;

import android.os.Parcel;
import android.os.Parcelable;

import internal.ResolutionData;
import safeparcel.ParcelReader;

public final class ResolutionResponseCreator implements Parcelable.Creator {
    
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int endPos = ParcelReader.validateObjectHeader(parcel);
        ResolutionData data = null;
        int version = 0;
        
        while (parcel.dataPosition() < endPos) {
            int pos = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(pos)) {
                case 1: version = ParcelReader.readInt(parcel, pos); break;
                case 2: data = ParcelReader.createParcelable(parcel, pos, ResolutionData.CREATOR); break;
                default: ParcelReader.skipUnknownField(parcel, pos);
            }
        }
        
        ParcelReader.ensureAtEnd(parcel, endPos);
        return new ResolutionResponse(version, data);
    }
    
    @Override
    public final Object[] newArray(int size) {
        return new ResolutionResponse[size];
    }
}
