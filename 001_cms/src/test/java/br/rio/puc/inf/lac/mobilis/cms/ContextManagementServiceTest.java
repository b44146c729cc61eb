/*
 * Tests the context management service through its ICMService interface, using an SDM binder that
 * records each publication's properties before forwarding it to the real SDM service. The setup
 * creates the real SDM and then routes SDM bind intents to the recorder, so the CMS created next
 * publishes through it. sdm keeps the real proxy, used for forwarding and for the expected address
 * and id. The tests cover start intents, publication across an SDM drop, configuration, the cache,
 * listeners and repositories.
 */
package br.rio.puc.inf.lac.mobilis.cms;

import static br.rio.puc.inf.lac.mobilis.cms.CmsExample.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import br.rio.puc.inf.lac.mobilis.providers.BatteryProvider;
import br.rio.puc.inf.lac.mobilis.sdm.commons.wrapper.SDMPublicationProperties;
import br.rio.puc.inf.lac.mobilis.sdm.service.IEventListenerCallback;
import br.rio.puc.inf.lac.mobilis.sdm.service.ISDM;
import br.rio.puc.inf.lac.mobilis.sdm.service.SDMService;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ContextManagementServiceTest {
	private ISDM sdm;
	private final List<SDMPublicationProperties> published = new ArrayList<SDMPublicationProperties>();
	private ServiceController<ContextManagementService> controller;
	private ContextManagementService service;
	private ICMService cms;

	/** Keeps what the CMS publishes, on its way to the SDM stand-in. */
	private class RecordingSdm extends ISDM.Stub {
		/**
		 * Subscriptions are dropped, so in these tests no notification reaches the CMS from the
		 * SDM.
		 */
		public void subscribe(String subject, String key, String filter, IEventListenerCallback callback,
				boolean remote) {
		}

		public int publish(String subject, String key, SDMPublicationProperties properties, byte[] data,
				boolean remote) throws android.os.RemoteException {
			// Recorded before forwarding, so the list keeps every call in order even if forwarding
			// throws.
			published.add(properties);
			return sdm.publish(subject, key, properties, data, remote);
		}

		public String getMyAddress() throws android.os.RemoteException {
			return sdm.getMyAddress();
		}

		public String getMyId() throws android.os.RemoteException {
			return sdm.getMyId();
		}
	}

	@Before
	public void startServices() {
		sdm = ISDM.Stub.asInterface(createSdm());
		// A second route for the same intent replaces the real SDM's binder with the recorder.
		route(ISDM.class, SDMService.class, new RecordingSdm());
		controller = createCms();
		service = controller.get();
		// asInterface on a local binder returns the service's own stub, so calls run in-process
		// without marshalling.
		cms = ICMService.Stub.asInterface(service.onBind(new Intent()));
	}

	private String published(int index, String key) {
		// Throws NullPointerException when the key was not published, which fails the test at that
		// point.
		return (String) published.get(index).getProperty(key).getValue();
	}

	private void startBatteryProvider(int level) throws Exception {
		service.addContextProvider(new BatteryProvider(app()));
		feedBattery(level);
		// 1 is the start result for an information that has a provider; the first test shows 0 for
		// one without a provider.
		assertEquals(1, cms.startContextInformationProviding(INFORMATION));
	}

	@Test
	public void startCommandPublishesWithThePeerAndTheAddedProperties() throws Exception {
		service.addContextProvider(new BatteryProvider(app()));
		cms.addPublicationsProperty("room", "kitchen");
		feedBattery(55);
		// The data Uri names the information, and the start command alone makes it publish once.
		controller.withIntent(new Intent().setData(Uri.parse(INFORMATION))).startCommand(0, 1);
		assertEquals(1, published.size());
		assertEquals("context-information", published(0, "type"));
		// device and peerId come from the SDM, room comes from addPublicationsProperty, and the
		// rest comes from the information itself.
		assertEquals(sdm.getMyAddress(), published(0, "device"));
		assertEquals("battery", published(0, "informationClass"));
		assertEquals("level", published(0, "informationsProvided"));
		assertEquals("kitchen", published(0, "room"));
		assertEquals(sdm.getMyId(), published(0, "peerId"));
		assertEquals(0, cms.startContextInformationProviding("this.noise.level"));
	}

	@Test
	public void publicationWhileTheSdmIsDownIsPublishedWhenItReconnects() throws Exception {
		// Drops the CMS's SDM binding, the first one recorded, before anything is published.
		shadowOf(app()).getBoundServiceConnections().get(0).onServiceDisconnected(null);
		startBatteryProvider(30);
		// While the SDM is down, the publication is held, yet the start still returned 1.
		assertEquals(0, published.size());
		idle();
		// Once idle runs, the held publication goes out, carrying the SDM's address.
		assertEquals(1, published.size());
		assertEquals(sdm.getMyAddress(), published(0, "device"));
		assertEquals("30", cms.getLatestInformationAvailable(INFORMATION).getContextInformation("level"));
	}

	@Test
	public void peerIdentityIsTheSdms() throws Exception {
		assertEquals(sdm.getMyAddress(), cms.getPeerAddress());
		assertEquals(sdm.getMyId(), cms.getPeerId());
	}

	@Test
	public void onlyTheProvidersOwnKeyConfiguresIt() throws Exception {
		startBatteryProvider(80);
		assertTrue(cms.providerSupportsConfiguration(INFORMATION, "scale"));
		assertEquals(false, cms.providerSupportsConfiguration(INFORMATION, "unit"));
		assertEquals(0, cms.setProviderConfiguration(INFORMATION, "unit", "mV"));
		// Only scale is the provider's own key: unit answers false and 0, while scale answers 1.
		assertEquals(1, cms.setProviderConfiguration(INFORMATION, "scale", "10"));
		assertEquals(false, cms.providerSupportsConfiguration("this.noise.level", "scale"));
		assertEquals(0, cms.setProviderConfiguration("this.noise.level", "scale", "10"));
		feedBattery(60);
		idle();
		// With scale 10, a broadcast level of 60 is reported as 6.
		assertEquals("6", cms.getLatestInformationAvailable(INFORMATION).getContextInformation("level"));
	}

	@Test
	public void cacheKeepsEveryInformationInOrder() throws Exception {
		startBatteryProvider(80);
		feedBattery(79);
		idle();
		assertEquals(2, cms.getInformationCacheSize(INFORMATION));
		// Index 0 is the oldest information, and the latest is the last one added.
		assertEquals("80", cms.getInformationFromCache(INFORMATION, 0).getContextInformation("level"));
		assertEquals("79", cms.getLatestInformationAvailable(INFORMATION).getContextInformation("level"));
		assertEquals(0, cms.getInformationCacheSize("this.noise.level"));
		// For an unknown information the size is 0 and the latest is null; no exception is thrown.
		assertNull(cms.getLatestInformationAvailable("this.noise.level"));
	}

	@Test
	public void addedRepositoryIsLoadedAndFoundAgainByANewService() throws Exception {
		assertTrue(cms.addContextProviderRepository(APK, DESCRIPTION));
		assertTrue(cms.providerSupportsConfiguration(INFORMATION, "scale"));
		controller.destroy();
		ICMService restarted = ICMService.Stub.asInterface(createCms().get().onBind(new Intent()));
		// The new service finds the repository saved under its files directory and loads the
		// provider again.
		assertEquals(1, restarted.startContextInformationProviding(INFORMATION));
		// A string that is not a URL is refused with false; this call runs on the old interface
		// after destroy.
		assertEquals(false, cms.addContextProviderRepository("no url", DESCRIPTION));
	}

	@Test
	public void directlyAddedProviderIsReplacedByALoadedOneOfTheSameName() throws Exception {
		startBatteryProvider(50);
		assertEquals(1, cms.getInformationCacheSize(INFORMATION));
		assertTrue(cms.addContextProviderRepository(APK, DESCRIPTION));
		// The loaded provider, equal by name, replaced the direct one and starts with an empty
		// cache.
		assertEquals(0, cms.getInformationCacheSize(INFORMATION));
		try {
			service.addContextProvider(null);
			throw new AssertionError("a null provider was added");
		} catch ( InvalidParameterException e ) {
		}
	}

	@Test
	public void inProcessListenerGetsUpdatesUntilRemoved() throws Exception {
		List<ContextInformationObject> heard = new ArrayList<ContextInformationObject>();
		ContextUpdateListener listener = heard::add;
		startBatteryProvider(20);
		service.addContextInformationListener(INFORMATION, listener);
		feedBattery(21);
		idle();
		// Removal returns true and stops delivery, so level 22 is never heard.
		assertTrue(service.removeContextInformationListener(INFORMATION, listener));
		feedBattery(22);
		idle();
		assertEquals(1, heard.size());
		assertEquals("21", heard.get(0).getContextInformation("level"));
		service.addContextInformationListener("this.noise.level", listener);
		// Adding a listener for an information with no provider does not register it, so removal
		// returns false.
		assertEquals(false, service.removeContextInformationListener("this.noise.level", listener));
	}

	@Test
	public void repositoryFetchesTheApkAgainOnlyForANewerVersion() throws Exception {
		File source = new File(app().getCacheDir(), "source");
		source.mkdirs();
		File apk = new File(source, "p.apk");
		File description = new File(source, "p.properties");
		Files.write(apk.toPath(), "one".getBytes());
		Files.write(description.toPath(), "version=1".getBytes());
		ContextProviderRepository repositories = new ContextProviderRepository(app());
		URL apkUrl = apk.toURI().toURL();
		URL descriptionUrl = description.toURI().toURL();
		ContextProviderRepository.RemoteRepository repository = repositories.addRepository(apkUrl, descriptionUrl);
		// The first check downloads the apk because none exists yet, and it saves version 1.
		repository.checkForUpdate();
		Files.write(apk.toPath(), "two".getBytes());
		// The same URLs hash to the same entry; version 1 is not newer than the saved 1, so the
		// changed apk is not fetched.
		repositories.addRepository(apkUrl, descriptionUrl).checkForUpdate();
		assertEquals("one", new String(Files.readAllBytes(repository.getApkFile().toPath())));
		Files.write(description.toPath(), "version=2".getBytes());
		// Version 2 beats the saved 1, so the apk is fetched again and now reads "two".
		repositories.getRepositories().get(0).checkForUpdate();
		assertEquals("two", new String(Files.readAllBytes(repository.getApkFile().toPath())));
		// Both addRepository calls share one properties file, so only one repository is listed.
		assertEquals(1, repositories.getRepositories().size());
	}
}
