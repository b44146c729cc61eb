/*
 * Runs the whole CMS flow once under Robolectric and prints each step. It starts the SDM and CMS
 * services, connects a consumer, adds a battery provider both directly and through a repository,
 * and registers an interest and an in-process listener. It then feeds battery levels, drops the
 * SDM connection, and restarts the CMS with a start intent. Its static helpers are imported by the
 * other tests, so changes here affect them too.
 */
package br.rio.puc.inf.lac.mobilis.cms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.Looper;

import br.rio.puc.inf.lac.mobilis.providers.BatteryProvider;
import br.rio.puc.inf.lac.mobilis.sdm.service.ISDM;
import br.rio.puc.inf.lac.mobilis.sdm.service.SDMService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: Robolectric is the host here. The host creates the services, routes their bind
 * intents and feeds the battery level given by -Dlevels; all else goes through the project's code.
 */
@RunWith(RobolectricTestRunner.class)
public class CmsExample {
	static final String INFORMATION = "this.battery.level";
	/**
	 * File URIs resolved against the working directory, so the stubs folder must exist there when
	 * the tests run.
	 */
	static final String APK = new File("stubs/repository/battery.apk").toURI().toString();
	static final String DESCRIPTION = new File("stubs/repository/battery.properties").toURI().toString();

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Binds the intents that name the interface's class and package to this binder. */
	static void route(Class<?> type, Class<? extends Service> service, IBinder binder) {
		// Any bind intent with this action and package is answered with the given binder and
		// component, which is how both services are reached inside the test.
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(type.getName()).setPackage(type.getPackage().getName()),
				new ComponentName(app(), service), binder);
	}

	static IBinder createSdm() {
		IBinder binder = Robolectric.buildService(SDMService.class).create().get().onBind(new Intent());
		route(ISDM.class, SDMService.class, binder);
		return binder;
	}

	static ServiceController<ContextManagementService> createCms() {
		ServiceController<ContextManagementService> cms = Robolectric.buildService(ContextManagementService.class);
		// The binder is taken from the service instance and routed before create() runs.
		route(ContextManagementService.class, ContextManagementService.class, cms.get().onBind(new Intent()));
		return cms.create();
	}

	static void idle() {
		// Runs the main-looper tasks that Robolectric has queued, which is when service
		// connections and broadcasts are delivered; steps that expect a callback call this first.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void feedBattery(int level) {
		// Scale is fixed at 100, so the level given is a percentage; the broadcast is sticky, so a
		// receiver registered later still gets the last one.
		app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
	}

	static void print(String line) {
		System.out.println("example: " + line);
	}

	static String describe(ContextInformationObject info) {
		// Produces device.class, then name=value pairs for the informations and then for the
		// properties, each in the order they were added.
		StringBuilder text = new StringBuilder(info.getDevice() + "." + info.getInformationClass());
		for ( String name : info.getContextInformationsProvided() )
			text.append(" " + name + "=" + info.getContextInformation(name));
		for ( String name : info.getPropertiesProvided() )
			text.append(" " + name + "=" + info.getProperty(name));
		return text.toString();
	}

	/** An app's consumer: prints each information that it receives. */
	static class PrintingConsumer extends ContextConsumer {
		PrintingConsumer(Context context) {
			super(context);
		}

		protected void newContextInformation(ContextInformationObject info) {
			print("app received " + describe(info));
		}
	}

	@Test
	public void run() throws Exception {
		// At least two comma-separated levels are needed, because the first two are read by index;
		// any further entries are fed near the end.
		String[] levels = System.getProperty("levels", "80,65,40").split(",");
		createSdm();
		ServiceController<ContextManagementService> controller = createCms();
		ContextManagementService service = controller.get();
		// startUp must come before addObserver, which otherwise throws IllegalStateException.
		ContextConsumer.startUp(app());
		PrintingConsumer consumer = new PrintingConsumer(app());
		consumer.addObserver((observable, active) -> print("services active: " + active));
		idle();
		ICMService cms = ContextConsumer.getCmsInterface();
		print("peer address " + cms.getPeerAddress() + ", peer id " + cms.getPeerId());
		service.addContextProvider(new BatteryProvider(app()));
		print("provider added directly, supports 'scale': " + cms.providerSupportsConfiguration(INFORMATION, "scale"));
		// Loading the repository's provider replaces the directly added one of the same name and
		// empties its cache.
		print("repository added: " + cms.addContextProviderRepository(APK, DESCRIPTION));
		feedBattery(Integer.parseInt(levels[0].trim()));
		idle();
		// Taking the interest delivers the level already fed, before any new broadcast arrives.
		consumer.addContextInformationInterest(INFORMATION);
		idle();
		// unit is refused (0) and scale=10 is taken (1); as ContextManagementServiceTest shows,
		// with that scale a level of 60 reads 6.
		print("supports 'unit': " + cms.providerSupportsConfiguration(INFORMATION, "unit")
				+ ", set unit: " + cms.setProviderConfiguration(INFORMATION, "unit", "mV")
				+ ", set scale=10: " + cms.setProviderConfiguration(INFORMATION, "scale", "10"));
		cms.addPublicationsProperty("room", "kitchen");
		ContextUpdateListener listener = info -> print("in-process listener got " + describe(info));
		service.addContextInformationListener(INFORMATION, listener);
		feedBattery(Integer.parseInt(levels[1].trim()));
		idle();
		print("listener removed: " + service.removeContextInformationListener(INFORMATION, listener));
		print("the SDM goes down for the service while the battery changes; the service keeps what it publishes");
		for ( int i = 2; i < levels.length; i++ )
			feedBattery(Integer.parseInt(levels[i].trim()));
		// Drops the first recorded binding, through which the CMS reaches the SDM, by calling its
		// callback directly.
		shadowOf(app()).getBoundServiceConnections().get(0).onServiceDisconnected(null);
		idle();
		print("cache size " + cms.getInformationCacheSize(INFORMATION)
				+ "; first " + describe(cms.getInformationFromCache(INFORMATION, 0))
				+ "; latest " + describe(cms.getLatestInformationAvailable(INFORMATION)));
		print("restarting the service, then starting " + INFORMATION + " with its Uri");
		controller.destroy();
		// A fresh service finds the saved repository again, and the data Uri names the information
		// to start providing.
		createCms().withIntent(new Intent().setData(Uri.parse(INFORMATION))).startCommand(0, 1);
		idle();
	}
}
