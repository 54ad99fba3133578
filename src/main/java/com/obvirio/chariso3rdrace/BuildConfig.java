package com.obvirio.chariso3rdrace;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
