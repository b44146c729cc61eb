package br.rio.puc.inf.lac.mobilis.commons.protocol;

/**
 * The bytes that identify a subscription.
 */
public class SecureKey {
	private final byte[] value;

	public SecureKey(byte[] value) {
		this.value = value;
	}

	public byte[] getValue() {
		return value;
	}
}
