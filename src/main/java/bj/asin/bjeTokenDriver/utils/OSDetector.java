/*
 * Maps the JVM's os.name property to one of four OS families by lower-case substring tests,
 * checked in a fixed order and falling back to UNKNOWN.
 */
package bj.asin.bjeTokenDriver.utils;

import java.util.Locale;

/**
 * Détection du système d'exploitation courant à partir de la propriété os.name
 */
public class OSDetector {

    public enum OSType {
        WINDOWS,
        MACOS,
        LINUX,
        UNKNOWN
    }

    public static OSType detectOS() {
        // Locale.ROOT keeps the lower-casing the same whatever the default locale is.
        String osName = getOSName().toLowerCase(Locale.ROOT);
        if (osName.contains("win")) {
            return OSType.WINDOWS;
        } else if (osName.contains("mac")) {
            return OSType.MACOS;
        } else if (osName.contains("nux") || osName.contains("nix")) {
            return OSType.LINUX;
        }
        // Any name with none of the substrings gives UNKNOWN, including the "unknown" default of
        // getOSName.
        return OSType.UNKNOWN;
    }

    public static String getOSName() {
        return System.getProperty("os.name", "unknown");
    }
}
