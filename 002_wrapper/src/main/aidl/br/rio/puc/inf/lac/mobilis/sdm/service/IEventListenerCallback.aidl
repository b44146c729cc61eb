package br.rio.puc.inf.lac.mobilis.sdm.service;

interface IEventListenerCallback {
	void onEvent(in byte[] payload);
}
