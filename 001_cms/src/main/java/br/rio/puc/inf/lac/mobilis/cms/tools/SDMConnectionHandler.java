/*
 * Binds to the SDM service, passing the media ports and a DECI address as intent extras, and keeps
 * the ISDM proxy. Every connect or disconnect notifies the Observable's observers with
 * isConnected. getMyAddress and getMyId query the bound service and yield null when nothing is
 * bound or the remote call fails.
 */
package br.rio.puc.inf.lac.mobilis.cms.tools;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import br.rio.puc.inf.lac.mobilis.sdm.service.ISDM;

import java.util.Observable;

/**
 * Binds the SDM service and tells its observers (a Boolean) whether it is connected.
 */
public class SDMConnectionHandler extends Observable implements ServiceConnection {
	private Context context;
	private ISDM sdm;
	private int[] mediaPorts;
	private String deciAddress;

	public SDMConnectionHandler(Context context) {
		this.context = context;
	}

	/**
	 * Read only when connect builds its intent, so this and the DECI address must be set before
	 * connect is called.
	 */
	public void setMediaPorts(int[] mediaPorts) {
		this.mediaPorts = mediaPorts;
	}

	public void setDeciAddress(String deciAddress) {
		this.deciAddress = deciAddress;
	}

	/**
	 * Binds the SDM, handing it the media ports and the DECI address.
	 */
	public void connect() {
		// The action is the interface's class name and the package is its package name, the same
		// intent shape that CmsExample.route registers.
		Intent intent = new Intent(ISDM.class.getName()).setPackage(ISDM.class.getPackage().getName());
		intent.putExtra("mediaPorts", mediaPorts);
		intent.putExtra("deciAddress", deciAddress);
		context.bindService(intent, this, Context.BIND_AUTO_CREATE);
	}

	public boolean isConnected() {
		return sdm != null;
	}

	public ISDM getSdmInterface() {
		return sdm;
	}

	public String getMyAddress() {
		try {
			return sdm == null ? null : sdm.getMyAddress();
		} catch ( RemoteException e ) {
			Log.e("cms", "couldn't get the address from the sdm", e);
			return null;
		}
	}

	public String getMyId() {
		try {
			return sdm == null ? null : sdm.getMyId();
		} catch ( RemoteException e ) {
			Log.e("cms", "couldn't get the id from the sdm", e);
			return null;
		}
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		sdm = ISDM.Stub.asInterface(service);
		setChanged();
		notifyObservers(isConnected());
	}

	public void onServiceDisconnected(ComponentName name) {
		// Passing null clears sdm through the connect path and tells observers false.
		onServiceConnected(name, null);
	}
}
