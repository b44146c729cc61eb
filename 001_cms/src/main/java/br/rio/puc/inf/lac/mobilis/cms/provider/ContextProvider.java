package br.rio.puc.inf.lac.mobilis.cms.provider;

import android.content.Context;
import android.util.Log;

import br.rio.puc.inf.lac.mobilis.cms.ContextInformationObject;
import br.rio.puc.inf.lac.mobilis.cms.ContextManagementServiceInternalInterface;
import br.rio.puc.inf.lac.mobilis.cms.ContextUpdateListener;

import java.util.Vector;

/**
 * The base of the context providers that the CMS loads from its repositories.
 * Two providers with the same name are equal.
 */
public abstract class ContextProvider {
	private Context context;
	private ContextManagementServiceInternalInterface cms;
	private Vector<ContextUpdateListener> listeners = new Vector<ContextUpdateListener>();
	private Vector<ContextInformationObject> cache = new Vector<ContextInformationObject>();

	public ContextProvider(Context context) {
		this.context = context;
	}

	protected Context getContext() {
		return context;
	}

	/**
	 * The CMS, through which this provider may listen to other providers' informations.
	 */
	protected ContextManagementServiceInternalInterface getContextManagementService() {
		return cms;
	}

	public void setContextManagementService(ContextManagementServiceInternalInterface cms) {
		this.cms = cms;
	}

	public abstract String getName();

	/**
	 * @param information - "class.information", e.g. "battery.level".
	 */
	public abstract boolean providesInformation(String information);

	/**
	 * Starts producing informations.
	 */
	public abstract void updateInformations();

	public abstract boolean supportsConfiguration(String key);

	/**
	 * @return 1 if the configuration was taken, 0 if it was refused.
	 */
	public abstract int setConfiguration(String key, String value);

	public void addContextUpdateListener(ContextUpdateListener listener) {
		if ( !listeners.contains(listener) )
			listeners.add(listener);
	}

	public boolean removeContextUpdateListener(ContextUpdateListener listener) {
		return listeners.remove(listener);
	}

	/**
	 * Caches a new information and hands it to the listeners.
	 */
	protected void publishContextInformation(ContextInformationObject information) {
		Log.d("cms", getName() + " produced " + information.getInformationClass());
		cache.add(information);
		for ( ContextUpdateListener listener : new Vector<ContextUpdateListener>(listeners) )
			listener.contextInformationUpdated(information);
	}

	public int getCacheSize() {
		return cache.size();
	}

	public ContextInformationObject getInformationFromCache(int index) {
		return cache.get(index);
	}

	public ContextInformationObject getLatestContextInformationFromCache() {
		return cache.isEmpty() ? null : cache.lastElement();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ContextProvider && getName().equals(((ContextProvider) other).getName());
	}

	@Override
	public int hashCode() {
		return getName().hashCode();
	}
}
