package br.rio.puc.inf.lac.mobilis.sdm.service;

import br.rio.puc.inf.lac.mobilis.sdm.commons.wrapper.SDMPublicationProperties;
import br.rio.puc.inf.lac.mobilis.sdm.service.IEventListenerCallback;

interface ISDM {
	void subscribe(String subject, String key, String filter, IEventListenerCallback callback, boolean remote);
	/** 0: failed, 1: published on this device, other: published remotely too. */
	int publish(String subject, String key, in SDMPublicationProperties properties, in byte[] data, boolean remote);
	String getMyAddress();
	String getMyId();
}
