/*
 * Holds one access token, one refresh token and the access token's expiry in memory. A read-write
 * lock lets many readers check validity while storeTokens and clearTokens replace all three fields
 * together. Validity is judged against the local clock, with a 30-second margin in
 * getValidAccessToken and a one-minute margin in shouldRefresh.
 */
package bj.asin.bjeTokenDriver.services.auth;

import java.time.LocalDateTime;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Gestionnaire de tokens JWT pour le client
 * Stocke et gère l'access token et le refresh token en mémoire
 */
@Component
public class JwtTokenManager {

    private static final Logger log = LoggerFactory.getLogger(JwtTokenManager.class);

    /**
     * Writers take the write lock, so a locked reader never sees a new access token paired with an
     * old expiry.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    private String accessToken;
    private String refreshToken;
    private LocalDateTime accessTokenExpiry;

    /**
     * Stocke les tokens
     */
    public void storeTokens(String accessToken, String refreshToken, int expiresInSeconds) {
        lock.writeLock().lock();
        try {
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            // Expiry is counted from the moment of storage: expiresIn 3600 stored at 10:00:00
            // gives 11:00:00. A value of 0 or below makes the token unusable at once.
            this.accessTokenExpiry = LocalDateTime.now().plusSeconds(expiresInSeconds);

            log.debug("Tokens JWT stockés (expire dans {} secondes)", expiresInSeconds);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Récupère l'access token si valide
     */
    public String getValidAccessToken() {
        lock.readLock().lock();
        try {
            if (accessToken == null || accessTokenExpiry == null) {
                return null;
            }

            // Vérifier si le token est encore valide (avec marge de 30 secondes)
            if (LocalDateTime.now().plusSeconds(30).isBefore(accessTokenExpiry)) {
                return accessToken;
            }

            // Token expiré, besoin de rafraîchir
            log.debug("Access token expiré ou proche de l'expiration");
            return null;

        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Récupère le refresh token
     */
    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * Vérifie si le token doit être rafraîchi
     */
    public boolean shouldRefresh() {
        lock.readLock().lock();
        try {
            if (accessToken == null || accessTokenExpiry == null) {
                return true;
            }

            // Rafraîchir si moins d'1 minute avant l'expiration
            return LocalDateTime.now().plusMinutes(1).isAfter(accessTokenExpiry);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Efface les tokens
     */
    public void clearTokens() {
        lock.writeLock().lock();
        try {
            this.accessToken = null;
            this.refreshToken = null;
            this.accessTokenExpiry = null;

            log.info("Tokens JWT effacés");
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Vérifie si des tokens sont stockés
     */
    public boolean hasTokens() {
        lock.readLock().lock();
        try {
            // Both tokens must be present; a refresh token alone counts as having no tokens.
            return accessToken != null && refreshToken != null;
        } finally {
            lock.readLock().unlock();
        }
    }

    public String getAccessToken() {
        return accessToken;
    }
}
