package br.rio.puc.inf.lac.mobilis.cms;

import br.rio.puc.inf.lac.mobilis.cms.ContextInformationObject;

interface ICMService {
	String getPeerAddress();
	String getPeerId();
	int startContextInformationProviding(String url);
	boolean providerSupportsConfiguration(String contextUrl, String key);
	int setProviderConfiguration(String contextUrl, String key, String value);
	void addPublicationsProperty(String key, String value);
	int getInformationCacheSize(String contextUrl);
	ContextInformationObject getInformationFromCache(String contextUrl, int index);
	ContextInformationObject getLatestInformationAvailable(String contextUrl);
	boolean addContextProviderRepository(String apkUrl, String descriptionUrl);
}
