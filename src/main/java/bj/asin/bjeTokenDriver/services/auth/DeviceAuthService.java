/*
 * Client side of device authentication against a remote server: register, login and refresh each
 * POST a JSON body to a path under serverUrl. Each one accepts only one exact success status with
 * a non-null body, and on success passes the returned access token, refresh token and expiresIn to
 * the shared JwtTokenManager. Failures are logged and rethrown as plain Exception with the cause
 * attached, and 4xx replies put their status in the message. getValidAccessToken ties these
 * together: it returns the cached token while the manager still accepts it, otherwise it refreshes
 * with the stored refresh token, and when nothing usable is left it throws so the caller must log
 * in or register again.
 */
package bj.asin.bjeTokenDriver.services.auth;

import bj.asin.bjeTokenDriver.dtos.request.LoginRequest;
import bj.asin.bjeTokenDriver.dtos.request.RefreshRequest;
import bj.asin.bjeTokenDriver.dtos.request.RegistrationRequest;
import bj.asin.bjeTokenDriver.dtos.response.LoginResponse;
import bj.asin.bjeTokenDriver.dtos.response.RefreshResponse;
import bj.asin.bjeTokenDriver.dtos.response.RegistrationResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * Service d'authentification de device (client)
 * Communique avec le serveur pour enregistrer, login et rafraîchir les tokens JWT
 */
@Service
public class DeviceAuthService {

    private static final Logger log = LoggerFactory.getLogger(DeviceAuthService.class);

    private final RestTemplate restTemplate;
    /**
     * Shared token store: every successful call here overwrites its contents, and a 401 on refresh
     * clears them.
     */
    private final JwtTokenManager tokenManager;

    /**
     * Base URL for all three endpoints, read from server.auth.url with a local default. Paths are
     * appended by plain concatenation, so a trailing slash in the property yields a double slash.
     */
    @Value("${server.auth.url:https://localhost:8443}")
    private String serverUrl;

    /**
     * The qualifier selects the RestTemplate bean named restTemplate, so that bean's configuration
     * decides which failures reach the catch blocks below.
     */
    public DeviceAuthService(@Qualifier("restTemplate") RestTemplate restTemplate,
                            JwtTokenManager tokenManager) {
        this.restTemplate = restTemplate;
        this.tokenManager = tokenManager;
    }

