/*
 * A SafeParcelable with one int field, version, stored under field id 1 inside an object header.
 * The reader walks the fields until the header's end, keeps id 1 and skips any other id. A parcel
 * carrying extra fields therefore still reads, and a missing field 1 leaves version at 0.
 */
package internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class AccountData extends AbstractSafeParcelable {

    public static final Parcelable.Creator<AccountData> CREATOR = new Parcelable.Creator<AccountData>() {
        @Override
        public AccountData createFromParcel(Parcel parcel) {
            int endPos = SafeParcelReader.validateObjectHeader(parcel);
            int version = 0;

            while (parcel.dataPosition() < endPos) {
                int pos = SafeParcelReader.readHeader(parcel);
                switch (SafeParcelReader.getFieldId(pos)) {
                    case 1: version = SafeParcelReader.readInt(parcel, pos); break;
                    default: SafeParcelReader.skipUnknownField(parcel, pos);
                }
            }

            // Throws if reading stopped anywhere but the declared end, for example when a field's
            // length ran past it.
            SafeParcelReader.ensureAtEnd(parcel, endPos);
            return new AccountData(version);
        }

        @Override
        public AccountData[] newArray(int size) {
            return new AccountData[size];
        }
    };

    final int version;

    AccountData(int version) {
        this.version = version;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // beginObjectHeader reserves the length slot, and finishObjectHeader fills it from the
        // bytes written between the two calls.
        int writePos = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeInt(out, 1, version);
        SafeParcelWriter.finishObjectHeader(out, writePos);
    }
}
