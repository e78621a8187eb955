/*
 * Rebuilds a ConsentResponse from its safe-parcel form. The object header gives the end position,
 * and field headers are read until that position. Field 1 becomes the scope list and field 2 the
 * token, and both go to the constructor.
 */
package signin;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ConsentResponseCreator implements Parcelable.Creator {
    
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int endPos = SafeParcelReader.validateObjectHeader(parcel);
        ArrayList<String> scopes = null;
        String token = null;
        
        // Fields may arrive in any order; a field that is absent leaves its value null.
        while (parcel.dataPosition() < endPos) {
            int pos = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(pos)) {
                case 1: scopes = SafeParcelReader.createStringList(parcel, pos); break;
                case 2: token = SafeParcelReader.createString(parcel, pos); break;
                // Unknown field ids are skipped, so extra fields do not stop parsing.
                default: SafeParcelReader.skipUnknownField(parcel, pos);
            }
        }
        // Throws if reading did not stop exactly at the object end.
        SafeParcelReader.ensureAtEnd(parcel, endPos);
        return new ConsentResponse(scopes, token);
    }
    
    @Override
    public final Object[] newArray(int size) {
        return new ConsentResponse[size];
    }
}
