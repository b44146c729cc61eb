/*
 * Abstract client-side base that reaches the SDM and CMS services through static connection
 * handlers shared by every consumer. It passes each context object the SDM delivers to the
 * subclass's newContextInformation. startUp must run first to create and connect both handlers,
 * and isActive is true only while both report connected. addContextInformationInterest subscribes
 * to SDM events once per instance and then asks the CMS to start providing that information.
 * Status changes from either handler are forwarded to this consumer's own observers as a Boolean.
 */
package br.rio.puc.inf.lac.mobilis.cms;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import br.rio.puc.inf.lac.mobilis.cms.tools.CMSConnectionHandler;
import br.rio.puc.inf.lac.mobilis.cms.tools.SDMConnectionHandler;
import br.rio.puc.inf.lac.mobilis.commons.protocol.Notification;
import br.rio.puc.inf.lac.mobilis.sdm.service.IEventListenerCallback;
import br.rio.puc.inf.lac.mobilis.sdm.service.ISDM;

import java.security.InvalidParameterException;
import java.util.Observable;
import java.util.Observer;

public abstract class ContextConsumer extends Observable {
	private Context context;
	private SDMEventCallback sdmCallback;
	/**
	 * Static, so every consumer shares these handlers; startUp and the three-argument constructor
	 * overwrite them for all instances.
	 */
	private static SDMConnectionHandler sdmHandler = null;
	private static CMSConnectionHandler cmsHandler = null;
	ServicesStatusListener servicesListener = null;
	
	/**
	 * Replaces the shared handlers for every consumer, not just this one, and makes this instance
	 * observe both of them.
	 */
	public ContextConsumer(Context context, SDMConnectionHandler sdm, CMSConnectionHandler cms) {	
		this(context);
		sdmHandler = sdm;
		cmsHandler = cms;
		servicesListener = new ServicesStatusListener();
		sdm.addObserver(servicesListener);
		cms.addObserver(servicesListener);
	}	
	
	public ContextConsumer(Context context) {
		this.context = context;	
	}

	protected Context getContext() {
		return this.context;
	}
	
	/**
	 * Throws InvalidParameterException for null and IllegalStateException when inactive.
	 * Subscribing to the SDM comes before the CMS request, so this consumer is listening before
	 * providing starts.
	 */
	public void addContextInformationInterest(String information) throws RemoteException {
		if ( information == null )
			throw new InvalidParameterException("The information cannot be null and must be a Uri.");
		if ( !isActive() )
			throw new IllegalStateException("the context consumer is not active");
		subscribeToSdm(information);
		getCmsInterface().startContextInformationProviding(information);
	}
	
	/**
	 * The callback field doubles as a once-only flag: the first call subscribes to
	 * "device"/"context" events and later calls return without contacting the SDM.
	 */
	private void subscribeToSdm(String information) throws RemoteException {
		if ( !isActive() )
			throw new IllegalStateException("the context consumer is not active");
		if ( sdmCallback == null ) {
			sdmCallback = new SDMEventCallback();
			getSdmInterface().subscribe("device", "context", null, sdmCallback, true); 
		}
	}
	
	protected abstract void newContextInformation(ContextInformationObject contextInformation);
		
