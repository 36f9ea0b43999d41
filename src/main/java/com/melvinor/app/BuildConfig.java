package com.melvinor.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
