/*
 * Enumerates hardware token slots through a PKCS#11 library, registers a JSign PKCS#11 security
 * provider for the first slot, and opens key stores either from the Windows certificate store or
 * from that token. Certificates from a key store become KeyModel entries when they carry a private
 * key, the digital-signature key usage bit, subject alternative names and a policy OID from the
 * configured assurance lists. Valid entries are cached in keyModels. Expired or not-yet-valid ones
 * go to checkCertificate, which plays a sound and shows a Swing dialog listing certificates near
 * or past expiry, throttled through stored preferences. getKeyStoreForToken needs the provider
 * that init creates and calls init itself when the provider is missing.
 */
package bj.asin.bjeTokenDriver.sac;

import bj.asin.bjeTokenDriver.config.AssuranceLevelProperties;
import bj.asin.bjeTokenDriver.exceptions.TokenException;
import bj.asin.bjeTokenDriver.models.DeviceSlot;
import bj.asin.bjeTokenDriver.models.KeyModel;
import bj.asin.bjeTokenDriver.payload.enums.AssuranceLevel;
import bj.asin.bjeTokenDriver.utils.Util;
import bj.asin.bjeTokenDriver.windows.InfoDialog;

import com.github.kwart.jsign.pkcs11.JSignPKCS11;

import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.prefs.Preferences;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.swing.SwingUtilities;

import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.cryptacular.util.CertUtil;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

@Slf4j
@Component
public class CertificateManager {

    /**
     * Path of the PKCS#11 library, used both for raw slot enumeration and in the provider
     * configuration built by init.
     */
    @Value("${pkcs11.token.library}")
    private String tokenDriver;
    /**
     * Windows certificate store opened by loadCertificates; getKeyStore reuses it, while
     * getKeyModel and getFirstKeyModel with a handler reload and overwrite it.
     */
    private KeyStore keyStore;
    /**
     * Null until init succeeds; getProviderName returns an empty string while it is null.
     */
    private JSignPKCS11 tokenProvider;
    /**
     * Handle from the last getSlotsWithTokens call, used only to list slots and read token info.
     */
    private PKCS11 tmpPKCS11;
    /**
     * Refilled by each getSlotsWithTokens call; callers receive this same list, so a later call
     * changes what they hold.
     */
    private final List<DeviceSlot> deviceSlots = new ArrayList<>();
    /**
     * Valid certificates from the most recent getKeyModel or getFirstKeyModel call, exposed by
     * getKeyModels.
     */
    private final List<KeyModel> keyModels = new ArrayList<>();
    private final Preferences preferences;
    private final AssuranceLevelProperties assuranceLevelProperties;

