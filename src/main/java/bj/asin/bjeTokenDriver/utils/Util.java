/*
 * Static helpers of the desktop program: a slug for names, bundled sounds, the window logo, the
 * calling page's origin, a network check and hex encoding. Resources are read from the classpath
 * under /static/assets. Sound and network failures are logged through slf4j and turned into a
 * silent return or false, so callers never see them as exceptions.
 */
package bj.asin.bjeTokenDriver.utils;

import bj.asin.bjeTokenDriver.BjEtokenDriverApplication;

import java.awt.Window;
import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.NetworkInterface;
import java.net.URL;
import java.text.Normalizer;
import java.util.Collections;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Util {

    private static final Logger log = LoggerFactory.getLogger(Util.class);
    private static final String LOGO = "/static/assets/images/logo.png";
    private static final String SOUNDS = "/static/assets/sounds/";

    /**
     * Turns a file name into lower-case ASCII words joined by '-': "Rapport Été 2024" gives
     * "rapport-ete-2024".
     */
    public static String toSlug(String input) {
        // NFD splits an accented letter into its base letter plus combining marks, which \p{M}
        // then removes, so "É" becomes "E" before the ASCII filter runs.
        String ascii = Normalizer.normalize(input, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        // Each run of other characters becomes a single '-', so '_' and digits survive. Leading
        // and trailing dashes are stripped, and lower-casing comes last.
        return ascii.replaceAll("[^A-Za-z0-9_]+", "-")
                .replaceAll("^-+|-+$", "")
                .toLowerCase(Locale.ROOT);
    }

    /**
     * Plays a sound of the application's resources. A missing sound or audio device is logged,
     * never thrown.
     */
    public static void playSound(String resource) {
        // getResourceAsStream returns null for a missing sound, which is handled below rather than
        // through the catch.
        try (InputStream in = Util.class.getResourceAsStream(SOUNDS + resource)) {
            if (in == null) {
                log.warn("Son introuvable: {}", resource);
                return;
            }
            Clip clip = AudioSystem.getClip();
            // Buffering gives the stream the mark/reset support that AudioSystem needs to probe
            // the audio format.
            clip.open(AudioSystem.getAudioInputStream(new BufferedInputStream(in)));
            // start returns at once, and playback goes on in the audio system's own thread.
            clip.start();
        } catch (Exception e) {
            log.warn("Impossible de jouer le son {}: {}", resource, e.getMessage());
        }
    }

    /**
     * Sets the application logo as the icon of the window.
     */
    public static void setIcon(Window window) {
        // The logo is resolved against BjEtokenDriverApplication's class. A missing file leaves
        // the window's current icon in place.
        URL iconURL = BjEtokenDriverApplication.class.getResource(LOGO);
        if (iconURL != null) {
            window.setIconImage(new ImageIcon(iconURL).getImage());
        }
    }

    /**
     * Origin of the web page behind the request (Origin header, else Referer); null when no
     * request is bound to the current thread.
     */
    public static String getClientOrigin(HttpServletRequest request) {
        // Origin wins here, while RequestInfoExtractor prefers Referer, so the two can report
        // different pages for the same request.
        try {
            String origin = request.getHeader("Origin");
            return origin != null ? origin : request.getHeader("Referer");
        } catch (IllegalStateException e) {
            return null;
        }
    }

    /**
     * True when a network interface other than the loopback is up.
     */
    public static boolean isInternetAvailable() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Any interface that is up and not loopback counts, whether or not it has a route
                // outward. An error while listing also yields false.
                if (ni.isUp() && !ni.isLoopback()) {
                    return true;
                }
            }
        } catch (Exception e) {
            log.warn("Impossible de lire les interfaces réseau: {}", e.getMessage());
        }
        return false;
    }

    /**
     * Gives two lower-case hex digits per byte, in order, and an empty array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // %02x prints a negative byte as its unsigned value, so -1 gives "ff" and 10 gives
            // "0a".
            sb.append(String.format(Locale.ROOT, "%02x", b));
        }
        return sb.toString();
    }
}
