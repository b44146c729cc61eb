/*
 * Makes a publication property map travel through an Android Parcel. writeToParcel writes the
 * entry count, then for each entry its key, an integer type tag from 1 to 5 and the value in that
 * type. readFromParcel reads the same layout back and stores each value through the matching
 * put*Property call. The two methods must keep the same tag numbers and field order, or the reader
 * will read values with the wrong type.
 */
package br.rio.puc.inf.lac.mobilis.sdm.commons.wrapper;

import android.os.Parcel;
import android.os.Parcelable;

import br.rio.puc.inf.lac.mobilis.commons.protocol.PublicationProperties;

public class SDMPublicationProperties extends PublicationProperties implements Parcelable {

    public SDMPublicationProperties() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count comes first so readFromParcel knows how many key, tag and value groups follow;
        // for example, two properties give 2 followed by two such groups.
        dest.writeInt(size());
        for(String key:keySet()) {
            dest.writeString(key);
            PropertyValue value = getProperty(key);
            // The value's type decides the tag: 1 string, 2 int, 3 long, 4 float, 5 double.
            // readFromParcel switches on the same numbers.
            switch (value.getType()) {
                case STRING:
                    dest.writeInt(1);
                    dest.writeString((String)value.getValue());
                    break;
                case INTEGER:
                    dest.writeInt(2);
                    dest.writeInt((Integer)value.getValue());
                    break;
                case LONG:
                    dest.writeInt(3);
                    dest.writeLong((Long)value.getValue());
                    break;
                case FLOAT:
                    dest.writeInt(4);
                    dest.writeFloat((Float)value.getValue());
                    break;
                case DOUBLE:
                    dest.writeInt(5);
                    dest.writeDouble((Double)value.getValue());
                    break;
            }
        }
    }

    /**
     * Used by CREATOR to rebuild an instance from parcel data.
     */
    private SDMPublicationProperties (Parcel parcel) {
        readFromParcel(parcel);
    }

    public void readFromParcel (Parcel source) {
        int size=source.readInt();
        for(int i=0;i<size;i++) {
            String key=source.readString();
            // The tag is read straight after the key, as it was written; tag 3, for instance,
            // makes the next read a long.
            int type=source.readInt();
            switch (type) {
                case 1:
                    putStringProperty(key, source.readString());
                    break;
                case 2:
                    putIntegerProperty(key,source.readInt());
                    break;
                case 3:
                    putLongProperty(key,source.readLong());
                    break;
                case 4:
                    putFloatProperty(key,source.readFloat());
                    break;
                case 5:
                    putDoubleProperty(key,source.readDouble());
                    break;
            }
        }
    }


    /**
     * Android uses this creator to unparcel instances and to build typed arrays of them.
     */
    public static final Parcelable.Creator<SDMPublicationProperties> CREATOR = new Parcelable.Creator<SDMPublicationProperties>() {

        @Override
        public SDMPublicationProperties createFromParcel(Parcel source) {
            return new SDMPublicationProperties(source);
        }

        @Override
        public SDMPublicationProperties[] newArray(int size) {
            return new SDMPublicationProperties[size];
        }
    };
}
