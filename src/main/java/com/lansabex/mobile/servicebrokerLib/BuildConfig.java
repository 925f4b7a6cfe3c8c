package com.lansabex.mobile.servicebrokerLib;

public final class BuildConfig {
    public static final String LIBRARY_PACKAGE_NAME = "com.lansabex.mobile.servicebrokerLib";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
}
