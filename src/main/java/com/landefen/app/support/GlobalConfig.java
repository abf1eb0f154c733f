/*
 * Process-wide static settings; AppLogger copies debugMode into its enabled flag when it loads.
 */
package com.landefen.app.support;

/**
 * Global setting
 */
public class GlobalConfig {
    public static String channel;
    public static boolean debugMode;
    public static boolean releaseMode;
}
