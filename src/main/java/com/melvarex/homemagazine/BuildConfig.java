package com.melvarex.homemagazine;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
