/*
 * Builds the SigningContext for one signature. It reads the required assurance level for the alias
 * from ConsentUtils and opens a single authentication session through AutonomousCallbackHandler.
 * It then loads the keystore, key, certificate, chain and user name. HIGH level goes through the
 * token keystore and allows up to three password entries, and each retry replaces the session.
 * Every other level uses certificateManager.getKeyStore once, with no retry. The returned context
 * carries the session id that finally succeeded, which can differ from the first one, along with
 * the possibly replaced alias and the keystore's provider name.
 */
package bj.asin.bjeTokenDriver.utils;

import bj.asin.bjeTokenDriver.exceptions.TokenException;
import bj.asin.bjeTokenDriver.models.KeyModel;
import bj.asin.bjeTokenDriver.payload.enums.AssuranceLevel;
import bj.asin.bjeTokenDriver.sac.AutonomousCallbackHandler;
import bj.asin.bjeTokenDriver.sac.CertificateManager;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper pour l'acquisition du contexte de signature (mot de passe, keystore,
 * clé privée, etc.).
 */
public final class SigningAuthHelper {

    private static final Logger log = LoggerFactory.getLogger(SigningAuthHelper.class);
    /**
     * A single shared instance serves both branches to extract the user name from the X509
     * certificate.
     */
    private static final LocalCertificateUtil certificateUtil = new LocalCertificateUtil();

    /**
     * Has only static members, so it is never instantiated.
     */
    private SigningAuthHelper() {}

