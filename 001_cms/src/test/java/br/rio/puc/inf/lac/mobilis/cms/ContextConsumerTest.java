/*
 * Checks ContextConsumer against SDM and CMS services built with CmsExample's helpers. Before each
 * test both services are started with a battery provider and a level of 70. Received levels go
 * into levels and observer notifications into states, so the assertions compare whole sequences.
 */
package br.rio.puc.inf.lac.mobilis.cms;

import static br.rio.puc.inf.lac.mobilis.cms.CmsExample.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import br.rio.puc.inf.lac.mobilis.cms.tools.CMSConnectionHandler;
import br.rio.puc.inf.lac.mobilis.cms.tools.SDMConnectionHandler;
import br.rio.puc.inf.lac.mobilis.providers.BatteryProvider;

import java.lang.reflect.Field;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContextConsumerTest {
	private final List<String> levels = new ArrayList<String>();
	private final List<Object> states = new ArrayList<Object>();

	private class RecordingConsumer extends ContextConsumer {
		RecordingConsumer(Context context) {
			super(context);
		}

		RecordingConsumer(Context context, SDMConnectionHandler sdm, CMSConnectionHandler cms) {
			super(context, sdm, cms);
		}

		protected void newContextInformation(ContextInformationObject information) {
			levels.add(information.getContextInformation("level"));
		}
	}

	/** Each test is a new app process: the consumer's static handlers start empty. */
	@Before
	public void startServices() throws Exception {
		for ( String name : new String[] {"sdmHandler", "cmsHandler"} ) {
			Field field = ContextConsumer.class.getDeclaredField(name);
			field.setAccessible(true);
			// For a static field the first argument is ignored, so null serves as the target; the
			// second null clears the handler.
			field.set(null, null);
		}
		createSdm();
		createCms().get().addContextProvider(new BatteryProvider(app()));
		feedBattery(70);
	}

	@Test
	public void startedConsumerReceivesEachInformation() throws Exception {
		ContextConsumer.startUp(app(), new int[] {5000, 5001, 5002}, "deci.example");
		ContextConsumer consumer = new RecordingConsumer(app());
		consumer.addObserver((observable, active) -> states.add(active));
		idle();
		// Exactly one notification, true, arrives after idle delivers both connections.
		assertEquals(Arrays.asList(true), states);
		// The second recorded intent is the SDM binding, which carries the ports and address given
		// to startUp.
		Intent sdmBinding = shadowOf(app()).getAllStartedServices().get(1);
		assertArrayEquals(new int[] {5000, 5001, 5002}, sdmBinding.getIntArrayExtra("mediaPorts"));
		assertEquals("deci.example", sdmBinding.getStringExtra("deciAddress"));
		consumer.addContextInformationInterest(INFORMATION);
		feedBattery(69);
		idle();
		// "70" comes from taking the interest itself and "69" from the later broadcast.
		assertEquals(Arrays.asList("70", "69"), levels);
	}

	@Test
	public void consumerOnGivenHandlersIsToldWhenAServiceGoesDown() throws Exception {
		SDMConnectionHandler sdm = new SDMConnectionHandler(app());
		CMSConnectionHandler cms = new CMSConnectionHandler(app());
		sdm.connect();
		cms.connect();
		// Handlers already connected by the test are given to the consumer in place of startUp's.
		ContextConsumer consumer = new RecordingConsumer(app(), sdm, cms);
		consumer.addObserver((observable, active) -> states.add(active));
		idle();
		consumer.addContextInformationInterest(INFORMATION);
		sdm.onServiceDisconnected(null);
		// The SDM drop reaches the observer without idle, because the handler notifies
		// synchronously.
		assertEquals(Arrays.asList(true, false), states);
		assertEquals(Arrays.asList("70"), levels);
		// isActive is static, so the handlers given to this consumer also decide the shared state.
		assertEquals(false, ContextConsumer.isActive());
	}

	@Test
	public void consumerRefusesWhatItCannotServe() throws Exception {
		ContextConsumer consumer = new RecordingConsumer(app());
		try {
			consumer.addObserver((observable, active) -> states.add(active));
			// Reached only if addObserver did not throw; before startUp it must throw
			// IllegalStateException.
			throw new AssertionError("observer added before startUp");
		} catch ( IllegalStateException e ) {
		}
		ContextConsumer.startUp(app());
		try {
			// After startUp but before idle, no connection has arrived yet, so the consumer is not
			// active.
			consumer.addContextInformationInterest(INFORMATION);
			throw new AssertionError("interest taken while not active");
		} catch ( IllegalStateException e ) {
		}
		idle();
		try {
			// A null information is refused with InvalidParameterException even while the consumer
			// is active.
			consumer.addContextInformationInterest(null);
			throw new AssertionError("null information taken");
		} catch ( InvalidParameterException e ) {
		}
		// None of the refused calls delivered anything.
		assertTrue(levels.isEmpty());
	}
}
