package signin;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import safeparcel.ParcelReader;

public final class ConsentResponseCreator implements Parcelable.Creator {
    
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int endPos = ParcelReader.validateObjectHeader(parcel);
        ArrayList<String> scopes = null;
        String token = null;
        
        while (parcel.dataPosition() < endPos) {
            int pos = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(pos)) {
                case 1: scopes = ParcelReader.createStringList(parcel, pos); break;
                case 2: token = ParcelReader.createString(parcel, pos); break;
                default: ParcelReader.skipUnknownField(parcel, pos);
            }
        }
        ParcelReader.ensureAtEnd(parcel, endPos);
        return new ConsentResponse(scopes, token);
    }
    
    @Override
    public final Object[] newArray(int size) {
        return new ConsentResponse[size];
    }
}
