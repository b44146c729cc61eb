/*
 * Round-trips the wrapper parcelables through an Android Parcel under Robolectric and checks that
 * each field survives. Both tests go through throughParcel, which writes a marker string after the
 * value and expects to read it back right after the copy, so a creator that reads too few or too
 * many items fails even when the fields match.
 */
package br.rio.puc.inf.lac.mobilis.sdm.commons.wrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;
import android.os.Parcelable;

import br.rio.puc.inf.lac.mobilis.commons.protocol.SecureKey;
import br.rio.puc.inf.lac.mobilis.commons.protocol.Topic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WrapperParcelTest {

	private static <T> T throughParcel(Parcelable value, Parcelable.Creator<T> creator) {
		Parcel parcel = Parcel.obtain();
		value.writeToParcel(parcel, 0);
		parcel.writeString("next");
		// Rewinds to the start so the creator reads what was just written.
		parcel.setDataPosition(0);
		T copy = creator.createFromParcel(parcel);
		// Passes only if the creator stopped exactly where writeToParcel's output ended.
		assertEquals("next", parcel.readString());
		parcel.recycle();
		return copy;
	}

	@Test
	public void publicationPropertiesKeepEveryValueType() {
		SDMPublicationProperties properties = new SDMPublicationProperties();
		properties.putStringProperty("device", "10.0.0.7");
		properties.putIntegerProperty("port", 32123);
		// 1L << 40 is 1099511627776, beyond int range, so a long written or read as an int would
		// not compare equal.
		properties.putLongProperty("time", 1L << 40);
		properties.putFloatProperty("level", 0.5f);
		properties.putDoubleProperty("latitude", -22.98);
		SDMPublicationProperties copy = throughParcel(properties, SDMPublicationProperties.CREATOR);
		assertEquals(5, copy.size());
		for ( String key : properties.keySet() ) {
			assertEquals(key, properties.getProperty(key).getType(), copy.getProperty(key).getType());
			assertEquals(key, properties.getProperty(key).getValue(), copy.getProperty(key).getValue());
		}
	}

	private static void assertTopic(Topic expected, Topic actual) {
		assertEquals(expected.getSubject(), actual.getSubject());
		assertEquals(expected.getKey(), actual.getKey());
		// assertArrayEquals compares contents, whereas assertEquals on arrays would compare
		// references and fail on any copy.
		assertArrayEquals(expected.getSubscriptionId().getValue(), actual.getSubscriptionId().getValue());
	}

	@Test
	public void topicPairKeepsItsTopicsWithAndWithoutTheExternalOne() {
		Topic sdm = new Topic("device", "context", new SecureKey(new byte[] {1, 2, 3}));
		Topic external = new Topic("room", "light", new SecureKey(new byte[16]));
		SDMTopic pair = throughParcel(new SDMTopic(sdm, external), SDMTopic.CREATOR);
		assertTopic(sdm, pair.getSdmTopic());
		assertTopic(external, pair.getExternalTopic());
		// The one-topic constructor must come back with a null external topic.
		SDMTopic single = throughParcel(new SDMTopic(sdm), SDMTopic.CREATOR);
		assertTopic(sdm, single.getSdmTopic());
		assertNull(single.getExternalTopic());
	}
}
