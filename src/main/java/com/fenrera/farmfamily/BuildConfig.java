package com.fenrera.farmfamily;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
