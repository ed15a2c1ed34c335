package com.nornezo;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
