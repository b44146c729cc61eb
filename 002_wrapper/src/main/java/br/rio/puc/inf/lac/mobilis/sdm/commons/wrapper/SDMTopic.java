/*
 * Carries an SDM topic and an optional external topic through an Android Parcel. Each topic is
 * written as a presence flag (1 or 0), then its subject, its key, the subscription id's byte
 * length and those bytes. readFromParcel reads the same fields in the same order and rebuilds each
 * Topic with a SecureKey holding the bytes. The single-argument constructor leaves the external
 * topic null, which is written as flag 0.
 */
package br.rio.puc.inf.lac.mobilis.sdm.commons.wrapper;

import android.os.Parcel;
import android.os.Parcelable;

import br.rio.puc.inf.lac.mobilis.commons.protocol.SecureKey;
import br.rio.puc.inf.lac.mobilis.commons.protocol.Topic;

public class SDMTopic implements Parcelable {
    private Topic sdmTopic;
    private Topic externalTopic;
    public Topic getSdmTopic() {return sdmTopic;}
    public Topic getExternalTopic() {return externalTopic;}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (sdmTopic!=null) {
            dest.writeInt(1);
            dest.writeString(sdmTopic.getSubject());
            dest.writeString(sdmTopic.getKey());
            // The length goes before the bytes so the reader can size its array first, because
            // readByteArray fills an array that must already have the written length.
            dest.writeInt(sdmTopic.getSubscriptionId().getValue().length);
            dest.writeByteArray(sdmTopic.getSubscriptionId().getValue());
        } else {
            // Flag 0 stands alone with no fields after it, so the reader moves on to the external
            // topic block.
            dest.writeInt(0);
        }
        if (externalTopic!=null) {
            dest.writeInt(1);
            dest.writeString(externalTopic.getSubject());
            dest.writeString(externalTopic.getKey());
            dest.writeInt(externalTopic.getSubscriptionId().getValue().length);
            dest.writeByteArray(externalTopic.getSubscriptionId().getValue());
        } else {
            dest.writeInt(0);
        }
    }

    /**
     * Used by CREATOR to rebuild an instance from parcel data.
     */
    private SDMTopic(Parcel parcel) {        readFromParcel(parcel);
    }

    public SDMTopic(Topic sdmTopic) {
        this(sdmTopic, null);
    }

    public SDMTopic(Topic sdmTopic, Topic externalTopic) {
        this.sdmTopic = sdmTopic;this.externalTopic=externalTopic;
    }

    public void readFromParcel(Parcel source) {
        int existsTopic=source.readInt();
        // With flag 0 nothing more is read here and sdmTopic stays null.
        if (existsTopic>0) {
            String subject=source.readString();
            String key=source.readString();
            int valueLen=source.readInt();
            // The array is sized from the stored length; a 16-byte subscription id gives valueLen
            // 16 and a 16-byte array.
            byte[] value=new byte[valueLen];
            source.readByteArray(value);
            sdmTopic = new Topic(subject, key, new SecureKey(value));
        }
        int existsExternalTopic=source.readInt();
        // This block is read second because writeToParcel writes the external topic after the SDM
        // topic.
        if (existsExternalTopic>0) {
            String subjectExternalTopic=source.readString();
            String keyExternalTopic=source.readString();
            int valueExternalLen=source.readInt();
            byte[] valueExternalSubscription=new byte[valueExternalLen];
            source.readByteArray(valueExternalSubscription);
            externalTopic = new Topic(subjectExternalTopic, keyExternalTopic,
                    new SecureKey(valueExternalSubscription));
        }
    }

    /**
     * Android uses this creator to unparcel instances and to build typed arrays of them.
     */
    public static final Parcelable.Creator<SDMTopic> CREATOR = new Parcelable.Creator<SDMTopic>() {

        @Override
        public SDMTopic createFromParcel(Parcel source) {
            return new SDMTopic(source);
        }

        @Override
        public SDMTopic[] newArray(int size) {
            return new SDMTopic[size];
        }
    };

}
