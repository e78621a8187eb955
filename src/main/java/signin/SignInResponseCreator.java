package signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.ParcelReader;

public final class SignInResponseCreator implements Parcelable.Creator {
    
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int endPos = ParcelReader.validateObjectHeader(parcel);
        int version = 0, resultCode = 0;
        Intent intent = null;
        
        while (parcel.dataPosition() < endPos) {
            int pos = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(pos)) {
                case 1: version = ParcelReader.readInt(parcel, pos); break;
                case 2: resultCode = ParcelReader.readInt(parcel, pos); break;
                case 3: intent = ParcelReader.createParcelable(parcel, pos, Intent.CREATOR); break;
                default: ParcelReader.skipUnknownField(parcel, pos);
            }
        }
        
        ParcelReader.ensureAtEnd(parcel, endPos);
        return new SignInResponse(version, resultCode, intent);
    }
    
    @Override
    public final Object[] newArray(int size) {
        return new SignInResponse[size];
    }
}
