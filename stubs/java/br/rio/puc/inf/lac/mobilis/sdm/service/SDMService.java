/*
 * Stand-in for the SDM service, the middleware that publishes and subscribes across devices:
 * here it works on this device alone, with no network. It delivers each publication to the
 * subscribers of its subject and key; it does not apply subscription filters, and takes no
 * media ports or DECI address.
 */
package br.rio.puc.inf.lac.mobilis.sdm.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import br.rio.puc.inf.lac.mobilis.commons.protocol.Notification;
import br.rio.puc.inf.lac.mobilis.sdm.commons.wrapper.SDMPublicationProperties;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class SDMService extends Service {
	private final String id = UUID.randomUUID().toString();
	private final HashMap<List<String>, List<IEventListenerCallback>> subscribers =
			new HashMap<List<String>, List<IEventListenerCallback>>();

	private final ISDM.Stub binder = new ISDM.Stub() {

		public synchronized void subscribe(String subject, String key, String filter,
				IEventListenerCallback callback, boolean remote) {
			subscribers.computeIfAbsent(Arrays.asList(subject, key),
					topic -> new ArrayList<IEventListenerCallback>()).add(callback);
		}

		public synchronized int publish(String subject, String key, SDMPublicationProperties properties,
				byte[] data, boolean remote) throws RemoteException {
			byte[] notification = new Notification(data).getBytes();
			for ( IEventListenerCallback callback : subscribers.getOrDefault(Arrays.asList(subject, key),
					new ArrayList<IEventListenerCallback>()) )
				callback.onEvent(notification);
			return 1;
		}

		public String getMyAddress() {
			try {
				return InetAddress.getLocalHost().getHostAddress();
			} catch ( UnknownHostException e ) {
				return InetAddress.getLoopbackAddress().getHostAddress();
			}
		}

		public String getMyId() {
			return id;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
