/*
 * Fixed build constants: a release build with DEBUG off, version code 5, version name 1.1.4, and
 * the library package name.
 */
package com.galdetix.fasth5;

public final class FastH5BuildConfig {
    public static final boolean DEBUG = false;
    @Deprecated
    public static final String APPLICATION_ID = "com.galdetix.fasth5";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 5;
    public static final String VERSION_NAME = "1.1.4";
    public static final String LIBRARY_PACKAGE_NAME = "com.galdetix.fasth5";
}
