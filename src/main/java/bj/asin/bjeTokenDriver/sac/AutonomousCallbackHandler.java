package bj.asin.bjeTokenDriver.sac;

import bj.asin.bjeTokenDriver.payload.enums.AssuranceLevel;
import bj.asin.bjeTokenDriver.payload.enums.PasswordMemorizationDuration;
import bj.asin.bjeTokenDriver.windows.PasswordPrompt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gestionnaire de callbacks autonome sans injection de dépendance
 * Supporte le multi-session avec un identifiant par certificat
 */
public class AutonomousCallbackHandler implements CallbackHandler {
    
    private static final Logger log = LoggerFactory.getLogger(AutonomousCallbackHandler.class);
    
    // Stockage thread-safe des mots de passe par session/process
    private static final ConcurrentMap<String, SessionInfo> sessionInfos = new ConcurrentHashMap<>();
    
    private final String contextName;
    
    /**
     * Constructeur privé pour forcer l'utilisation des méthodes factory
     */
    private AutonomousCallbackHandler(String contextName) {
        // A null context name falls back to "Authentification".
        this.contextName = contextName != null ? contextName : "Authentification";
    }
    
    /**
     * Méthode handle() requise par l'interface CallbackHandler
     */
    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        // Cette méthode ne devrait normalement pas être appelée car on utilise forSession()
        // ou les méthodes startProcessSession/endProcessSession
        throw new UnsupportedOperationException("Utiliser startProcessSession() et forSession() pour les nouveaux processus, ou les méthodes factory pour la compatibilité");
    }
    
    /**
     * Démarre une nouvelle session de processus et retourne son identifiant
     * Affiche immédiatement une popup si le niveau d'assurance est HIGH
     *
     * @param contextName   Nom du contexte/opération (ex: "Signature de document")
     * @param assuranceLevel Niveau d'assurance
     * @param certificateAlias Alias du certificat dans le token
     * @param duration Durée de mémorisation (affichée dans les logs)
     * @return L'identifiant du processus, ou null si l'authentification est annulée
     */
    public static String startProcessSession(String contextName, AssuranceLevel assuranceLevel, String certificateAlias,
                                             PasswordMemorizationDuration duration) {
        // 1. Nettoyer les sessions expirées
        cleanupExpiredSessions();
        
        // 2. Chercher une session existante
        String sessionKey = createSessionKey(certificateAlias);
        // This returns the same key as sessionKey when a live entry exists. It also returns
        // unvalidated entries, hence the check below.
        String existingSessionId = findExistingSession(certificateAlias);
        
        if (existingSessionId != null) {
            SessionInfo existingSession = sessionInfos.get(existingSessionId);
            if (existingSession != null && existingSession.isValidated()) {
                // Réutiliser directement la session déjà validée
                log.info("Réutilisation de la session validée {} pour le certificat: {}", existingSessionId, certificateAlias);
                return existingSessionId; // Aucune popup si déjà validé
            } else {
                // Session non validée, la nettoyer
                log.debug("Session existante non validée trouvée, création d'une nouvelle session");
                // An unvalidated session at this key is discarded so the user is prompted afresh
                // instead of reusing an untested password.
                invalidateSession(existingSessionId);
            }
        }
        
        // 3. Pas de session réutilisable : créer selon le niveau d'assurance
        log.info("Création d'une nouvelle session pour certificat: {} (contexte: {}, niveau: {}, durée: {})", 
                certificateAlias, contextName, assuranceLevel, duration.getDisplayName());
        
        if (assuranceLevel == AssuranceLevel.HIGH) {
            // NIVEAU HIGH : popup de saisie du mot de passe
            String title = "Authentification - " + contextName + " (Niveau HIGH)";
            PasswordPrompt.PasswordWithDuration result = PasswordPrompt.askPasswordWithDuration(title, "/static/assets/images/logo.png");
            
            // A null result or a null password both mean the user cancelled. No entry is stored
            // and null is returned.
            if (result != null && result.getPassword() != null) {
                // Créer session temporaire (expirant dans 30 secondes) pour validation
                long expirationTime = System.currentTimeMillis() + (30 * 1000); // 30 secondes
                SessionInfo sessionInfo = new SessionInfo(result.getPassword(), contextName, expirationTime, certificateAlias);
                sessionInfo.setShouldMemorize(result.shouldMemorize());
                sessionInfo.setMemorizationDuration(result.getDuration());
                sessionInfo.setValidated(false); // Session non validée
                // put replaces any entry already under this key.
                sessionInfos.put(sessionKey, sessionInfo);
                
                log.info("Session temporaire NON VALIDÉE créée pour certificat {} (expiration: 30s)", certificateAlias);
                return sessionKey;
            } else {
                log.warn("Authentification annulée pour la session {} (niveau HIGH)", certificateAlias);
                return null; // Authentification annulée
            }
        } else {
            // NIVEAU < HIGH : pas de mot de passe en mémoire, session vide
            long expirationTime = System.currentTimeMillis() + PasswordMemorizationDuration.getDefault().getMilliseconds();
            // An empty password is stored, so SessionCallbackHandler supplies an empty char array,
            // not an IOException.
            SessionInfo sessionInfo = new SessionInfo(new char[0], contextName, expirationTime, certificateAlias);
            sessionInfos.put(sessionKey, sessionInfo);
            
            log.debug("Session créée sans mot de passe pour certificat {} niveau {} (durée par défaut: {}, expiration: {})", 
                    certificateAlias, assuranceLevel, PasswordMemorizationDuration.getDefault().getDisplayName(), new Date(expirationTime));
            return sessionKey;
        }
    }
    
    /**
     * Méthode surchargée avec durée de mémorisation par défaut
     */
    public static String startProcessSession(String contextName, AssuranceLevel assuranceLevel, String certificateAlias) {
        return startProcessSession(contextName, assuranceLevel, certificateAlias, PasswordMemorizationDuration.getDefault());
    }
    
    /**
     * Termine une session de processus et nettoie le mot de passe mémorisé
     * 
     * @param sessionId L'identifiant du processus à terminer
     */
    public static void endProcessSession(String sessionId) {
        if (sessionId == null) {
            return;
        }
        
        // Removing before wiping means no other lookup can obtain this entry once its password is
        // being cleared.
        SessionInfo sessionInfo = sessionInfos.remove(sessionId);
        if (sessionInfo != null) {
            sessionInfo.clearPassword();
            log.info("Session {} terminée pour contexte: {}", sessionId, sessionInfo.getContextName());
        }
    }
    
    /**
     * Invalide une session (en cas de mot de passe incorrect)
     * 
     * @param sessionId L'identifiant du processus à invalider
     */
    public static void invalidateSession(String sessionId) {
        if (sessionId != null) {
            SessionInfo sessionInfo = sessionInfos.remove(sessionId);
            if (sessionInfo != null) {
                sessionInfo.clearPassword();
                log.warn("Session {} invalidée (mot de passe incorrect)", sessionId);
            }
        }
    }
    
    /**
     * Relance une popup de mot de passe avec un message d'erreur
     * 
     * @param contextName Nom du contexte/opération
     * @param certificateAlias Alias du certificat
     * @param errorMessage Message d'erreur à afficher
     * @param attemptNumber Numéro de la tentative actuelle (0-based)
     * @param maxAttempts Nombre maximum de tentatives autorisées
     * @return Nouvel identifiant de session, ou null si annulé
     */
    public static String retryPasswordPrompt(String contextName, String certificateAlias, String errorMessage, 
                                           int attemptNumber, int maxAttempts) {
        
        // attemptNumber is 0-based. With maxAttempts 3, attempts 0, 1 and 2 prompt (logged 1/3 to
        // 3/3), and 3 returns null.
        if (attemptNumber >= maxAttempts) {
            log.error("Nombre maximum de tentatives atteint ({}) pour le certificat: {}", maxAttempts, certificateAlias);
            return null;
        }
        
        log.info("Demande de réauthentification (tentative {}/{}) pour certificat: {}", 
                attemptNumber + 1, maxAttempts, certificateAlias);
        
        // Afficher la popup avec message d'erreur
        String title = "Authentification - " + contextName + " (Niveau HIGH)";
        PasswordPrompt.PasswordWithDuration result = PasswordPrompt.askPasswordWithDuration(title, "/static/assets/images/logo.png", errorMessage, attemptNumber);
        
        if (result != null && result.getPassword() != null) {
            // Créer une nouvelle session avec le nouveau mot de passe
            String sessionKey = createSessionKey(certificateAlias);
            // Session temporaire NON VALIDÉE (expiration 30 secondes)
            long expirationTime = System.currentTimeMillis() + (30 * 1000); // 30 secondes
            SessionInfo sessionInfo = new SessionInfo(result.getPassword(), contextName, expirationTime, certificateAlias);
            sessionInfo.setShouldMemorize(result.shouldMemorize());
            sessionInfo.setMemorizationDuration(result.getDuration());
            sessionInfo.setValidated(false); // Session non validée
            
            // This overwrites whatever session is under the same key, including one invalidated by
            // the caller.
            sessionInfos.put(sessionKey, sessionInfo);
            
            log.debug("Session temporaire NON VALIDÉE créée pour tentative {}/{} (expiration: 30s)", attemptNumber + 1, maxAttempts);
            return sessionKey;
        } else {
            log.warn("Réauthentification annulée pour le certificat: {}", certificateAlias);
            return null;
        }
    }
    
    /**
     * Valide et mémorise une session après succès de l'opération
     * 
     * @param sessionId L'identifiant du processus à valider
     */
    public static void validateAndMemorizeSession(String sessionId) {
        if (sessionId == null) {
            return;
        }
        
        SessionInfo sessionInfo = sessionInfos.get(sessionId);
        if (sessionInfo == null) {
            return;
        }
        
        // This flag is set even if the entry has already expired. Without memorization, the entry
        // keeps its 30-second expiry, so startProcessSession can only reuse it within that window.
        sessionInfo.setValidated(true);
        
        // Si l'utilisateur a demandé la mémorisation, recréer la session avec la bonne durée
        if (sessionInfo.getShouldMemorize()) {
            PasswordMemorizationDuration duration = sessionInfo.getMemorizationDuration();
            long newExpirationTime = System.currentTimeMillis() + duration.getMilliseconds();
            
            // Expiration is final, so a longer lifetime needs a new SessionInfo. With a 900000 ms
            // duration, the new expiry is now + 900000.
            SessionInfo newSessionInfo = new SessionInfo(sessionInfo.getPassword(), 
                                                       sessionInfo.getContextName(), 
                                                       newExpirationTime, 
                                                       sessionInfo.getCertificateAlias());
            newSessionInfo.setValidated(true);
            newSessionInfo.setShouldMemorize(true);
            newSessionInfo.setMemorizationDuration(duration);
            
            // Remplacer la session temporaire par la session définitive
            sessionInfos.put(sessionId, newSessionInfo);
            
            log.info("✅ Session {} validée et mémorisée pour {} (expiration: {})", 
                    sessionId, duration.getDisplayName(), new Date(newExpirationTime));
        } else {
            // Pas de mémorisation : la session va expirer naturellement après sa durée
            log.info("✅ Session {} validée (pas de mémorisation, expiration après utilisation)", sessionId);
        }
    }
    
    /**
     * Factory method pour créer un CallbackHandler spécifique à une session
     * 
     * @param sessionId L'identifiant du processus
     * @return Une instance de CallbackHandler pour cette session
     */
    public static CallbackHandler forSession(String sessionId) {
        // The session is looked up only when handle runs, so a session ended or replaced in
        // between is what the handler sees.
        return new SessionCallbackHandler(sessionId);
    }
    
    /**
     * Vérifie si un mot de passe est en mémoire pour une session
     * 
     * @param sessionId L'identifiant du processus
     * @return Le mot de passe en mémoire, ou null s'il n'y en a pas
     */
    public static char[] getSessionPassword(String sessionId) {
        if (sessionId == null) {
            return null;
        }
        
        SessionInfo sessionInfo = sessionInfos.get(sessionId);
        if (sessionInfo == null) {
            return null;
        }
        
        // An expired entry is removed and wiped on read, so a stale password is never returned.
        if (sessionInfo.isExpired()) {
            log.debug("Session {} expirée, suppression automatique", sessionId);
            endProcessSession(sessionId);
            return null;
        }
        
        // This is a copy. The caller may wipe it without affecting the stored password. Sessions
        // below HIGH give an empty array, not null.
        return sessionInfo.getPassword();
    }
    
    /**
     * Ferme toutes les sessions (nettoyage complet)
     */
    public static void clearAllSessions() {
        // Passwords are overwritten before the map is emptied, so no entry is dropped with its
        // characters intact.
        for (SessionInfo sessionInfo : sessionInfos.values()) {
            sessionInfo.clearPassword();
        }
        sessionInfos.clear();
        log.info("Toutes les sessions ont été fermées");
    }
    
    /**
     * Récupère la liste des sessions actives
     * 
     * @return Liste des IDs de sessions actives
     */
    public static List<String> getActiveSessions() {
        cleanupExpiredSessions();
        // This is a snapshot taken after purging expired entries. Later changes to the map do not
        // affect it.
        return new ArrayList<>(sessionInfos.keySet());
    }
    
    /**
     * Vérifie s'il existe une session non expirée pour un certificat donné
     * 
     * @param certificateAlias Alias du certificat 
     * @return L'identifiant de session si une session non expirée existe, null sinon
     */
    public static String findExistingSession(String certificateAlias) {
        // Expired entries are purged first, so a stale entry at this key is never reported.
        cleanupExpiredSessions(); // Nettoyer d'abord
        
        String sessionKey = createSessionKey(certificateAlias);
        SessionInfo sessionInfo = sessionInfos.get(sessionKey);
        
        if (sessionInfo != null && !sessionInfo.isExpired()) {
            log.debug("Session existante trouvée pour le certificat {} : {}", certificateAlias, sessionKey);
            return sessionKey;
        }
        
        log.debug("Aucune session valide trouvée pour le certificat {}", certificateAlias);
        return null;
    }
    
    /**
     * Crée une clé de session basée sur l'utilisateur système et l'alias du certificat
     */
    private static String createSessionKey(String certificateAlias) {
        String userName = System.getProperty("user.name");
        // Keys combine the OS user with the alias, every non-alphanumeric character becoming "_".
        // User "u1" with alias "Sign Cert" gives "u1_Sign_Cert". Aliases "a.b" and "a-b" map to
        // the same key and share one session. A null alias uses "default".
        String normalizedAlias = certificateAlias != null ? certificateAlias.replaceAll("[^a-zA-Z0-9]", "_") : "default";
        return userName + "_" + normalizedAlias;
    }
    
    /**
     * Nettoie les sessions expirées automatiquement
     */
    public static void cleanupExpiredSessions() {
        // Keys are collected first so the count of removed sessions can be logged afterwards.
        List<String> expiredSessions = new ArrayList<>();
        
        for (Map.Entry<String, SessionInfo> entry : sessionInfos.entrySet()) {
            if (entry.getValue().isExpired()) {
                expiredSessions.add(entry.getKey());
            }
        }
        
        for (String sessionId : expiredSessions) {
            log.debug("Nettoyage de la session expirée: {}", sessionId);
            // endProcessSession also wipes the password, not just the map entry.
            endProcessSession(sessionId);
        }
        
        if (!expiredSessions.isEmpty()) {
            log.info("{} session(s) expirée(s) nettoyée(s)", expiredSessions.size());
        }
    }
    
    /**
     * Informations d'une session (mot de passe + contexte)
     */
    private static class SessionInfo {
        private char[] password;
        private final String contextName;
        private final long expirationTime;
        private final String certificateAlias;
        private boolean shouldMemorize = false;
        /**
         * The default applies until a prompt result sets the duration.
         */
        private PasswordMemorizationDuration memorizationDuration = PasswordMemorizationDuration.getDefault();
        /**
         * Entries start unvalidated. Only validateAndMemorizeSession sets this to true.
         */
        private boolean validated = false; // Indique si l'opération a réussi
        
        public SessionInfo(char[] password, String contextName, long expirationTime) {
            // No alias is recorded for entries built this way.
            this(password, contextName, expirationTime, null);
        }
        
        public SessionInfo(char[] password, String contextName, long expirationTime, String certificateAlias) {
            // The array is copied, so the caller may wipe its own array. Null becomes an empty
            // password.
            this.password = password != null ? password.clone() : new char[0];
            this.contextName = contextName;
            this.expirationTime = expirationTime;
            this.certificateAlias = certificateAlias;
            // Session créée = temporaire jusqu'à validation
        }
        
        public char[] getPassword() {
            // Each read gets its own copy. After clearPassword this returns null.
            return password != null ? password.clone() : null;
        }
        
        public String getContextName() {
            return contextName;
        }
        
        public long getExpirationTime() {
            return expirationTime;
        }
        
        public boolean isExpired() {
            // Strictly greater than, so an entry is still valid at exactly its expiration
            // millisecond.
            return System.currentTimeMillis() > expirationTime;
        }
        
        public String getCertificateAlias() {
            return certificateAlias;
        }
        
        public boolean getShouldMemorize() {
            return shouldMemorize;
        }
        
        public void setShouldMemorize(boolean shouldMemorize) {
            this.shouldMemorize = shouldMemorize;
        }
        
        public PasswordMemorizationDuration getMemorizationDuration() {
            return memorizationDuration;
        }
        
        public void setMemorizationDuration(PasswordMemorizationDuration memorizationDuration) {
            this.memorizationDuration = memorizationDuration;
        }
        
        public boolean isValidated() {
            return validated;
        }
        
        public void setValidated(boolean validated) {
            this.validated = validated;
        }
        
        public void clearPassword() {
            if (password != null) {
                // The characters are overwritten before the reference is dropped, so the password
                // does not linger in this array.
                Arrays.fill(password, ' ');
                password = null;
            }
        }
    }
    
    /**
     * CallbackHandler spécifique à une session utilisant le mot de passe mémorisé
     */
    private static class SessionCallbackHandler implements CallbackHandler {
        
        private final String sessionId;
        
        public SessionCallbackHandler(String sessionId) {
            this.sessionId = sessionId;
        }
        
        @Override
        public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
            
            for (Callback callback : callbacks) {
                if (callback instanceof PasswordCallback) {
                    PasswordCallback passwordCallback = (PasswordCallback) callback;
                    
                    // Récupérer le mot de passe mémorisé pour cette session
                    SessionInfo sessionInfo = sessionInfos.get(sessionId);
                    // This handler never prompts. Expiry or absence surfaces as an IOException so
                    // the caller can drive retryPasswordPrompt itself.
                    if (sessionInfo == null || sessionInfo.isExpired()) {
                        // Session expirée ou inexistante - NE PAS afficher la popup ici !
                        if (sessionInfo != null && sessionInfo.isExpired()) {
                            log.debug("Session {} expirée lors du callback", sessionId);
                            endProcessSession(sessionId);
                        }
                        throw new IOException("Session expirée ou inexistante: " + sessionId);
                    } else {
                        // Utiliser le mot de passe existant
                        char[] password = sessionInfo.getPassword();
                        passwordCallback.setPassword(password);
                        log.debug("Mot de passe fourni pour session: {}", sessionId);
                    }
                    
                } else if (callback instanceof NameCallback) {
                    NameCallback nameCallback = (NameCallback) callback;
                    // A fixed name is given because only the password identifies the session here.
                    nameCallback.setName("user");
                    
                } else {
                    // Any other callback type aborts the whole call. Callbacks earlier in the
                    // array stay filled.
                    throw new UnsupportedCallbackException(callback,
                            "Type de callback non supporté: " + callback.getClass().getName());
                }
            }
        }
    }
}
