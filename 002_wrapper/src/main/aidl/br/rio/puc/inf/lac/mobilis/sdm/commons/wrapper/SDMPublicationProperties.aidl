package br.rio.puc.inf.lac.mobilis.sdm.commons.wrapper;

parcelable SDMPublicationProperties;
