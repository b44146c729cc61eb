package br.rio.puc.inf.lac.mobilis.cms;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
