/*
 * Checked exception, so callers must catch or declare it; the two-argument constructor keeps the
 * underlying failure as the cause.
 */
package bj.asin.bjeTokenDriver.services.keychain;

/**
 * Erreur d'accès au keychain du système d'exploitation ou au keystore de fallback
 */
public class KeychainException extends Exception {

    public KeychainException(String message) {
        super(message);
    }

    public KeychainException(String message, Throwable cause) {
        super(message, cause);
    }
}
