/*
 * Lets in-process code attach or detach update listeners on the provider resolved from a context
 * URL.
 */
package br.rio.puc.inf.lac.mobilis.cms;

public interface ContextManagementServiceInternalInterface {
	public void addContextInformationListener(String url, ContextUpdateListener listener);
	public boolean removeContextInformationListener(String url, ContextUpdateListener listener);
}
