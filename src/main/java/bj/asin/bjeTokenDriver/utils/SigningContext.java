/*
 * Holds what SigningAuthHelper.acquireSigningContext gathered for one signature: the session that
 * authenticated, the alias actually used, the extracted user name, the level, the keystore, the
 * key, the certificate, the chain and the provider name. The constructor sets every value once
 * into final fields, and the getters return them as stored.
 */
package bj.asin.bjeTokenDriver.utils;

import bj.asin.bjeTokenDriver.payload.enums.AssuranceLevel;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * Contient le contexte de signature acquis pour un alias donné (session, keystore, clé privée, certificat, etc.).
 */
public class SigningContext {
    /**
     * This is the session that finally succeeded, which can be a retry session rather than the
     * first one opened.
     */
    private final String sessionId;
    private final String alias;
    private final String userName;
    private final AssuranceLevel assuranceLevel;
    private final KeyStore keyStore;
    private final PrivateKey privateKey;
    private final X509Certificate certificate;
    /**
     * The array is stored and returned without copying, so every holder sees any change a caller
     * makes to its elements.
     */
    private final Certificate[] certificateChain;
    private final String providerName;

    /**
     * No null checks are made. certificateChain can be null, because KeyStore.getCertificateChain
     * returns null when the alias has no chain.
     */
    public SigningContext(String sessionId, String alias, String userName, AssuranceLevel assuranceLevel,
            KeyStore keyStore, PrivateKey privateKey, X509Certificate certificate,
            Certificate[] certificateChain, String providerName) {
        this.sessionId = sessionId;
        this.alias = alias;
        this.userName = userName;
        this.assuranceLevel = assuranceLevel;
        this.keyStore = keyStore;
        this.privateKey = privateKey;
        this.certificate = certificate;
        this.certificateChain = certificateChain;
        this.providerName = providerName;
    }

    // Getters
    public String getSessionId() { return sessionId; }
    public String getAlias() { return alias; }
    public String getUserName() { return userName; }
    public AssuranceLevel getAssuranceLevel() { return assuranceLevel; }
    public KeyStore getKeyStore() { return keyStore; }
    public PrivateKey getPrivateKey() { return privateKey; }
    public X509Certificate getCertificate() { return certificate; }
    public Certificate[] getCertificateChain() { return certificateChain; }
    public String getProviderName() { return providerName; }
}
