package br.rio.puc.inf.lac.mobilis.cms;

parcelable ContextInformationObject;
