package bj.asin.bjeTokenDriver.services.auth;

import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * Sets the Bearer header on every request except the three auth endpoints, refreshing the access
 * token when needed.
 */
public class BearerTokenInterceptor implements ClientHttpRequestInterceptor {

    private static final Logger log = LoggerFactory.getLogger(BearerTokenInterceptor.class);

    private final JwtTokenManager tokenManager;
    private final DeviceAuthService authService;
    /**
     * Shared by all threads using this interceptor, so only one refresh runs at a time.
     */
    private final Lock refreshLock = new ReentrantLock();

    public BearerTokenInterceptor(JwtTokenManager tokenManager, DeviceAuthService authService) {
        this.tokenManager = tokenManager;
        this.authService = authService;
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest request,
                                        byte[] body,
                                        ClientHttpRequestExecution execution) throws IOException {

        String uri = request.getURI().toString();
        log.info("interceptor call from : {}", uri);
        // Ne pas injecter de token pour les endpoints d'authentification
        if (isAuthEndpoint(uri)) {
            log.trace("Endpoint d'authentification détecté, pas d'injection de token: {}", uri);
            return execution.execute(request, body);
        }

        try {
            // Obtenir un token valide (rafraîchir si nécessaire)
            String token = getOrRefreshToken();

            // Without a token the request is still sent, with no Authorization header.
            if (token != null && !token.isEmpty()) {
                // Injecter le token dans le header Authorization
                request.getHeaders().setBearerAuth(token);
                log.trace("Token JWT injecté dans la requête: {}", uri);
            } else {
                log.warn("Aucun token disponible pour la requête: {}", uri);
            }
        } catch (Exception e) {
            // Token errors, including a rethrown refresh failure, are swallowed, and the request
            // goes out unauthenticated.
            log.error("Erreur lors de l'obtention du token pour {}: {}", uri, e.getMessage());
            // Continuer quand même, peut-être que la requête n'a pas besoin d'authentification
        }

        // Exécuter la requête
        return execution.execute(request, body);
    }

    /**
     * Obtient un token valide ou le rafraîchit si nécessaire
     */
    private String getOrRefreshToken() throws Exception {
        // Vérifier si un token valide est disponible
        String token = tokenManager.getValidAccessToken();

        // This is the fast path: a valid token is returned without taking the lock.
        if (token != null) {
            return token;
        }

        // Le token est expiré ou proche de l'expiration, essayer de rafraîchir
        if (tokenManager.shouldRefresh() && tokenManager.hasTokens()) {
            // Utiliser un lock pour éviter les rafraîchissements multiples simultanés
            refreshLock.lock();
            try {
                // Double-check après avoir obtenu le lock
                token = tokenManager.getValidAccessToken();
                // Another thread may have refreshed while this one waited for the lock.
                if (token != null) {
                    return token;
                }

                // Rafraîchir le token
                String refreshToken = tokenManager.getRefreshToken();
                if (refreshToken == null) {
                    return null;
                }

                log.debug("Token expiré, rafraîchissement en cours...");
                // The return value of refresh is ignored. The new token is read back from
                // tokenManager, so refresh must update it.
                authService.refresh(refreshToken);

                // Récupérer le nouveau token
                return tokenManager.getValidAccessToken();

            } catch (Exception e) {
                log.error("Échec du rafraîchissement du token: {}", e.getMessage());
                throw e;
            } finally {
                // The lock is released in finally, so a failed refresh does not block later
                // callers.
                refreshLock.unlock();
            }
        }

        // Reached when no refresh is due or no tokens are held.
        return null;
    }

    /**
     * Vérifie si l'URI correspond à un endpoint d'authentification
     * qui ne nécessite pas de token
     */
    private boolean isAuthEndpoint(String uri) {
        // The match is a substring test anywhere in the full URI, query string included.
        return uri.contains("/api/devices/auth/register") ||
                uri.contains("/api/devices/auth/login") ||
                uri.contains("/api/devices/auth/refresh");
    }
}
