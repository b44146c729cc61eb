/*
 * Wraps publication data as bytes and converts the whole object to and from Java serialization,
 * turning I/O and class errors into unchecked exceptions.
 */
package br.rio.puc.inf.lac.mobilis.commons.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * What the SDM hands a subscriber: the data of a publication, as bytes.
 */
public class Notification implements Serializable {
	/**
	 * Must stay the same for getObject to read bytes written by getBytes under another build of
	 * this class.
	 */
	private static final long serialVersionUID = 1L;
	private final byte[] data;

	public Notification(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	public byte[] getBytes() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try ( ObjectOutputStream output = new ObjectOutputStream(bytes) ) {
			output.writeObject(this);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	public static Notification getObject(byte[] bytes) {
		try {
			// Bytes holding some other serialized class pass readObject and then fail the cast
			// with ClassCastException, which is not wrapped.
			return (Notification) new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalArgumentException("not a notification", e);
		}
	}
}
