/*
 * Inverse of SignInResultData.writeToParcel. It validates the object header and walks field
 * headers up to the object end. Version, ConnectionResult and AccountData are decoded by field id,
 * the two objects with their own CREATORs, and then a SignInResultData is constructed.
 */
package signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import internal.AccountData;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class SignInResultDataCreator implements Parcelable.Creator {
    
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int endPos = SafeParcelReader.validateObjectHeader(parcel);
        
        // Defaults used when a field is missing: version 0 and both objects null.
        int version = 0;
        ConnectionResult connectionResult = null;
        AccountData accountData = null;
        
        while (parcel.dataPosition() < endPos) {
            int pos = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(pos)) {
                case 1: version = SafeParcelReader.readInt(parcel, pos); break;
                case 2: connectionResult = SafeParcelReader.createParcelable(parcel, pos, ConnectionResult.CREATOR); break;
                case 3: accountData = SafeParcelReader.createParcelable(parcel, pos, AccountData.CREATOR); break;
                // Unknown ids are skipped, so extra fields do not break parsing.
                default: SafeParcelReader.skipUnknownField(parcel, pos);
            }
        }
        
        // Throws if the position is not exactly at the object end.
        SafeParcelReader.ensureAtEnd(parcel, endPos);
        return new SignInResultData(version, connectionResult, accountData);
    }
    
    @Override
    public final Object[] newArray(int size) {
        return new SignInResultData[size];
    }
}
