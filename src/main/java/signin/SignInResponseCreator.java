/*
 * Rebuilds a SignInResponse from its safe-parcel form. The object header gives the end position,
 * and each field id selects the version (1), the result code (2) or the Intent (3). The three
 * values go to the constructor once the end is confirmed.
 */
package signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class SignInResponseCreator implements Parcelable.Creator {
    
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int endPos = SafeParcelReader.validateObjectHeader(parcel);
        // Absent fields keep these defaults: 0 for both ints and null for the intent.
        int version = 0, resultCode = 0;
        Intent intent = null;
        
        while (parcel.dataPosition() < endPos) {
            int pos = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(pos)) {
                case 1: version = SafeParcelReader.readInt(parcel, pos); break;
                case 2: resultCode = SafeParcelReader.readInt(parcel, pos); break;
                // The nested Intent is unparcelled with the platform's Intent.CREATOR.
                case 3: intent = SafeParcelReader.createParcelable(parcel, pos, Intent.CREATOR); break;
                default: SafeParcelReader.skipUnknownField(parcel, pos);
            }
        }
        
        // Throws if the read position is not exactly the object end.
        SafeParcelReader.ensureAtEnd(parcel, endPos);
        return new SignInResponse(version, resultCode, intent);
    }
    
    @Override
    public final Object[] newArray(int size) {
        return new SignInResponse[size];
    }
}
