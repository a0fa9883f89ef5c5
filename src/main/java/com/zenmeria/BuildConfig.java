package com.zenmeria;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