    /**
     * Uses only the first slot reported, so other plugged-in tokens are ignored. A null or empty
     * slot list throws KEY_STORE_NOT_FOUND before any provider is built.
     */
    public void init() throws TokenException {

        List<DeviceSlot> deviceSlots = getSlotsWithTokens();
        if (deviceSlots == null || deviceSlots.isEmpty()) {
            throw new TokenException(TokenException.KEY_STORE_NOT_FOUND, "Aucun token détecté");
        }
        try {

            DeviceSlot deviceSlot = deviceSlots.get(0);

            // Builds the provider configuration one entry per line: a quoted name taken from the
            // token model, the library path and the slot number. For example slot 1 with model M
            // gives name="M", the library line, then slot=1.
            String config = "--name=\"" + deviceSlot.getModel() + "\"\n" + "library=" + this.tokenDriver + "\n" + "slot=" + deviceSlot.getSlot();
            this.tokenProvider = new JSignPKCS11(config);

            // Removing an existing provider with the same name first lets a repeated init replace
            // the earlier registration instead of leaving the stale one active.
            if (Security.getProvider(this.tokenProvider.getName())!=null) {
                Security.removeProvider(this.tokenProvider.getName());
            }
            Security.addProvider(this.tokenProvider);

            // BouncyCastle is registered only if no provider of that name is present yet.
            if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
                Security.addProvider(new BouncyCastleProvider());
            }

        } catch (Exception e) {

            // Any failure while building or registering the provider becomes a KEY_STORE
            // TokenException carrying the original message.
            throw new TokenException(TokenException.KEY_STORE, "Erreur d'initialisation du provider: "+e.getMessage());
        }
    }

    /**
     * Opens the Windows personal certificate store through the SunMSCAPI provider, not the token
     * provider, and stores it in keyStore. The callback handler is the protection used if the
     * store asks for credentials.
     */
    public KeyStore loadCertificates(CallbackHandler callbackHandler) throws TokenException {
        try {

            KeyStore.CallbackHandlerProtection chp = new KeyStore.CallbackHandlerProtection(callbackHandler);
            Provider provider = Security.getProvider("SunMSCAPI");
            KeyStore.Builder keystoreBuilder = KeyStore.Builder.newInstance("Windows-MY", provider, chp);
            this.keyStore = keystoreBuilder.getKeyStore();
            // Loading with a null stream and password reads the store contents from the platform.
            this.keyStore.load(null, null);

        } catch (KeyStoreException | IOException | CertificateException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            // A cause with the exact message "PKCS11 not found" is reported as
            // KEY_STORE_NOT_FOUND, and any other of the four listed failures becomes KEY_STORE.
            // Remaining exceptions are wrapped in RuntimeException.
            if (e.getCause() != null && "PKCS11 not found".equals(e.getCause().getMessage()))
                throw new TokenException(TokenException.KEY_STORE_NOT_FOUND, "Impossible de lire le KeyStore");
            else
                throw new TokenException(TokenException.KEY_STORE, "Impossible de lire le KeyStore");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return this.keyStore;
    }
    /**
     * Loads the Windows store only on the first call, so later certificate changes are not seen
     * until loadCertificates runs again.
     */
    public KeyStore getKeyStore(CallbackHandler callbackHandler) throws TokenException {
        if (keyStore == null) {
            this.loadCertificates(callbackHandler);
        }
        return keyStore;
    }

    /**
     * Opens a fresh key store on the token through the JSign provider on each call, running init
     * first if no provider exists yet. The callback handler supplies the PIN at load time.
     */
    public KeyStore getKeyStoreForToken(CallbackHandler callbackHandler) throws TokenException {
        KeyStore keyStore = null;
        try {

            if (tokenProvider == null) {
                init();
            }
            KeyStore.CallbackHandlerProtection chp = new KeyStore.CallbackHandlerProtection(callbackHandler);
            KeyStore.Builder builder = KeyStore.Builder.newInstance("JSignPKCS11", tokenProvider, chp);
            keyStore = builder.getKeyStore();
            keyStore.load(null, null);
        }catch (KeyStoreException | IOException | CertificateException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            // The failure is classified by walking the cause chain. A "PKCS11 not found" cause
            // means KEY_STORE_NOT_FOUND, and a LoginException two levels down means a login
            // failure. The LoginException's own cause message CKR_PIN_LOCKED separates a locked
            // PIN from a wrong password.
            if (e.getCause() != null && "PKCS11 not found".equals(e.getCause().getMessage()))
                throw new TokenException(TokenException.KEY_STORE_NOT_FOUND, "PKCS11 non trouvé");
            else if (e.getCause() != null && e.getCause().getCause()!=null && e.getCause().getCause() instanceof LoginException ) {

                if (e.getCause().getCause().getCause()!=null && "CKR_PIN_LOCKED".equals(e.getCause().getCause().getCause().getMessage())) {
                    throw new TokenException(TokenException.TOKEN_PIN_LOCKED, "Token bloqué après plusieurs tentatives");
                }
                throw new TokenException(TokenException.PASSWORD_ERROR, "Mauvais mot de passe");
            }
            else {
                throw new TokenException(TokenException.KEY_STORE, "Impossible de lire le KeyStore");
            }

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return keyStore;
    }

    /**
     * Reloads the Windows store on every call and replaces the cached keyModels with the valid
     * certificates found, so the returned list is the shared field.
     */
    public List<KeyModel> getKeyModel(CallbackHandler callbackHandler, AssuranceLevel level) throws TokenException {
        keyStore = this.loadCertificates(callbackHandler);
        this.keyModels.clear();
        this.keyModels.addAll( this.getKeyModel(keyStore, level) );
        return this.keyModels;
    }

    /**
     * Returns only certificates that pass every filter and are currently valid. Expired ones of
     * the requested level are gathered separately and passed to checkCertificate, which may show a
     * dialog before this method returns.
     */
    public List<KeyModel> getKeyModel(KeyStore keyStore, AssuranceLevel level) throws TokenException {

        List<KeyModel> keyModels = new ArrayList<>();
        List<KeyModel> keyModelsExpired = new ArrayList<>();

        try {
            Enumeration<String> aliases = keyStore.aliases();
            System.out.println("Lecture de certificate Windows "+System.currentTimeMillis());
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();

                // Uses a null password, which works for stores whose keys need no per-entry
                // password; aliases without a private key are skipped.
                Key key = keyStore.getKey(alias, null);
                PrivateKey privateKey = (PrivateKey) key;
                if (privateKey == null) {
                    log.error("private key null");
                    continue;
                }

                Certificate cert = keyStore.getCertificate(alias);
                X509Certificate x509Certificate = (X509Certificate) cert;
                // Index 0 of the key usage array is the digitalSignature bit, so certificates
                // without a key usage extension or without that bit are ignored.
                if (x509Certificate.getKeyUsage() == null || !x509Certificate.getKeyUsage()[0]) {
                    continue;
                }

                try {
                    // check if certificate has SubjectAlternativeNames
                    if (x509Certificate.getSubjectAlternativeNames() == null) {
                        continue; // Skip the certificate if the SubjectAlternativeNames extension is absent
                    }

                    KeyModel keyModel = new KeyModel();
                    keyModel.setAlias(alias);
                    keyModel.setCn(x509Certificate.getSubjectDN().getName().replaceAll("\"", ""));
                    keyModel.setExpireAt(x509Certificate.getNotAfter());

                    // Determine the assurance level of the certificate
                    AssuranceLevel certLevel = determineAssuranceLevel(x509Certificate);

                    // Only add the key model if it has a valid assurance level OID
                    if (certLevel == null) {
                        log.debug("Certificate {} does not have a recognized assurance level OID", x509Certificate.getSubjectDN().getName());

                        continue;
                    }

                    keyModel.setAssuranceLevel(certLevel);

                    // Set the OID that matched for this certificate
                    String matchedOid = getMatchingOid(x509Certificate, certLevel);
                    if (matchedOid != null) {
                        keyModel.setOid(matchedOid);
                    }

                    // Filter by requested assurance level if specified
                    if (level != null && keyModel.getAssuranceLevel() != level) {
                        // The level filter runs before the validity check, so an expired
                        // certificate of another level is skipped silently rather than reported.
                        continue;
                    }

                    // checkValidity throws for expired or not-yet-valid certificates, moving
                    // control to the catch below so the entry is reported instead of returned.
                    x509Certificate.checkValidity();
                    keyModels.add(keyModel);

                } catch (CertificateNotYetValidException | CertificateExpiredException e){

                    KeyModel keyModel = new KeyModel();
                    // For reported certificates the alias field holds the subject name without
                    // quotes, which is what checkCertificate prints.
                    keyModel.setAlias(x509Certificate.getSubjectDN().getName().replaceAll("\"", ""));
                    keyModel.setCn(x509Certificate.getSubjectDN().getName().replaceAll("\"", ""));
                    keyModel.setExpireAt(x509Certificate.getNotAfter());

                    keyModelsExpired.add(keyModel);
                } catch (CertificateParsingException e) {
                    // A subject alternative name that cannot be parsed aborts the whole listing
                    // with a RuntimeException.
                    throw new RuntimeException(e);
                }
            }

        } catch (KeyStoreException ex) {

            ex.printStackTrace();
            throw new TokenException(TokenException.KEY_STORE, "Impossible de lire le KeyStore");

        } catch (UnrecoverableKeyException | NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        // Runs after the loop so that one dialog covers all certificates.
        checkCertificate(keyModels, keyModelsExpired);

        return keyModels;
    }

    /**
     * Reloads the Windows store and then applies the same HIGH-then-SUBSTANTIAL choice.
     */
    public KeyModel getFirstKeyModel(CallbackHandler callbackHandler, AssuranceLevel level) throws TokenException {
        keyStore = this.loadCertificates(callbackHandler);
        return this.getFirstKeyModel(keyStore, level);
    }

    /**
     * Caches all valid certificates in keyModels, then returns the first HIGH entry in key store
     * order, else the first SUBSTANTIAL one. LOW entries are never returned, so a store holding
     * only LOW certificates, or a LOW level filter, yields null.
     */
    public KeyModel getFirstKeyModel(KeyStore keyStore, AssuranceLevel level) throws TokenException {

        List<KeyModel> keyModels = this.getKeyModel(keyStore, level);

        // Keep the valid certificates for later lookups
        this.keyModels.clear();
        this.keyModels.addAll(keyModels);

        // Return first certificate with HIGH assurance level by default
        Optional<KeyModel> keyModelOptional = keyModels.stream()
                .filter(keyModel -> keyModel.getAssuranceLevel().equals(AssuranceLevel.HIGH))
                .findFirst();

        if (keyModelOptional.isPresent()) {
            return keyModelOptional.get();
        }

        // If no HIGH assurance level certificate, try SUBSTANTIAL
        keyModelOptional = keyModels.stream()
                .filter(keyModel -> keyModel.getAssuranceLevel().equals(AssuranceLevel.SUBSTANTIAL))
                .findFirst();

        return keyModelOptional.orElse(null);
    }

    /**
     * Returns the cached list itself, not a copy, and its contents change on the next listing
     * call.
     */
    public List<KeyModel> getKeyModels() {
        return keyModels;
    }

    public String getProviderName() {
        if (tokenProvider != null) {
            return tokenProvider.getName();
        } else
            return "";
    }

    /**
     * Loads the PKCS#11 library directly and lists slots that currently hold a token, recording
     * each slot's number, model and manufacturer. Returns null rather than an empty list when the
     * library cannot be loaded or the query fails.
     */
    public List<DeviceSlot> getSlotsWithTokens() {
        CK_C_INITIALIZE_ARGS initArgs = new CK_C_INITIALIZE_ARGS();
        String functionList = "C_GetFunctionList";
        initArgs.flags = 0L;
        long[] slotList = null;
        this.deviceSlots.clear();
        try {
            // The first attempt passes initialization arguments with no flags. If the library
            // rejects it with a PKCS11Exception, a second attempt drops the arguments and sets the
            // final flag to true.
            this.tmpPKCS11 = PKCS11.getInstance(this.tokenDriver, functionList, initArgs, false);
        } catch (PKCS11Exception initException) {
            // Retry without initialization arguments
            try {
                this.tmpPKCS11 = PKCS11.getInstance(this.tokenDriver, functionList, null, true);
            } catch (IOException | PKCS11Exception retryException) {
                retryException.printStackTrace();
                return null;
            }
        } catch (IOException ioException) {
            ioException.printStackTrace();
            return null;
        }

        try {
            // The true argument asks only for slots with a token present, so empty readers are not
            // listed.
            slotList = this.tmpPKCS11.C_GetSlotList(true);

            for (long slot : slotList) {
                CK_TOKEN_INFO tokenInfo = this.tmpPKCS11.C_GetTokenInfo(slot);
                System.out.println("slot: " + slot + "\nmanufacturerID: " + String.valueOf(tokenInfo.manufacturerID) + "\nmodel: " + String.valueOf(tokenInfo.model));
                DeviceSlot deviceSlot = new DeviceSlot(slot, String.valueOf(tokenInfo.model), String.valueOf(tokenInfo.manufacturerID));
                this.deviceSlots.add(deviceSlot);
            }

            return this.deviceSlots;
        } catch (Throwable ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Builds HTML lines for expired certificates and for valid ones expiring within the configured
     * alert window. It then shows them in a dialog, unless an alert was shown less than 12 hours
     * ago and none has expired.
     */
    public void checkCertificate(List<KeyModel> keyModels, List<KeyModel> keyModelsExpired) {

        StringJoiner messageLines = new StringJoiner(", <br>");
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        String image = "";

        if (keyModelsExpired.size() > 0) {
            image =  InfoDialog.ALERT_IMAGE;
            for (KeyModel keyModel : keyModelsExpired) {
                messageLines.add(keyModel.getAlias()+" : <b>expiré le "+
                        dateFormat.format(keyModel.getExpireAt())
                        +"</b>");
            }
        }

        // The window defaults to 30 days, and one day is added: with 30, a certificate expiring in
        // 30 days and some hours is still listed.
        int dayAlert = preferences.getInt("day_bjetoken_certificate_alert", 30);
        Instant instant = Instant.now().plus(Duration.ofDays(dayAlert+1));
        for (KeyModel keyModel : keyModels) {
            if (keyModel.getExpireAt().before(Date.from(instant))) {
                if (image.isEmpty()) {
                    image = InfoDialog.INFO_IMAGE;
                }
                // toDays truncates, so a certificate expiring in 23 hours shows 0 jour and one
                // expiring in 47 hours shows 1 jour. Only values above 1 get the plural s.
                long days = Duration.between(Instant.now(), keyModel.getExpireAt().toInstant()).toDays();
                messageLines.add(keyModel.getAlias()+" : <b>expire dans "+
                        days+" jour"+
                        (days > 1 ? "s</b>" : "</b>"));
            }
        }

        // When no previous alert time is stored, a fixed default instant is used instead.
        Instant lastDate = Instant.parse(preferences.get("last_alert_bjetoken_certificate", Instant.parse("2025-03-05T08:00:00.037Z").toString()));

        // Alert at most every 12 hours unless some certificates are already expired
        if (Duration.between(lastDate, Instant.now()).toMinutes() < 12*60 && keyModelsExpired.size() == 0 ) {
            // Expired certificates bypass this throttle and bring up the dialog on every call; the
            // throttle only silences near-expiry notices.
            return;
        }

        // When no line was collected, nothing is shown and the stored timestamp is not updated.
        if (messageLines.length() > 0) {
            String info = "Vous avez des certificats numériques délivrés par le gouvernement béninois qui arrivent à expiration ou qui sont expirés. <br>Pour les renouveller, veuillez contact le support <b>support@helpdesk.example</b>";
            String alertSound = "mixkit-elevator-tone-2863.wav";
            Util.playSound(alertSound);
            String finalImage = image;
            // The timestamp is saved before the dialog is queued, so the 12-hour throttle starts
            // when the alert is triggered.
            preferences.put("last_alert_bjetoken_certificate", Instant.now().toString());
            // The dialog is built on the Swing event thread, while the sound call and timestamp
            // update run on the caller's thread.
            SwingUtilities.invokeLater(() -> {
                log.info("certificate expire info dialog");

                log.info(messageLines.toString());

                InfoDialog dialog = new InfoDialog();
                dialog.setMessage(info, messageLines.toString(), finalImage);
                dialog.setVisible(true);
                Util.setIcon(dialog);
            });
        }

    }
    
    /**
     * Determine the assurance level of a certificate based on the OIDs present in the certificate policies.
     * 
     * @param certificate the X509Certificate to check
     * @return the highest AssuranceLevel that matches any OID in the certificate, or null if no matches
     */
    private AssuranceLevel determineAssuranceLevel(X509Certificate certificate) {

        // Check for HIGH assurance level OIDs
        for (String oid : assuranceLevelProperties.getHighOids()) {
            // Within a level the configured list order decides which OID is logged; getMatchingOid
            // repeats the same search to report it.
            if (CertUtil.hasPolicies(certificate, oid)) {
                log.debug("Certificate matches HIGH assurance level with OID: {}", oid);
                return AssuranceLevel.HIGH;
            }
        }

        // Check for SUBSTANTIAL assurance level OIDs
        for (String oid : assuranceLevelProperties.getSubstantialOids()) {
            if (CertUtil.hasPolicies(certificate, oid)) {
                log.debug("Certificate matches SUBSTANTIAL assurance level with OID: {}", oid);
                return AssuranceLevel.SUBSTANTIAL;
            }
        }

        // Check for LOW assurance level OIDs
        for (String oid : assuranceLevelProperties.getLowOids()) {
            if (CertUtil.hasPolicies(certificate, oid)) {
                log.debug("Certificate matches LOW assurance level with OID: {}", oid);
                return AssuranceLevel.LOW;
            }
        }

        return null;

    }

    /**
     * Get the first matching OID from a certificate for a specific assurance level.
     * This method is useful when you need to know which specific OID matched.
     * 
     * @param certificate the X509Certificate to check
     * @param level the AssuranceLevel to check for
     * @return the first matching OID or null if no matches
     */
    private String getMatchingOid(X509Certificate certificate, AssuranceLevel level) {
        List<String> oidsToCheck;

        // The level passed in comes from determineAssuranceLevel, so the loop finds the first
        // configured OID of that level in the certificate policies. The default branch returns
        // null for any other level.
        switch (level) {
            case HIGH:
                oidsToCheck = assuranceLevelProperties.getHighOids();
                break;
            case SUBSTANTIAL:
                oidsToCheck = assuranceLevelProperties.getSubstantialOids();
                break;
            case LOW:
                oidsToCheck = assuranceLevelProperties.getLowOids();
                break;
            default:
                return null;
        }

        for (String oid : oidsToCheck) {
            if (CertUtil.hasPolicies(certificate, oid)) {
                return oid;
            }
        }

        return null;
    }

    /**
     * Spring supplies both dependencies through the constructor. preferences holds the alert
     * window and the last alert time used by checkCertificate.
     */
    public CertificateManager(final Preferences preferences, final AssuranceLevelProperties assuranceLevelProperties) {
        this.preferences = preferences;
        this.assuranceLevelProperties = assuranceLevelProperties;
    }
}
