/*
 * Android service that loads context provider classes from downloaded repository APKs, activates
 * them on request and publishes their updates to the SDM. onCreate builds the provider list, loads
 * each repository already known to the repository store, and connects to the SDM. CmsSdmConnector
 * tracks that connection and buffers publications made while it is down, retrying them on
 * reconnect. Bound clients use the AIDL stub, whose methods resolve a context URL to a provider
 * through findProvider. Providers call back into contextInformationUpdated, which routes the
 * update to the connector. Extra publication properties are kept in cmsProperties, and every
 * access to that map synchronizes on it.
 */
package br.rio.puc.inf.lac.mobilis.cms;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import br.rio.puc.inf.lac.mobilis.cms.ContextProviderRepository.RemoteRepository;
import br.rio.puc.inf.lac.mobilis.cms.provider.ContextProvider;
import br.rio.puc.inf.lac.mobilis.cms.tools.SDMConnectionHandler;
import br.rio.puc.inf.lac.mobilis.sdm.commons.wrapper.SDMPublicationProperties;
import br.rio.puc.inf.lac.mobilis.sdm.service.ISDM;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

/**
 * The CMS main service.
 */
public class ContextManagementService extends Service implements
		ContextUpdateListener, ContextManagementServiceInternalInterface {

	/**
	 * The providers actually registered on the CMS.
	 */
	private Vector<ContextProvider> contextProviders; 
	
	
	/**
	 * The stub that implements the Service AIDL.
	 */
	private ContextManagementServiceStub mBinder;
	
	/**
	 * The SDM service interface.
	 */
	private ISDM sdmInterface = null;
	
	
	/**
	 * Owns the SDM connection; its address and id are used to match requested URLs and to stamp
	 * publications.
	 */
	private SDMConnectionHandler sdmHandler;
	

	/**
	 * The context provider repository utility attribute.
	 */
	private ContextProviderRepository rep;

	/**
	 * The connector between CMS and SDM.
	 */
	private CmsSdmConnector sdmCon;

	/**
	 * The current id of this service initialization.
	 */
	private int startId;
		
	/**
	 * The CMS properties
	 */
	private HashMap<String, String> cmsProperties;

	/**
	 * The method used by consumer clients to initialize this service.
	 */
	public static void invokeService(Context context, ServiceConnection connection) {
		// The intent uses the class name as its action and is limited to this package;
		// BIND_AUTO_CREATE starts the service if it is not already running.
		context.bindService(new Intent(ContextManagementService.class.getName())
				.setPackage(ContextManagementService.class.getPackage().getName()),
				connection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * The Service onBind method.
	 */
	@Override
	public ContextManagementServiceStub onBind(Intent intent) {
		Log.d("cms", "service binded");
		// One stub is created lazily and reused for every bind.
		if ( mBinder == null )
			mBinder = new ContextManagementServiceStub();
		return mBinder;
	}
	
	/**
	 * Adds a new repository and add the contained providers to the CMS.
	 * @param apkUrl - The URL to the jar file containing the providers.
	 * @param descUrl - The URL to the description file about the jar file.
	 */
	private boolean addRemoteRepository(URL apkUrl, URL descUrl) {
		// Registers the repository and notes whether its APK was already on disk before checking
		// for an update. Providers are loaded here only when the APK was not there beforehand. If
		// any step throws, it returns that earlier existence flag, so a repository whose APK was
		// already present still reports true.
		Log.d("cms", "add new repository: " + apkUrl.toString());	
		boolean exists = false;
		try {
			ContextProviderRepository.RemoteRepository remoteRep = rep.addRepository(apkUrl, descUrl);
			if ( exists = remoteRep.getApkFile().exists() ) {
				Log.d("cms", "apk already exists");
			}
			Log.d("cms", "try to download update...");
			remoteRep.checkForUpdate();
			if ( !exists )
				this.loadContextProvider(remoteRep);
		} catch ( Exception e ) {
			Log.d("cms", "error on add new repository", e);
			return exists;
		}
		try {
			// Registers the repository a second time; an IOException here is only logged, and the
			// method still returns true.
			rep.addRepository(apkUrl, descUrl);
		} catch ( IOException e ) {
			Log.d("cms", "error on save new repository", e);
		}
		return true;
	}
	
	/**
	 * Load a context provider implementation present on the repository. 
	 * @param repository - The repository that is supposed to have a provider implementation.
	 * @return true if there is a provider in the repository, false if the file has not been found.
	 */
	private boolean loadContextProvider(RemoteRepository repository) {
		// Class names come from the "classesnames" property, separated by semicolons; for example
		// " a.B ; c.D;" yields "a.B" and "c.D", and empty pieces are skipped. Each class is loaded
		// through a new DexClassLoader over the APK, with the app's class loader as parent. The
		// class needs a public constructor taking a Context. A failure in one class is logged and
		// the rest still load, and the result is true whenever the APK exists.
		if ( repository.getApkFile().exists() ) {
			Log.d("cms", "loading classes...");
			String allClasses = repository.getProperty("classesnames");
			allClasses.trim();
			String[] classNames = allClasses.split(";");
			for ( String className : classNames ) {
				className = className.trim();
				if ( className.length() > 0 ) {
					Log.d("cms", "class: '" + className + "'");
					DexClassLoader classLoader = new DexClassLoader(
							repository.getApkFile().getAbsolutePath(),
							this.getFilesDir().getAbsolutePath(), 
							null, getApplicationContext().getClassLoader());
					try {
						Class<?> loadedClass = classLoader.loadClass(className);
						Constructor<?> providerConstructor = loadedClass
								.getConstructor(Context.class);
						ContextProvider provider = (ContextProvider) providerConstructor
								.newInstance(this);
						// An equal provider already in the list is removed, so the newly loaded
						// instance replaces it rather than sitting beside it.
						if ( contextProviders.contains(provider) ) {
							contextProviders.remove(provider);
						}
						// Failure to pass the service to the provider is tolerated, so such a
						// provider is still registered.
						try {
							provider.setContextManagementService(this);
						} catch ( Exception e ) {
							Log.e("cms", "couldn't set cms interface to provider, old version?", e);
						}
						contextProviders.add(provider);
						Log.d("cms","context provider added");
					} catch (Exception e) {
						Log.e("cms", "error while trying add context provider - " + e.getMessage(), e);
					}
				}
			}
			return true;
		} else {
			Log.d("cms", "apk not found");
			return false;
		}		
	}
	
	/**
	 * The Service onCreate method.
	 */
	public void onCreate() {
		// The provider list must exist before repositories load. If the repository store cannot be
		// built, rep stays null and the thrown IllegalStateException is caught, so no providers
		// load but the SDM connection is still made. A failed update check on one repository is
		// logged, and its existing APK is still loaded.
		Log.d("cms", "creating service");
		contextProviders = new Vector<ContextProvider>();
		Log.d("cms", "load context providers from repository");
		rep = null;
		try {
			rep = new ContextProviderRepository(
					this.getApplicationContext());
			Log.d("cms", "add default repository");
		} catch ( Exception e ) {
			Log.e("cms", "couldn't initialize context provider repository", e);
		}
		try {
			if ( rep == null )
				throw new IllegalStateException("context provider repository is not available");
			List<RemoteRepository> reps = rep.getRepositories();
			for(RemoteRepository r : reps) {
				Log.d("cms", "loading - " + r.getProperty("apkurl"));
				if ( !r.getApkFile().exists() ) {
					Log.d("cms", "file download nedeed");
				} 
				Log.d("cms", "try to download update...");
				try{
					r.checkForUpdate();
				} catch ( Exception e ) {
					Log.e("cms", "download error", e);
				}
				loadContextProvider(r);
			}
		} catch ( Exception e ) {
			Log.d("cms", "error loading remote repositories", e);
		}
		// The connector is attached before connect so it receives the first status change.
		sdmHandler = new SDMConnectionHandler(getApplicationContext());
		sdmCon = new CmsSdmConnector();
		sdmHandler.addObserver(sdmCon);
		sdmHandler.connect();
		cmsProperties = new HashMap<String, String>();
		Log.d("cms", "service created");
	}

	/**
	 * The Service onStartCommand method.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		this.startId = startId;
		Log.d("cms","starting service - id #" + this.startId);
		// Intent data is treated as an information URL such as "this.location.gps"; the count of
		// providers started is discarded.
		if (intent != null && intent.getData() != null) {
			this.loadProviders(intent.getData());
		}
		// START_NOT_STICKY: Android will not recreate the service on its own after killing it.
		return START_NOT_STICKY;
	}

	/**
	 * Adds a new Context Provider to the CMS.
	 */
	public void addContextProvider(ContextProvider provider) {
		if ( provider == null )
			throw new InvalidParameterException("The ContextProvider reference cannot be null.");
		// Appended without the equality check that loadContextProvider applies.
		this.contextProviders.add(provider);
	}
	
	/**
	 * Loads providers whose information is the same as requested and initializes the data 
	 * receiving methods.
	 * @param information - The information required.
	 * @return indicates the number of providers started for this information.
	 */
	private int loadProviders(Uri information) {
		// The first dot-separated part must be "this" or this peer's SDM address, or the result is
		// 0. For "this.location.gps" it activates the provider serving "location.gps", registers
		// this service as its listener and asks it to update. At most one provider is started, so
		// the result is 0 or 1.
		if ( information == null )
			throw new InvalidParameterException("The information Uri reference cannot be null.");
		Log.d("cms", "information required: " + information.toString());
		String[] parts = information.toString().split("\\.");
		if ( !parts[0].equals("this") ) {
			if ( !parts[0].equals(sdmHandler.getMyAddress()) )
				return 0;
		}
		ContextProvider provider = findProvider(information.toString());
		if ( provider == null )
			return 0;
		provider.addContextUpdateListener(this);
		provider.updateInformations();
		Log.d("cms", "provider activated for " + information);
		return 1;
	}
	

	private ContextProvider findProvider(String information) {
		//TODO fix this strange way to find providers
		String[] parts = information.split("\\.");
		// URLs with fewer than three dot-separated parts match nothing.
		if ( parts.length < 3 )
			return null;
		// Only the second and third parts form the key; for example "peer.loc.gps.extra" looks up
		// "loc.gps". The first provider in list order that claims that key wins.
		String info = parts[1] + "." + parts[2];
		for(int i = 0; i < contextProviders.size(); i++) {
			ContextProvider provider = contextProviders.get(i);
			if ( provider.providesInformation(info) )
				return provider;
		}
		return null;
	}
	
	public void contextInformationUpdated(
			ContextInformationObject contextInformationObject) {
		// Providers call this for each update; the connector publishes it at once or buffers it.
		sdmCon.publishToSdm(contextInformationObject);
	}

	/**
	 * Observer of the SDM handler; it expects a Boolean connection flag as the notification data.
	 */
	protected class CmsSdmConnector implements Observer {
		private Vector<ContextInformationObject> publicationBuffer;
		
		public void update(Observable observable, Object data) {
			boolean isConnected = ((Boolean) data).booleanValue();
			if (isConnected) {
				sdmInterface = sdmHandler.getSdmInterface();
				Log.d("cms", "connected to sdm");
				// On connect, the SDM interface is cached before the buffer is flushed, because
				// publishing needs it.
				flushPublicationsBuffer();
			} else {
				sdmInterface = null;
				Log.d("cms", "disconnected from sdm");
				// A disconnect clears the cached interface, so later publications get buffered,
				// and asks for reconnection right away.
				sdmHandler.connect();
			}
		}
		
		/**
		 * The buffer is created lazily on first use; synchronized with the flush so additions and
		 * retries do not interleave.
		 */
		private synchronized void addPublicationToBuffer(ContextInformationObject informationObject) {
			if ( informationObject == null )
				throw new InvalidParameterException("The informationObject reference cannot be null.");
			if ( publicationBuffer == null )
				publicationBuffer = new Vector<ContextInformationObject>();
			publicationBuffer.add(informationObject);
		}
		
		/**
		 * Each buffered object gets its properties rebuilt, so values added to cmsProperties since
		 * buffering are included. Only publications that succeed are removed. Removal is done
		 * after the loop because removing from the Vector while iterating over it would throw
		 * ConcurrentModificationException.
		 */
		private synchronized void flushPublicationsBuffer() {
			if ( publicationBuffer == null )
				return;
			ArrayList<ContextInformationObject> delPublications = new ArrayList<ContextInformationObject>();
			for( ContextInformationObject contextInformation :
				publicationBuffer
					) {
				if ( publishToSdm(getNewPublication(contextInformation), contextInformation) != 0  ) {
					delPublications.add(contextInformation);
				}
			}
			for( ContextInformationObject contextInformation :
				delPublications
					) {
				publicationBuffer.remove(contextInformation);
			}
		}
	
		/**
		 * Builds the SDM properties type, device, informationClass and informationsProvided; for
		 * example, information "lat" and "lon" become "lat,lon". The shared cmsProperties and
		 * peerId are first added to the object itself, which therefore changes, and then every
		 * property of the object is copied.
		 */
		private SDMPublicationProperties getNewPublication(ContextInformationObject contextInformationObject) {
			if ( contextInformationObject == null ) 
				throw new InvalidParameterException("The contextInformationObject reference cannot be null.");
			SDMPublicationProperties sdmProperties = new SDMPublicationProperties();
			sdmProperties.putStringProperty("type", "context-information");
			// "this" is swapped for the peer address only while the SDM interface is set, so a
			// buffered object keeps "this" until it is rebuilt during a flush.
			if (sdmInterface != null && contextInformationObject.getDevice().equals("this")) {
				contextInformationObject.setDevice(sdmHandler.getMyAddress());
			}
			sdmProperties.putStringProperty("device", contextInformationObject.getDevice());
			sdmProperties.putStringProperty("informationClass",
							contextInformationObject.getInformationClass());		
			StringBuffer informations = new StringBuffer();
			
			for(String information : contextInformationObject.getContextInformationsProvided()) {
				informations.append(information + ",");
			}
			// Removes the trailing comma the loop leaves after the last item.
			informations.deleteCharAt(informations.length() - 1);
			sdmProperties.putStringProperty("informationsProvided", informations.toString());
			
			// Locks the same map monitor as addPublicationsProperty, so a property being added is
			// never read halfway.
			synchronized (cmsProperties) {
				for(String property : cmsProperties.keySet()) {
					contextInformationObject.addProperty(property, cmsProperties.get(property));
				}
			}
			
			contextInformationObject.addProperty("peerId", sdmHandler.getMyId());
			
			for (String property : contextInformationObject.getPropertiesProvided()) {
				sdmProperties.putStringProperty(property, contextInformationObject.getProperty(property));
			}
			return sdmProperties;
		}
		
		//TODO call this publish on 'initialization'/'flush' status
		public void publishToSdm(
				ContextInformationObject contextInformationObject) {
			if ( contextInformationObject == null ) 
				throw new InvalidParameterException("The contextInformationObject reference cannot be null.");
			SDMPublicationProperties prop = getNewPublication(contextInformationObject);
			Log.d("cms", 
		    "new context information: " + contextInformationObject.getInformationClass() + " @ " + contextInformationObject.getDevice());
			// A result of 0 means nothing was published, so the object is buffered for the next
			// reconnect.
			if ( publishToSdm(prop, contextInformationObject) == 0 ) {
				addPublicationToBuffer(contextInformationObject); 
			}
		}
		
		/**
		 * Returns 0 when there is no SDM interface or when publish throws or returns 0; any other
		 * value is the SDM's result. The log reads 1 as a local-only publication and anything else
		 * as remote.
		 */
		private int publishToSdm(SDMPublicationProperties sdmProperties, ContextInformationObject contextInformationObject) {
			if ( sdmProperties == null )
				throw new InvalidParameterException("The sdmProperties reference cannot be null.");
			if ( contextInformationObject == null )
				throw new InvalidParameterException("The contextInformationObject reference cannot be null.");
			int result = 0;
			if (sdmInterface != null) {
				try {
					result = sdmInterface.publish("device", "context",
							sdmProperties,
							contextInformationObject.getStreamBytes(), true);
				} catch (Exception e) {
					Log.e("cms", "error while trying to publish on sdm - " + e.getMessage(), e);
				}
				if (result == 0) {
					Log.e("cms", "sdm publish was unsuccessful");
				} else {
					Log.d("cms", "sdm publication done (remotely : " + ( result == 1 ? "no" : "yes" ) + "): " 
							+ contextInformationObject.getInformationClass() + " @ " + contextInformationObject.getDevice());
				}
			}
			return result;
		}	
	}
	
	
	/**
	 * The stub that implements the Service AIDL.
	 */
	private class ContextManagementServiceStub extends ICMService.Stub {

		public String getPeerAddress() throws RemoteException {
			return sdmHandler.getMyAddress();
		}
		
		public String getPeerId() throws RemoteException {
			return sdmHandler.getMyId();
		}

		public int startContextInformationProviding(
				String url) throws RemoteException {
			// Parses the URL and delegates, returning how many providers were started (0 or 1).
			return loadProviders(Uri.parse(url));
		}

		public boolean providerSupportsConfiguration(
				String contextUrl, String key) throws RemoteException {
			ContextProvider provider = findProvider(contextUrl);
			// False when no provider matches the URL.
			return provider != null && provider.supportsConfiguration(key);
		}

		public int setProviderConfiguration(
				String contextUrl,
				String key, String value) throws RemoteException {
			Log.d("cms", "set configuration '" + key + "' at '" + contextUrl + "'");
			ContextProvider provider = findProvider(contextUrl);
			// 0 means no provider matched; any other value is whatever the provider returns.
			if ( provider == null )
				return 0;
			Log.d("cms", "found provider '" + provider.getName() + "'");
			int r = provider.setConfiguration(key, value);
			Log.d("cms", "config done, result = " + r);
			return r;
		}
        
		public void addPublicationsProperty(String key,
				String value) throws RemoteException {
			Log.d("cms", "add property to publications, " + key + " = " + value);
			// New values apply to later publications, including buffered ones rebuilt when the
			// buffer is flushed.
			synchronized (cmsProperties) {
				cmsProperties.put(key, value);
			}
		}

		public int getInformationCacheSize(
				String contextUrl) throws RemoteException {
			ContextProvider provider = findProvider(contextUrl);
			// Unknown URLs report a cache size of 0.
			return provider == null ? 0 : provider.getCacheSize();
		}

		public ContextInformationObject getInformationFromCache(
				String contextUrl, int index)
				throws RemoteException {
			ContextProvider provider = findProvider(contextUrl);
			// Null when no provider matches; otherwise the provider resolves the index.
			return provider == null ? null : provider.getInformationFromCache(index);
		}

		public ContextInformationObject getLatestInformationAvailable(
				String contextUrl) throws RemoteException {
			ContextProvider provider = findProvider(contextUrl);
			// Null when no provider matches the URL.
			return provider == null ? null : provider.getLatestContextInformationFromCache();
		}

		public boolean addContextProviderRepository(String apkUrl, String descriptionUrl)
				throws RemoteException {
			try {
				// A malformed URL gives false; other failures are handled inside
				// addRemoteRepository.
				return ContextManagementService.
					this.addRemoteRepository(new URL(apkUrl), new URL(descriptionUrl));
			} catch ( MalformedURLException e ) {
				Log.e("cms", "new repository url is wrong", e);
				return false;
			}
		}
		
	}
	
	/**
	 * Downloads from a fixed URL into ContextProviders.apk in the files directory and returns that
	 * file. Copying stops once the reported content length has been reached. An early end of
	 * stream raises IOException, which is logged and turns into a null result.
	 */
	private File downloadContextProviders() {
		try {
			URL url = new URL("http://192.168.10.2:8080/contextProviders/ContextProviders.apk");
			URLConnection con = url.openConnection();
			InputStream input = con.getInputStream();
			File jarFile = new File(getFilesDir() + "/ContextProviders.apk");
			jarFile.createNewFile();
			OutputStream output = new FileOutputStream(jarFile);

			byte[] buf = new byte[2 * 1024];
			int rr = 0;
			int t = 0;
			while (t < con.getContentLength()) {
				rr = input.read(buf);
				if (rr < 0) {
					throw new IOException(
							"unexpected return from read, file was not entirely loaded.");
				}
				output.write(buf, 0, rr);
				t += rr;
			}
			input.close();
			output.close();
			return jarFile;
		} catch (IOException e) {
			Log.e("cms", "error while trying to download context providers - "
					+ e.getMessage(), e);
			return null;
		}
	}
	
	public void addContextInformationListener(String url, ContextUpdateListener listener) {
		Log.d("cms", "add internal listener to '" + url + "'");
		ContextProvider provider = findProvider(url);
		// Returns quietly when no provider serves the URL.
		if ( provider == null )
			return;
		Log.d("cms", "found provider '" + provider.getName() + "'");
		provider.addContextUpdateListener(listener);
		Log.d("cms", "listener added");
	}

	public boolean removeContextInformationListener(String url, ContextUpdateListener listener) {
		ContextProvider provider = findProvider(url);
		// False when no provider matches or the provider reports the listener was not removed.
		return provider != null && provider.removeContextUpdateListener(listener);
	}


}
