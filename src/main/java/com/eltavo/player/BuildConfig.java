package com.eltavo.player;

/**
 * Auto-generated Build configuration
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.eltavo.player";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "2.5.1";
    public static final int VERSION_CODE = 178;
    
    // Default server URL
    public static final String DEFAULT_SERVER_URL = "https://display-host.example";
}
