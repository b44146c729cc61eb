/*
 * Maps string keys to values tagged with one of five types; each put method stores its value boxed
 * alongside the matching tag, so a reader can check getType before casting getValue.
 */
package br.rio.puc.inf.lac.mobilis.commons.protocol;

import java.util.HashMap;
import java.util.Set;

/**
 * The properties of a publication: keys to typed values.
 */
public class PublicationProperties {
	public enum PropertyType { STRING, INTEGER, LONG, FLOAT, DOUBLE }

	public static class PropertyValue {
		private final PropertyType type;
		private final Object value;

		/**
		 * Private, so values are made only by the put methods, which keep type and value matching.
		 */
		private PropertyValue(PropertyType type, Object value) {
			this.type = type;
			this.value = value;
		}

		public PropertyType getType() {
			return type;
		}

		public Object getValue() {
			return value;
		}
	}

	/**
	 * One entry per key: putting a key again, with any type, replaces both the value and the tag.
	 */
	private final HashMap<String, PropertyValue> properties = new HashMap<String, PropertyValue>();

	public void putStringProperty(String key, String value) {
		properties.put(key, new PropertyValue(PropertyType.STRING, value));
	}

	public void putIntegerProperty(String key, int value) {
		properties.put(key, new PropertyValue(PropertyType.INTEGER, value));
	}

	public void putLongProperty(String key, long value) {
		properties.put(key, new PropertyValue(PropertyType.LONG, value));
	}

	public void putFloatProperty(String key, float value) {
		properties.put(key, new PropertyValue(PropertyType.FLOAT, value));
	}

	public void putDoubleProperty(String key, double value) {
		properties.put(key, new PropertyValue(PropertyType.DOUBLE, value));
	}

	/**
	 * Returns null for a key that was never put.
	 */
	public PropertyValue getProperty(String key) {
		return properties.get(key);
	}

	public Set<String> keySet() {
		return properties.keySet();
	}

	public int size() {
		return properties.size();
	}
}
