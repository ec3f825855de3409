package com.gemius.sdk;

public final class BuildConfig {
    public static final boolean DEBUG = false;

    /** Package name of the library */
    public static final String LIBRARY_PACKAGE_NAME = "com.gemius.sdk";

    /** Value of release / debug */
    public static final String BUILD_TYPE = "release";

    /** Currently used SDK version */
    public static final String GEMIUS_SDK_VERSION = "2.0.7";

    /** SDK version code */
    public static final String GEMIUS_SDK_VERSION_CODE = "200007";
}
