/*
 * Binds to the context management service through ContextManagementService.invokeService and keeps
 * the resulting ICMService proxy. Each connect or disconnect marks the Observable changed and
 * notifies observers with the new isConnected value.
 */
package br.rio.puc.inf.lac.mobilis.cms.tools;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import br.rio.puc.inf.lac.mobilis.cms.ContextManagementService;
import br.rio.puc.inf.lac.mobilis.cms.ICMService;

import java.util.Observable;

/**
 * Binds the CMS and tells its observers (a Boolean) whether it is connected.
 */
public class CMSConnectionHandler extends Observable implements ServiceConnection {
	private Context context;
	private ICMService cms;

	public CMSConnectionHandler(Context context) {
		this.context = context;
	}

	public void connect() {
		ContextManagementService.invokeService(context, this);
	}

	public boolean isConnected() {
		return cms != null;
	}

	public ICMService getCmsInterface() {
		return cms;
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		cms = ICMService.Stub.asInterface(service);
		setChanged();
		notifyObservers(isConnected());
	}

	public void onServiceDisconnected(ComponentName name) {
		// Reuses the connect path with a null binder: asInterface(null) yields null, so cms is
		// cleared and observers get false.
		onServiceConnected(name, null);
	}
}
