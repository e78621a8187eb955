package signin;

import android.os.Parcel;
import android.os.Parcelable;

import common.ConnectionOutcome;
import internal.AccountData;
import safeparcel.ParcelReader;

public final class SignInResultDataCreator implements Parcelable.Creator {
    
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int endPos = ParcelReader.validateObjectHeader(parcel);
        
        int version = 0;
        ConnectionOutcome connectionResult = null;
        AccountData accountData = null;
        
        while (parcel.dataPosition() < endPos) {
            int pos = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(pos)) {
                case 1: version = ParcelReader.readInt(parcel, pos); break;
                case 2: connectionResult = ParcelReader.createParcelable(parcel, pos, ConnectionOutcome.CREATOR); break;
                case 3: accountData = ParcelReader.createParcelable(parcel, pos, AccountData.CREATOR); break;
                default: ParcelReader.skipUnknownField(parcel, pos);
            }
        }
        
        ParcelReader.ensureAtEnd(parcel, endPos);
        return new SignInResultData(version, connectionResult, accountData);
    }
    
    @Override
    public final Object[] newArray(int size) {
        return new SignInResultData[size];
    }
}
