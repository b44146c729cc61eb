/*
 * Callback that a provider calls with each context information it publishes.
 */
package br.rio.puc.inf.lac.mobilis.cms;

public interface ContextUpdateListener {
	public void contextInformationUpdated(ContextInformationObject contextInformationObject);
}