    /**
     * Acquiert le contexte de signature pour l'alias donné (mot de passe, keystore, clé privée, nom utilisateur, etc.).
     */
    public static SigningContext acquireSigningContext(String initialAlias, CertificateManager certificateManager,
            ConsentUtils consentUtils) throws GeneralSecurityException, TokenException {

        // Kept mutable because both branches can replace it with the alias of the first key found
        // at the required level. The caller's alias is always used to look up the authentication
        // context.
        String alias = initialAlias;
        ConsentUtils.AuthenticationContext authContext = consentUtils.getAuthenticationContext(alias);
        String contextName = authContext.getContextName();
        AssuranceLevel requiredLevel = authContext.getAssuranceLevel();

        // Démarrer une session unique pour tout le processus de signature
        String sessionId = AutonomousCallbackHandler.startProcessSession(contextName, requiredLevel, alias);
        // A null session id means the prompt was cancelled. This comes out as an unchecked
        // RuntimeException rather than a TokenException, so callers that catch only the declared
        // exceptions do not see it.
        if (sessionId == null) {
            throw new RuntimeException("Authentification annulée par l'utilisateur");
        }

        // The branch that runs fills these in. Both branches either assign keyStore or throw, so
        // the provider lookup at the end always has a keystore.
        KeyStore keyStore = null;
        PrivateKey privateKey = null;
        X509Certificate x509Certificate = null;
        Certificate[] certificateChain = null;
        String name = null;

        // Gérer le cas spécial des certificats HIGH
        if (requiredLevel == AssuranceLevel.HIGH) {

            // Example with 3: attempts 0 and 1 may re-prompt after a password failure, and attempt
            // 2 rethrows. The user therefore gets at most three password entries.
            final int MAX_ATTEMPTS = 3;

            // The loop ends only through the break on success or through a throw. The last attempt
            // never reaches continue, so control cannot fall past the loop with the fields still
            // empty.
            for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
                try {
                    log.info("Tentative d'authentification {}/{}", attempt + 1, MAX_ATTEMPTS);

                    log.info("Utilisation du token PKCS11 pour certificat de niveau HIGH");
                    // Utiliser le token PKCS11 pour les certificats de niveau HIGH
                    keyStore = certificateManager.getKeyStoreForToken(AutonomousCallbackHandler.forSession(sessionId));

                    // If no HIGH key model is found, alias keeps the value passed in, and the
                    // lookups below use it.
                    KeyModel keyModel = certificateManager.getFirstKeyModel(keyStore, AssuranceLevel.HIGH);

                    if (keyModel != null) {
                        alias = keyModel.getAlias();
                        log.info("Nouvel alias pour certificat de niveau HIGH : {}", alias);
                    } else {
                        log.info("Pas de nouveau certificat trouvé");
                    }
                    // When the token lookup returned null, the keystore comes from getKeyStore
                    // instead. It is bound to the same current session.
                    if (keyStore == null) {
                        log.info("Utilisation du Windows Certificate Store");
                        keyStore = certificateManager.getKeyStore(AutonomousCallbackHandler.forSession(sessionId));
                    }

                    // Récupérer le mot de passe pour l'alias
                    char[] sessionPassword = AutonomousCallbackHandler.getSessionPassword(sessionId);

                    // Récupérer la clé et le certificat pour l'alias HIGH
                    Key key = keyStore.getKey(alias, sessionPassword);
                    Certificate cert = keyStore.getCertificate(alias);
                    if (cert == null) {
                        log.error("Impossible de récupérer le certificat pour l'alias: {}", alias);
                        // KEY_STORE is not PASSWORD_ERROR, so the catch below rethrows this on the
                        // first attempt without re-prompting.
                        throw new TokenException(TokenException.KEY_STORE, "Le certificat n'a pas pu être trouvé pour l'alias: " + alias);
                    }
                    x509Certificate = (X509Certificate) cert;
                    name = certificateUtil.extractUserNameFromCertificate(x509Certificate, alias);
                    log.info("Nom extrait du certificat: {}", name);

                    // Diagnostic approfondi de la clé privée
                    KeyDiagnostics.analyzePrivateKey(key, alias);

                    // Both diagnostics receive the uncast Key and run before the PrivateKey cast
                    // further down.
                    KeyDiagnostics.suggestSolutions(key, alias);
                    certificateChain = keyStore.getCertificateChain(alias);

                    // Récupérer la clé privée si elle existe
                    privateKey = (PrivateKey) key;
                    log.info("Authentification réussie à la tentative {}/{}", attempt + 1, MAX_ATTEMPTS);
                    // The break leaves keyStore, privateKey, certificate, chain and name set from
                    // this attempt.
                    break;

                } catch (TokenException e) {
                    // This handler comes before the general Exception handler, so TokenException
                    // never reaches the cause-chain scan below.
                    log.error("Erreur TokenException lors de l'authentification (tentative {}/{}): {}", attempt + 1, MAX_ATTEMPTS, e.getMessage());
                    // Mot de passe incorrect : on redemande tant qu'il reste des tentatives
                    if (e.getStatus() == TokenException.PASSWORD_ERROR && attempt < MAX_ATTEMPTS - 1) {
                        log.warn("Mot de passe incorrect - redemande du mot de passe (tentative {} échouée, {} restantes)",
                                attempt + 1, MAX_ATTEMPTS - attempt - 1);
                        // The failed session is invalidated before the new prompt. Example: when
                        // attempt 0 fails, the log shows 1 failed and 2 remaining, and
                        // retryPasswordPrompt receives 1 and 3.
                        AutonomousCallbackHandler.invalidateSession(sessionId);
                        String errorMessage = "❌ Mot de passe incorrect. Veuillez réessayer.";
                        // sessionId is reassigned here, so the next attempt's forSession callback
                        // and getSessionPassword read the new password.
                        sessionId = AutonomousCallbackHandler.retryPasswordPrompt(contextName, alias, errorMessage, attempt + 1, MAX_ATTEMPTS);
                        if (sessionId == null) {
                            throw new RuntimeException("Authentification annulée par l'utilisateur");
                        }
                        continue;
                    }
                    // Any other status, or a password error on the last attempt, propagates
                    // unchanged.
                    throw e;
                } catch (Exception e) {
                    log.error("Erreur générale lors de l'authentification (tentative {}/{}): {}", attempt + 1, MAX_ATTEMPTS, e.getMessage());
                    boolean isAuthError = false;
                    Throwable cause = e;
                    // Walks the whole cause chain. For each ProviderException found, it checks the
                    // message of that exception's direct cause for the PKCS#11 not-logged-in or
                    // incorrect-PIN codes. Example: a KeyStoreException wrapping a
                    // ProviderException whose cause mentions CKR_PIN_INCORRECT sets isAuthError.
                    while (cause != null) {
                        if (cause instanceof ProviderException) {
                            Throwable pkcs11Cause = cause.getCause();
                            if (pkcs11Cause != null && pkcs11Cause.getMessage() != null
                                    && (pkcs11Cause.getMessage().contains("CKR_USER_NOT_LOGGED_IN")
                                        || pkcs11Cause.getMessage().contains("CKR_PIN_INCORRECT"))) {
                                isAuthError = true;
                                log.error("Détection d'erreur d'authentification PKCS11: {}", pkcs11Cause.getMessage());
                                break;
                            }
                        }
                        cause = cause.getCause();
                    }
                    // Uses the same re-prompt sequence as the TokenException path: invalidate the
                    // session, prompt again, and replace sessionId.
                    if (isAuthError && attempt < MAX_ATTEMPTS - 1) {
                        log.warn("Redemande du mot de passe après erreur PKCS11 (tentative {} échouée, {} restantes)",
                                attempt + 1, MAX_ATTEMPTS - attempt - 1);
                        AutonomousCallbackHandler.invalidateSession(sessionId);
                        String errorMessage = "❌ Mot de passe incorrect. Veuillez réessayer.";
                        sessionId = AutonomousCallbackHandler.retryPasswordPrompt(contextName, alias, errorMessage, attempt + 1, MAX_ATTEMPTS);
                        if (sessionId == null) {
                            throw new RuntimeException("Authentification annulée par l'utilisateur");
                        }
                        continue;
                    }
                    // e is never reassigned, so Java's precise rethrow lets this compile against
                    // the declared GeneralSecurityException and TokenException.
                    throw e;
                }
            }

        } else {
            // Non-HIGH levels get a single attempt with no password retry. Any failure propagates
            // straight to the caller.
            log.info("Utilisation du Windows Certificate Store");
            keyStore = certificateManager.getKeyStore(
                    AutonomousCallbackHandler.forSession(sessionId)
            );
            // Looks for a SUBSTANTIAL key. Unlike the HIGH branch, a missing key model is fatal
            // here.
            KeyModel keyModel = certificateManager.getFirstKeyModel(keyStore, AssuranceLevel.SUBSTANTIAL);
            if (keyModel == null) {

                log.info("Pas de nouveau certificat trouvé");
                throw new TokenException(TokenException.KEY_STORE, "Le certificat n'a pas pu être trouvé pour l'alias: " + alias);
            }
            alias = keyModel.getAlias();
            log.info("Nouvel alias pour certificat de niveau HIGH : {}", alias);

            // Récupérer le mot de passe pour l'alias
            char[] sessionPassword = AutonomousCallbackHandler.getSessionPassword(sessionId);

            // Récupérer la clé et le certificat pour l'alias
            Key key = keyStore.getKey(alias, sessionPassword);
            Certificate cert = keyStore.getCertificate(alias);
            if (cert == null) {
                log.error("Impossible de récupérer le certificat pour l'alias: {}", alias);
                throw new TokenException(TokenException.KEY_STORE, "Le certificat n'a pas pu être trouvé pour l'alias: " + alias);
            }
            x509Certificate = (X509Certificate) cert;
            name = certificateUtil.extractUserNameFromCertificate(x509Certificate, alias);
            log.info("Nom extrait du certificat: {}", name);

            // Diagnostic approfondi de la clé privée
            KeyDiagnostics.analyzePrivateKey(key, alias);
            KeyDiagnostics.suggestSolutions(key, alias);
            certificateChain = keyStore.getCertificateChain(alias);

            // Récupérer la clé privée si elle existe
            privateKey = (PrivateKey) key;
        }
        // Reads the provider of whichever keystore actually produced the key, either the token
        // keystore or the one from getKeyStore.
        String providerName = keyStore.getProvider().getName();
        return new SigningContext(sessionId, alias, name, requiredLevel, keyStore, privateKey, x509Certificate, certificateChain, providerName);
    }

}
