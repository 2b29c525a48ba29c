package com.evvitec.signer.common.utils;

/**
 * Facts about the platform the JVM runs on.
 */
public class PlatformHelper {

    /**
     * True when the os.name system property names Windows.
     */
    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}
