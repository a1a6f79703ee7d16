/*
 * Sends event batches, fetches protected resources and checks server health over HTTP through an
 * injected RestTemplate, building each URL by appending a fixed or given path to a configurable
 * server URL. sendEvents and testConnection log every failure and return false, while
 * getProtectedData wraps any failure in a checked Exception for the caller to handle.
 */
package bj.asin.bjeTokenDriver.services;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

@Service
public class EventApiService {

    private static final Logger log = LoggerFactory.getLogger(EventApiService.class);

    @Qualifier("restTemplateWithJwt")
    private final RestTemplate restTemplateWithJwt;

    @Value("${etoken.server.url:https://localhost:8443}")
    private String serverUrl;

    /**
     * Envoie un batch d'événements
     */
    public boolean sendEvents(List<Map<String, Object>> events) {
        String url = serverUrl + "/api/events";
        
        try {
            log.debug("Envoi de {} événements au serveur: {}", events.size(), url);
            
            // The whole list goes as a single POST body, and only the response status is used; the
            // body is never read.
            ResponseEntity<String> response = restTemplateWithJwt.postForEntity(
                url, events, String.class
            );
            
            // A non-2xx status that reaches this point without an exception is reported as false
            // rather than thrown.
            if (response.getStatusCode().is2xxSuccessful()) {
                log.info("✅ {} événements synchronisés avec succès", events.size());
                return true;
            } else {
                log.warn("⚠️ Réponse inattendue du serveur: {}", response.getStatusCode());
                return false;
            }
            
        } catch (HttpClientErrorException.Unauthorized e) {
            // A 401 is handled here before the broader HttpClientErrorException clause because it
            // is a subclass of it, so it gets its own message.
            log.error("❌ Non autorisé - Le JWT est peut-être invalide: {}", e.getMessage());
            return false;
        } catch (HttpClientErrorException e) {
            log.error("❌ Erreur HTTP lors de l'envoi des événements: {} - {}", 
                e.getStatusCode(), e.getResponseBodyAsString());
            return false;
        } catch (Exception e) {
            log.error("❌ Erreur lors de l'envoi des événements: {}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Récupère une ressource protégée avec JWT
     */
    public String getProtectedData(String endpoint) throws Exception {
        // The endpoint is concatenated unchanged, so callers must supply the leading slash
        // themselves.
        String url = serverUrl + endpoint;
        
        try {
            log.debug("Récupération de données protégées: {}", url);
            
            // No request entity is passed, so any Authorization header comes only from the
            // template's interceptors.
            ResponseEntity<String> response = restTemplateWithJwt.exchange(
                url, HttpMethod.GET, null, String.class
            );
            
            log.debug("✅ Données récupérées avec succès");
            // Returns null when the response has no body.
            return response.getBody();
            
        } catch (HttpClientErrorException.Unauthorized e) {
            log.error("❌ Non autorisé: {}", e.getMessage());
            // An exception thrown inside one catch clause is not caught by the sibling clause
            // below, so callers see this message rather than the generic one.
            throw new Exception("Authentification requise", e);
        } catch (Exception e) {
            log.error("❌ Erreur lors de la récupération des données: {}", e.getMessage());
            throw new Exception("Échec de la récupération des données", e);
        }
    }

    /**
     * Test de connexion au serveur (health check)
     */
    public boolean testConnection() {
        String url = serverUrl + "/api/health";
        
        try {
            log.info("Test de connexion au serveur: {}", url);
            
            ResponseEntity<String> response = restTemplateWithJwt.exchange(
                url, HttpMethod.GET, null, String.class
            );
            
            if (response.getStatusCode().is2xxSuccessful()) {
                log.info("✅ Connexion au serveur réussie");
                return true;
            } else {
                log.warn("⚠️ Serveur répond avec: {}", response.getStatusCode());
                return false;
            }
            
        } catch (Exception e) {
            // Network errors and error statuses both end here as false, so callers cannot tell an
            // unreachable server from a rejected request.
            log.error("❌ Échec du test de connexion: {}", e.getMessage());
            return false;
        }
    }

    public EventApiService(final RestTemplate restTemplateWithJwt) {
        this.restTemplateWithJwt = restTemplateWithJwt;
    }
}