    /**
     * Enregistre un nouveau device
     */
    public RegistrationResponse register(RegistrationRequest request) throws Exception {
        String url = serverUrl + "/api/devices/auth/register";

        try {
            log.info("Enregistrement du device au serveur: {}", request.getMachineId());

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);

            HttpEntity<RegistrationRequest> entity = new HttpEntity<>(request, headers);

            ResponseEntity<RegistrationResponse> response = restTemplate.exchange(
                url, HttpMethod.POST, entity, RegistrationResponse.class);

            // Only 201 Created counts as success here; a 200, any other 2xx status, or an empty
            // body falls to the else branch.
            if (response.getStatusCode() == HttpStatus.CREATED && response.getBody() != null) {
                // Tokens are stored before returning, so a following getValidAccessToken sees them
                // at once; their expiry is counted from this local moment.
                RegistrationResponse regResponse = response.getBody();

                // Stocker les tokens
                tokenManager.storeTokens(
                    regResponse.getAccessToken(),
                    regResponse.getRefreshToken(),
                    regResponse.getExpiresIn()
                );

                log.info("✅ Device enregistré avec succès: {}", regResponse.getMachineId());
                return regResponse;
            } else {
                // This exception is caught by the generic catch below and rethrown as "Erreur
                // d'enregistrement", so callers find the status message in the cause.
                throw new Exception("Enregistrement échoué: " + response.getStatusCode());
            }

        } catch (HttpClientErrorException.Conflict e) {
            // A 409 reply is reported as an already registered device. This subclass catch must
            // stay above the general HttpClientErrorException catch, or Java rejects it as
            // unreachable.
            log.error("❌ Device déjà enregistré");
            throw new Exception("Device déjà enregistré", e);
        } catch (HttpClientErrorException e) {
            // Other 4xx replies keep both status and response body in the log, but the thrown
            // message carries only the status.
            log.error("❌ Erreur HTTP lors de l'enregistrement: {} - {}", e.getStatusCode(), e.getResponseBodyAsString());
            throw new Exception("Erreur d'enregistrement: " + e.getStatusCode(), e);
        } catch (Exception e) {
            // Catches everything else, including connection failures and the non-success exception
            // raised in the try block, and wraps it once more.
            log.error("❌ Erreur lors de l'enregistrement: {}", e.getMessage(), e);
            throw new Exception("Erreur d'enregistrement", e);
        }
    }

    /**
     * Authentifie un device existant
     */
    public LoginResponse login(LoginRequest request) throws Exception {
        String url = serverUrl + "/api/devices/auth/login";

        try {
            log.info("Login du device: {}", request.getMachineId());

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);

            HttpEntity<LoginRequest> entity = new HttpEntity<>(request, headers);

            ResponseEntity<LoginResponse> response = restTemplate.exchange(
                url, HttpMethod.POST, entity, LoginResponse.class);

            // Login accepts only 200 OK with a body and, like register, replaces whatever tokens
            // were held before.
            if (response.getStatusCode() == HttpStatus.OK && response.getBody() != null) {
                LoginResponse loginResponse = response.getBody();

                // Stocker les tokens
                tokenManager.storeTokens(
                    loginResponse.getAccessToken(),
                    loginResponse.getRefreshToken(),
                    loginResponse.getExpiresIn()
                );

                log.info("✅ Login réussi: {}", loginResponse.getMachineId());
                return loginResponse;
            } else {
                throw new Exception("Login échoué: " + response.getStatusCode());
            }

        } catch (HttpClientErrorException.Unauthorized e) {
            // A 401 means the credentials were rejected; unlike refresh, existing stored tokens
            // are left untouched.
            log.error("❌ Credentials invalides");
            throw new Exception("Credentials invalides", e);
        } catch (HttpClientErrorException e) {
            log.error("❌ Erreur HTTP lors du login: {} - {}", e.getStatusCode(), e.getResponseBodyAsString());
            throw new Exception("Erreur de login: " + e.getStatusCode(), e);
        } catch (Exception e) {
            log.error("❌ Erreur lors du login: {}", e.getMessage(), e);
            throw new Exception("Erreur de login", e);
        }
    }

    /**
     * Rafraîchit l'access token
     */
    public RefreshResponse refresh(String refreshToken) throws Exception {
        String url = serverUrl + "/api/devices/auth/refresh";

        try {
            log.debug("Rafraîchissement du token JWT");

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);

            // Only the refresh token is sent; this request object is serialized as the JSON body.
            RefreshRequest request = RefreshRequest.builder()
                .refreshToken(refreshToken)
                .build();

            HttpEntity<RefreshRequest> entity = new HttpEntity<>(request, headers);

            ResponseEntity<RefreshResponse> response = restTemplate.exchange(
                url, HttpMethod.POST, entity, RefreshResponse.class);

            if (response.getStatusCode() == HttpStatus.OK && response.getBody() != null) {
                // storeTokens replaces both tokens, so afterwards the manager holds whatever
                // refresh token the server returned, null included.
                RefreshResponse refreshResponse = response.getBody();

                // Mettre à jour les tokens
                tokenManager.storeTokens(
                    refreshResponse.getAccessToken(),
                    refreshResponse.getRefreshToken(),
                    refreshResponse.getExpiresIn()
                );

                log.debug("✅ Token rafraîchi avec succès");
                return refreshResponse;
            } else {
                throw new Exception("Rafraîchissement échoué: " + response.getStatusCode());
            }

        } catch (HttpClientErrorException.Unauthorized e) {
            // A 401 means the refresh token is no longer accepted. Clearing all tokens makes
            // hasTokens false, so the next getValidAccessToken fails at once without another
            // network call.
            log.error("❌ Refresh token invalide ou expiré");
            tokenManager.clearTokens();
            throw new Exception("Refresh token invalide", e);
        } catch (HttpClientErrorException e) {
            log.error("❌ Erreur HTTP lors du rafraîchissement: {} - {}", e.getStatusCode(), e.getResponseBodyAsString());
            throw new Exception("Erreur de rafraîchissement: " + e.getStatusCode(), e);
        } catch (Exception e) {
            log.error("❌ Erreur lors du rafraîchissement: {}", e.getMessage(), e);
            throw new Exception("Erreur de rafraîchissement", e);
        }
    }

    /**
     * Obtient un token valide (rafraîchit si nécessaire)
     */
    public String getValidAccessToken() throws Exception {
        // Non-null only while the token is more than 30 seconds from its stored expiry.
        String token = tokenManager.getValidAccessToken();

        if (token != null) {
            return token;
        }

        // Token expiré ou absent, tenter de rafraîchir
        if (tokenManager.hasTokens()) {
            // hasTokens requires both tokens, so a state holding only a refresh token never
            // reaches this refresh path.
            String refreshToken = tokenManager.getRefreshToken();
            if (refreshToken != null) {
                try {
                    // refresh stores the new tokens itself and the second read picks them up. If
                    // the server granted 30 seconds or less, that read returns null, and so does
                    // this method.
                    refresh(refreshToken);
                    return tokenManager.getValidAccessToken();
                } catch (Exception e) {
                    // Any refresh failure, including the 401 that cleared the tokens, surfaces as
                    // one exception with the original as its cause.
                    log.warn("Échec du rafraîchissement du token: {}", e.getMessage());
                    throw new Exception("Token expiré et rafraîchissement échoué", e);
                }
            }
        }

        // Reached when no tokens were stored, they were cleared, or the refresh token is null; the
        // caller must call login or register.
        throw new Exception("Aucun token valide disponible, ré-authentification nécessaire");
    }
}
