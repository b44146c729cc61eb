/*
 * Stand-in for a context provider as a repository's apk would hold one: it provides
 * "battery.level", the level of the sticky ACTION_BATTERY_CHANGED broadcast, at start and at
 * each change. Its one configuration key, "scale", sets the top of the level (100: a percentage).
 */
package br.rio.puc.inf.lac.mobilis.providers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import br.rio.puc.inf.lac.mobilis.cms.ContextInformationObject;
import br.rio.puc.inf.lac.mobilis.cms.provider.ContextProvider;

public class BatteryProvider extends ContextProvider {
	private int scale = 100;
	private BroadcastReceiver receiver;

	public BatteryProvider(Context context) {
		super(context);
	}

	public String getName() {
		return "battery";
	}

	public boolean providesInformation(String information) {
		return information.equals("battery.level");
	}

	public void updateInformations() {
		if ( receiver != null )
			return;
		receiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				ContextInformationObject information = new ContextInformationObject("this", "battery");
				information.addContextInformation("level", String.valueOf(
						intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * scale
								/ intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)));
				publishContextInformation(information);
			}
		};
		getContext().registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	public boolean supportsConfiguration(String key) {
		return "scale".equals(key);
	}

	public int setConfiguration(String key, String value) {
		if ( !supportsConfiguration(key) )
			return 0;
		scale = Integer.parseInt(value);
		return 1;
	}
}
