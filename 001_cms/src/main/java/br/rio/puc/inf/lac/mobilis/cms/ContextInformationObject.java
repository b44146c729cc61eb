/*
 * Holds one context information (a device, an information class, a name-to-value map of
 * informations and a map of publication properties) and converts it to bytes and back through an
 * Android Parcel. getStreamBytes writes the fields with writeToParcel, and getObject reads them
 * back with CREATOR, so both sides depend on the same field order. Both maps keep insertion order,
 * so the name sets they return list names in the order they were first added.
 */
package br.rio.puc.inf.lac.mobilis.cms;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A context information: a device, an information class, its named informations and the
 * properties of its publication.
 */
public class ContextInformationObject implements Parcelable {
	private String device;
	private String informationClass;
	/**
	 * Putting a name again replaces its value but keeps its first position in iteration.
	 */
	private LinkedHashMap<String, String> informations = new LinkedHashMap<String, String>();
	private LinkedHashMap<String, String> properties = new LinkedHashMap<String, String>();

	public ContextInformationObject(String device, String informationClass) {
		this.device = device;
		this.informationClass = informationClass;
	}

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public String getInformationClass() {
		return informationClass;
	}

	public void addContextInformation(String name, String value) {
		informations.put(name, value);
	}

	public String getContextInformation(String name) {
		return informations.get(name);
	}

	public Set<String> getContextInformationsProvided() {
		return informations.keySet();
	}

	public void addProperty(String name, String value) {
		properties.put(name, value);
	}

	public String getProperty(String name) {
		return properties.get(name);
	}

	public Set<String> getPropertiesProvided() {
		return properties.keySet();
	}

	public byte[] getStreamBytes() {
		Parcel parcel = Parcel.obtain();
		writeToParcel(parcel, 0);
		byte[] bytes = parcel.marshall();
		parcel.recycle();
		return bytes;
	}

	public static ContextInformationObject getObject(byte[] bytes) {
		Parcel parcel = Parcel.obtain();
		parcel.unmarshall(bytes, 0, bytes.length);
		// unmarshall leaves the read position at the end of the data; without rewinding to 0,
		// CREATOR would read past everything that was written.
		parcel.setDataPosition(0);
		ContextInformationObject object = CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return object;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(device);
		dest.writeString(informationClass);
		dest.writeMap(informations);
		dest.writeMap(properties);
	}

	public static final Parcelable.Creator<ContextInformationObject> CREATOR = new Parcelable.Creator<ContextInformationObject>() {

		@Override
		public ContextInformationObject createFromParcel(Parcel source) {
			// Reads in the order writeToParcel wrote: device, class, then the two maps. Java
			// evaluates the two readString arguments left to right, so device is read first.
			ContextInformationObject object = new ContextInformationObject(source.readString(), source.readString());
			source.readMap(object.informations, null);
			source.readMap(object.properties, null);
			return object;
		}

		@Override
		public ContextInformationObject[] newArray(int size) {
			return new ContextInformationObject[size];
		}
	};
}