	/**
	 * Binder callback that the SDM calls with the serialized notification of each event this
	 * consumer subscribed to.
	 */
	private class SDMEventCallback extends 
			IEventListenerCallback.Stub {

		@Override
		public void onEvent(byte[] payload) throws RemoteException {
			// Notifications whose data is null are dropped without reaching the subclass.
			Notification event = Notification.getObject(payload);
			Log.d("cms-client", "sdm enviou nova msg");
			if ( event.getData() != null ) {
				ContextInformationObject info = ContextInformationObject
						.getObject(event.getData());
				Log.d("cms-client", "novo contexto: "
						+ info.getInformationClass() + " @ " + info.getDevice());
				if (BuildConfig.DEBUG) 
				{
				   	Log.d("cms-client", "---- nova informacao de contexto recebida -----");
				   	Log.d("cms-client", "device: " + info.getDevice());
				   	Log.d("cms-client", "informationClass: " + info.getInformationClass());
				   	for(String property : info.getContextInformationsProvided())  
				   		Log.d("cms-client", info.getDevice() + "." + info.getInformationClass() 
				   				+ "." + property + 
						": " + info.getContextInformation(property));
								for( String property : info.getPropertiesProvided()) 
						Log.d("cms-client", property + ": " + info.getProperty(property));
					Log.d("cms-client", "---- ------------------------------------ -----");							
				}
				
				newContextInformation(info);
			}
		}
		
	}
	
	/**
	 * Static, so it reports the shared handler state; it is false until both handlers exist and
	 * both say they are connected.
	 */
	public static boolean isActive() {		
		if ( sdmHandler != null && cmsHandler != null && 
				sdmHandler.isConnected() && cmsHandler.isConnected() )
			return true;
		return false;
	}
	
	/**
	 * Delegates with a fixed default set of three media ports.
	 */
	public synchronized static void startUp(Context context) {
		startUp(context, new int[] {32123, 32124, 32145});
	}
	
	/**
	 * Returns at once when already active. Otherwise it builds new handlers for both services and
	 * replaces the old ones, even if one of them was still connected. Ports are set before connect
	 * so the SDM handler has them when it connects.
	 */
	public synchronized static void startUp(Context context,
			int[] mediaPorts) {
		if ( isActive() ) 
			return;
		sdmHandler  = new SDMConnectionHandler(context);
		sdmHandler.setMediaPorts(mediaPorts);
		sdmHandler.connect();
		cmsHandler = new CMSConnectionHandler(context);
		cmsHandler.connect();
	}
	
	/**
	 * Same as the two-argument form, but the address is also set on the SDM handler before it
	 * connects.
	 */
	public synchronized static void startUp(Context context,
			int[] mediaPorts, String deciAddress) {
		if ( isActive() ) 
			return;
		sdmHandler  = new SDMConnectionHandler(context);
		sdmHandler.setMediaPorts(mediaPorts);
		sdmHandler.setDeciAddress(deciAddress);
		sdmHandler.connect();
		cmsHandler = new CMSConnectionHandler(context);
		cmsHandler.connect();
	}
	
	/**
	 * Throws NullPointerException if no handler has been created yet through startUp or the
	 * three-argument constructor.
	 */
	public static ISDM getSdmInterface() {
		return sdmHandler.getSdmInterface();
	}
		
	public static ICMService getCmsInterface() {
		return cmsHandler.getCmsInterface();
	}

	/**
	 * Observes both handlers and compares the combined isActive value with the last one it saw.
	 * This consumer's observers are told only when that value flips. A report from one handler
	 * that leaves the combined state unchanged is therefore swallowed.
	 */
	private class ServicesStatusListener implements Observer {
		private boolean lastStatus = isActive();
		
		public void update(Observable observable, Object data) {
			if ( lastStatus != isActive() ) {
				lastStatus = isActive();
				setChanged();
				// Sends true when both services are now connected and false when either one
				// dropped.
				notifyObservers(new Boolean(lastStatus));
			}
		}
		
	}

	/**
	 * Rejects observers until the shared handlers exist. For consumers built with the one-argument
	 * constructor, it creates and attaches the status listener once, on the first call.
	 */
	@Override
	public void addObserver(Observer observer) {
		if ( sdmHandler != null && cmsHandler != null ) {
			if ( servicesListener == null ) {
				servicesListener = new ServicesStatusListener();
				sdmHandler.addObserver(servicesListener);
				cmsHandler.addObserver(servicesListener);
			}
			super.addObserver(observer);
		} else {
			throw new IllegalStateException("the context consumer was not started, try call startUp first.");
		}
	}

}
