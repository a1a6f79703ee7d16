/*
 * Exposes a REST API under /api/sign that signs PDFs locally with a certificate taken from a
 * hardware token or from the system certificate store. Two read-only endpoints list available keys
 * without prompting the user. The deprecated POST endpoint signs one uploaded file synchronously:
 * it stores the upload, checks consent, opens an authentication session, picks a KeyStore by
 * assurance level, and calls SignDoc with OCSP, CRL and TSA clients. The process-file endpoints
 * queue uploads in LocalSignMetier and later execute them by id. Each signing path asks
 * ConsentUtils first and records the outcome in the signature history, whether it succeeds or
 * fails.
 */
package bj.asin.bjeTokenDriver.web;

import bj.asin.bjeTokenDriver.exceptions.TokenException;
import bj.asin.bjeTokenDriver.exceptions.server.BadRequestException;
import bj.asin.bjeTokenDriver.exceptions.server.ResourceNotFoundException;
import bj.asin.bjeTokenDriver.metier.LocalSignMetier;
import bj.asin.bjeTokenDriver.models.KeyModel;
import bj.asin.bjeTokenDriver.models.enums.ProcessStep;
import bj.asin.bjeTokenDriver.payload.ApiResponse;
import bj.asin.bjeTokenDriver.payload.ExecuteSignProcess;
import bj.asin.bjeTokenDriver.payload.SignProcess;
import bj.asin.bjeTokenDriver.payload.enums.AssuranceLevel;
import bj.asin.bjeTokenDriver.payload.enums.SignType;
import bj.asin.bjeTokenDriver.sac.AutonomousCallbackHandler;
import bj.asin.bjeTokenDriver.sac.CertificateManager;
import bj.asin.bjeTokenDriver.signature.SignDoc;
import bj.asin.bjeTokenDriver.storages.StorageService;
import bj.asin.bjeTokenDriver.utils.ConsentUtils;
import bj.asin.bjeTokenDriver.utils.Util;

import com.itextpdf.io.image.ImageData;
import com.itextpdf.io.image.ImageDataFactory;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.signatures.ICrlClient;
import com.itextpdf.signatures.IOcspClient;
import com.itextpdf.signatures.ITSAClient;
import com.itextpdf.signatures.OcspClientBouncyCastle;
import com.itextpdf.signatures.PdfSigner;
import com.itextpdf.signatures.TSAClientBouncyCastle;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.security.auth.callback.PasswordCallback;
import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;
import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every route below is relative to /api/sign, and cross-origin calls are accepted from any origin
 * with any headers.
 */
@RestController
@RequestMapping("/api/sign")
@CrossOrigin(origins = "*", allowedHeaders = "*")
public class PrepareSignController {

    private static final Logger log = LoggerFactory.getLogger(PrepareSignController.class);
    
    /**
     * Collaborators injected through the constructor: file storage, key access, the PDF signing
     * engine, queued-process handling, and consent and history tracking.
     */
    private final StorageService storageService;
    private final CertificateManager certificateManager;
    private final SignDoc signDoc;
    private final LocalSignMetier localSignMetier;
    private final ConsentUtils consentUtils;

    /**
     * Injected from the property etoken.tsa.url and used only to build the timestamp client for
     * each synchronous signature.
     */
    @Value("${etoken.tsa.url}")
    private String tsaUrl;

    /**
     * Constructor injection keeps all collaborators final, so a controller instance never runs
     * with one of them unset.
     */
    public PrepareSignController(StorageService storageService, CertificateManager certificateManager, SignDoc signDoc, LocalSignMetier localSignMetier, ConsentUtils consentUtils) {
        this.storageService = storageService;
        this.certificateManager = certificateManager;
        this.signDoc = signDoc;
        this.localSignMetier = localSignMetier;
        this.consentUtils = consentUtils;
    }


    /** Obtenir la liste des clés immédiatement sans authentification
     * @param level le niveau d'assurance souhaité
     * @return List<KeyModel> la liste des clés
     */
    @GetMapping("keys")
    public List<KeyModel> getKeyModels(@RequestParam(defaultValue = "",required = false) AssuranceLevel level) {
        // The lambda below answers the key-store callback without user input, so the list is
        // returned at once; it assumes the first callback is a PasswordCallback, and any other
        // type would fail the cast.
        try {
            return this.certificateManager.getKeyModel(callbacks -> {
                PasswordCallback c = (PasswordCallback) callbacks[0];
                c.setPassword("".toCharArray());
            },level);
        } catch (TokenException e) {
            // Token failures map to HTTP errors: a KEY_STORE status becomes a 400 worded as a
            // wrong password, KEY_STORE_NOT_FOUND becomes a 404, and any other status becomes a
            // 400 carrying the original message.
            if(e.getStatus() == TokenException.KEY_STORE) {
                throw new BadRequestException("Mot de passe incorrect");
            }else if(e.getStatus() == TokenException.KEY_STORE_NOT_FOUND) {
                throw new ResourceNotFoundException("PKCS11 non detecter");
            }else{
                throw new BadRequestException(e.getMessage());
            }
        }
        catch (java.security.ProviderException e) {
            // A ProviderException is raised from the security provider layer rather than as a
            // TokenException, and it is reported as a 404.
            throw new ResourceNotFoundException("Token non connect");
        }
    }

    /**
     * Obtenir la première clé immédiatement sans authentification
     * @param level le niveau d'assurance souhaité
     * @return KeyModel la première clé
     */
    @GetMapping("keys/first-pki-certificate")
    public KeyModel getFirstKeyModels(@RequestParam(defaultValue = "",required = false) AssuranceLevel level) {
        try {
            // Uses the same non-interactive callback as the key list, but asks CertificateManager
            // for a single key filtered by the requested level.
            KeyModel keyModel = this.certificateManager.getFirstKeyModel(callbacks -> {
                PasswordCallback c = (PasswordCallback) callbacks[0];
                c.setPassword("".toCharArray());
            },level);
            // A null result means no matching key was found, which becomes a 404 instead of an
            // empty 200 body.
            if(keyModel == null) throw new ResourceNotFoundException("Any Benin PKI Certificate not found");
            return keyModel;
        } catch (TokenException e) {
            if(e.getStatus() == TokenException.KEY_STORE) {
                throw new BadRequestException("Mot de passe incorrect");
            }else if(e.getStatus() == TokenException.KEY_STORE_NOT_FOUND) {
                throw new ResourceNotFoundException("PKCS11 non detecter");
            }else{
                throw new BadRequestException(e.getMessage());
            }
        }
        catch (java.security.ProviderException e) {
            throw new ResourceNotFoundException("Token non connect");
        }
    }

    /**
     * Synchronous single-file signing: it uploads, authenticates, signs and answers in one
     * request, unlike the queued process-file flow below.
     */
    @Deprecated
    @PostMapping
    public ResponseEntity<?> signDoc(@ModelAttribute @Valid @org.springframework.validation.annotation.Validated SignProcess signProcess, HttpServletRequest request) {

        // The stored name is a random UUID plus the lower-cased extension from the last dot, for
        // example "Rapport.Final.PDF" gives "<uuid>.pdf". A name without a dot makes substring
        // receive -1 and throw before the try block.
        String filename = UUID.randomUUID() +
                (Objects.requireNonNull(signProcess.getFile().getOriginalFilename())).toLowerCase()
                        .substring(signProcess.getFile().getOriginalFilename().toLowerCase().lastIndexOf("."));
        // The upload is written under pdfs/ and then reloaded as a Resource, so the signer later
        // reads a file on disk and not the request stream.
        this.storageService.store(signProcess.getFile(), "pdfs", filename);
        Resource pdfToSign = this.storageService.loadAsResource("pdfs/" + filename);
        // IMAGE and IMAGE_TEXT need a non-blank image string. The 400 is returned before consent
        // and before any key access, although the PDF has already been stored.
        if ((signProcess.getType() == SignType.IMAGE || signProcess.getType() == SignType.IMAGE_TEXT) && (signProcess.getImage() == null || signProcess.getImage().trim().isEmpty()))
            return new ResponseEntity<>(new ApiResponse(false, "image is required", 400, null), HttpStatus.BAD_REQUEST);

        // The signature-pad image is optional. padMode records whether it was stored, so that the
        // rectangle and image data are built later only when an image exists.
        Resource padImage = null;
        boolean padMode = false;
        if (signProcess.getSignaturePad() != null) {
            // Same naming scheme as the PDF: a UUID plus the lower-cased extension of the pad
            // image, stored under images/.
            String padFilename = UUID.randomUUID() +
                    (Objects.requireNonNull(signProcess.getSignaturePad().getImage().getOriginalFilename())).toLowerCase()
                            .substring(signProcess.getSignaturePad().getImage().getOriginalFilename().toLowerCase().lastIndexOf("."));
            this.storageService.store(signProcess.getSignaturePad().getImage(), "images", padFilename);
            padImage = this.storageService.loadAsResource("images/" + padFilename);
            padMode = true;
        }

        // Déterminer le niveau d'assurance du certificat
        AssuranceLevel level = consentUtils.getAssuranceLevel(signProcess.getCertificateAlias());
        
        // Nom du document à signer
        String documentNames = signProcess.getFile() != null ? signProcess.getFile().getOriginalFilename() : "Document de signature";
        
        // Vérifier si le consentement est nécessaire pour cette opération
        ResponseEntity<?> consentResponse = consentUtils.checkAndHandleConsent(request, documentNames);
        // A non-null response from the consent check ends the request at once: nothing is signed
        // and no history is recorded.
        if (consentResponse != null) {
            return consentResponse;
        }

        // Declared outside the try block; it stays null until the session starts and is then used
        // to build every callback and to read the password.
        String sessionId = null;

        try {
            String alias = signProcess.getCertificateAlias();
            File pdf = pdfToSign.getFile();

            // Déterminer le contexte d'authentification et le niveau d'assurance
            ConsentUtils.AuthenticationContext authContext = consentUtils.getAuthenticationContext(signProcess.getCertificateAlias());
            
            // Démarrer une session d'authentification
            String contextName = authContext.getContextName();
            AssuranceLevel contextLevel = authContext.getAssuranceLevel();
            // The session is bound to the context name, the context level and the requested alias;
            // a null result is treated as a user cancellation and answered with 401.
            sessionId = AutonomousCallbackHandler.startProcessSession(contextName, contextLevel, signProcess.getCertificateAlias());
            
            if (sessionId == null) {
                // L'utilisateur a annulé l'authentification
                return new ResponseEntity<>(new ApiResponse(false, "Authentification annulée", 401, null), HttpStatus.UNAUTHORIZED);
            }

            // Utiliser le bon KeyStore selon le niveau d'assurance
            KeyStore keyStore = null;

            // Only HIGH-level contexts open the token KeyStore. When the token yields a HIGH key,
            // its alias replaces the alias sent by the client, so the signature and the success
            // record use the token's alias.
            if (contextLevel == AssuranceLevel.HIGH) {
                // Pour les certificats HIGH : utiliser le token PKCS11
                log.info("Utilisation du token PKCS11 pour certificat de niveau HIGH");
                keyStore = this.certificateManager.getKeyStoreForToken(AutonomousCallbackHandler.forSession(sessionId));

                // Récupérer le bon alias depuis le token
                KeyModel keyModel = certificateManager.getFirstKeyModel(keyStore, AssuranceLevel.HIGH);
                if (keyModel != null) {
                    alias = keyModel.getAlias();
                }
            }

            // Si aucun KeyStore trouvé, fallback sur le Windows Store
            if (keyStore == null) {
                log.info("Utilisation du Windows Certificate Store");
                keyStore = this.certificateManager.getKeyStore(AutonomousCallbackHandler.forSession(sessionId));
            }

            // The session password unlocks the private key entry; if the alias is absent, getKey
            // returns null and the later PrivateKey cast yields null without failing.
            char[] sessionPassword = AutonomousCallbackHandler.getSessionPassword(sessionId);
            Key key = keyStore.getKey(alias, sessionPassword);
            
            Certificate cert = keyStore.getCertificate(alias);
            
            X509Certificate x509Certificate = (X509Certificate)cert;
            // The subject DN with double quotes removed becomes the signer name passed to every
            // SignDoc variant.
            @SuppressWarnings("deprecation")
            String name = x509Certificate.getSubjectDN().getName().replaceAll("\"", "");
            // The full chain is embedded in the signature, while the private key stays inside the
            // KeyStore provider whose name is passed to SignDoc.
            Certificate[] certificateChain = keyStore.getCertificateChain(alias);
            PrivateKey privateKey = (PrivateKey) key;

            // A non-null buildDir must resolve strictly inside the sign folder. The
            // IllegalArgumentException is caught below, recorded as a failure and returned as a
            // 400.
            if (signProcess.getBuildDir() != null && !isInsideSignDir(signProcess.getBuildDir()))
                throw new IllegalArgumentException("buildDir invalide");
            Path signDir = storageService.buildSignDir(signProcess.getBuildDir());
            // The output base name is the slug of the original name without its extension, for
            // example Util.toSlug("mon contrat") for "Mon Contrat.PDF", with extension ".pdf".
            String fileOriginName = Util.toSlug(Objects.requireNonNull(signProcess.getFile().getOriginalFilename()).toLowerCase().substring(0, signProcess.getFile().getOriginalFilename().toLowerCase().lastIndexOf(".")));
            String extension = Objects.requireNonNull(signProcess.getFile().getOriginalFilename()).toLowerCase().substring(signProcess.getFile().getOriginalFilename().toLowerCase().lastIndexOf("."));
            String outFilename = fileOriginName + "_sign" + extension;
            Path out = signDir.resolve(outFilename);
            // Avoids overwriting earlier output: if "x_sign.pdf" exists the loop tries
            // "x1_sign.pdf", then "x2_sign.pdf", until it finds a free name.
            int t = 0;
            while (out.toFile().exists()) {
                t++;
                outFilename = fileOriginName + t + "_sign" + extension;
                out = signDir.resolve(outFilename);
            }

            // Client de vérification de la révocation OCSP des certificats
            IOcspClient ocspClient = new OcspClientBouncyCastle(null);

            //L’horodatage est assuré par un service d'Autorité de Temps (service TSA en anglais).
            System.out.println("before load certif " + System.currentTimeMillis());
            // A new TSA client is built for each request from the configured URL.
            ITSAClient tsaClient = new TSAClientBouncyCastle(tsaUrl);
            List<ICrlClient> crlList = new ArrayList<>();

            System.out.println("after load certif " + System.currentTimeMillis());

            // Both stay null unless a pad image was stored, and SignDoc receives them as null in
            // that case.
            Rectangle padRectangle = null;
            ImageData padData = null;
            if (padMode) {
                padRectangle = new Rectangle(signProcess.getSignaturePad().getX(), signProcess.getSignaturePad().getY(), signProcess.getSignaturePad().getWidth(), signProcess.getSignaturePad().getHeight());
                padData = ImageDataFactory.create(padImage.getURL());
            }

            // The sign type chooses the SignDoc method: TRANSPARENT needs no position, ALIAS_NAME
            // and the image types use the client position rectangle and page.
            if (signProcess.getType() == SignType.TRANSPARENT) {

                //signature transparente
                this.signDoc.transparentSignature(pdf.getAbsolutePath(),
                        out.toFile().getAbsolutePath(),
                        name,
                        certificateChain,
                        privateKey,
                        "SHA-256", keyStore.getProvider().getName(), PdfSigner.CryptoStandard.CADES, crlList, ocspClient, tsaClient);

            } else if (signProcess.getType() == SignType.ALIAS_NAME) {
                // The rectangle is built from the client's x, y, width and height, and the page
                // number comes from the same position object.
                Rectangle rectangle = new Rectangle(signProcess.getPosition().getX(), signProcess.getPosition().getY(), signProcess.getPosition().getWidth(), signProcess.getPosition().getHeight());

                //signature via alias
                this.signDoc.digitalSignature(pdf.getAbsolutePath(),
                        name,
                        out.toFile().getAbsolutePath(),
                        certificateChain,
                        privateKey,
                        "SHA-256", keyStore.getProvider().getName(), PdfSigner.CryptoStandard.CADES,
                        "Reason",
                        "Location",
                        rectangle,
                        signProcess.getPosition().getPage(),
                        padData,
                        padRectangle,
                        crlList, ocspClient, tsaClient);
            } else if (signProcess.getType() == SignType.IMAGE || signProcess.getType() == SignType.IMAGE_TEXT) {

                if (signProcess.getImage() == null) throw new BadRequestException("Image obligatoire");
                //signature via image
                String base64Image = signProcess.getImage().split(",")[1]; // split before base64,
                byte[] imageBytes = DatatypeConverter.parseBase64Binary(base64Image);
                Rectangle rectangle = new Rectangle(signProcess.getPosition().getX(), signProcess.getPosition().getY(), signProcess.getPosition().getWidth(), signProcess.getPosition().getHeight());
                // The decoded bytes become iText image data, which SignDoc draws in the rectangle;
                // the sign type is passed as well, so IMAGE and IMAGE_TEXT can be told apart
                // there.
                ImageData imageData = ImageDataFactory.create(imageBytes);
                this.signDoc.imageDigitalSignature(pdf.getAbsolutePath(),
                        name,
                        out.toFile().getAbsolutePath(),
                        signProcess.getType(),
                        certificateChain,
                        privateKey,
                        "SHA-256", keyStore.getProvider().getName(), PdfSigner.CryptoStandard.CADES,
                        "Reason",
                        "Location",
                        rectangle,
                        imageData,
                        signProcess.getPosition().getPage(),
                        padData,
                        padRectangle,
                        crlList, ocspClient, tsaClient);
            }

            // Enregistrer l'historique de signature
            consentUtils.recordSignatureHistory(request, documentNames, level, signProcess.getType(), outFilename, alias, true);

            // The returned path is relative to the storage root and is formed as "sign/" +
            // buildDir + "/" + outFilename.
            return new ResponseEntity<>(new ApiResponse(true, "sign/" + signProcess.getBuildDir() + "/" + outFilename), HttpStatus.OK);
        } catch (IOException | GeneralSecurityException e) {
            // Enregistrer l'échec de la signature
            consentUtils.recordSignatureHistory(request, documentNames, level, signProcess.getType(),
                "Erreur interne: " + e.getMessage(), signProcess.getCertificateAlias(), false);
            e.printStackTrace();
            return new ResponseEntity<>(new ApiResponse(false, "Erreur interne", 500, null), HttpStatus.BAD_REQUEST);
        } catch (TokenException e) {
            // Enregistrer l'échec de la signature
            consentUtils.recordSignatureHistory(request, documentNames, level, signProcess.getType(),
                "Erreur de token: " + e.getMessage(), signProcess.getCertificateAlias(), false);
            return new ResponseEntity<>(new ApiResponse(false, e.getMessage(), 401, null), HttpStatus.BAD_REQUEST);
        } catch (IllegalArgumentException ex) {
            // Enregistrer l'échec de la signature
            consentUtils.recordSignatureHistory(request, documentNames, level, signProcess.getType(),
                "Argument invalide: " + ex.getMessage(), signProcess.getCertificateAlias(), false);
            return new ResponseEntity<>(new ApiResponse(false, ex.getMessage(), 400, null), HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Deletes a whole output folder under sign/, such as one created by earlier signatures with
     * the same buildDir.
     */
    @DeleteMapping("dir/{buildDir}")
    public ResponseEntity<?> deleteBuildDir(@PathVariable String buildDir) {
        // The same containment check as in signing, so a value that resolves outside sign/ or to
        // sign/ itself is refused with 400.
        if (!isInsideSignDir(buildDir))
            return new ResponseEntity<>(new ApiResponse(false, "buildDir invalide", 400, null), HttpStatus.BAD_REQUEST);
        Path signDir = this.storageService.load("sign/" + buildDir);
        if (!signDir.toFile().exists())
            return new ResponseEntity<>(new ApiResponse(false, "not found", 404, null), HttpStatus.NOT_FOUND);

        // Runs only after both the containment check and the existence check have passed.
        this.storageService.delete(signDir.toString());

        return new ResponseEntity<>(new ApiResponse(true, "DELETE", 200, null), HttpStatus.OK);
    }

    /**
     * Queues a signature instead of performing it: LocalSignMetier stores the process and returns
     * its response, whose message is recorded on success.
     */
    @PostMapping("process-file")
    public ResponseEntity<?> addProcess(@ModelAttribute @Valid @org.springframework.validation.annotation.Validated SignProcess signProcess, HttpServletRequest request){
        // Déterminer le niveau d'assurance du certificat
        AssuranceLevel level = consentUtils.getAssuranceLevel(signProcess.getCertificateAlias());
        
        // Nom du document à signer
        String documentNames = signProcess.getFile() != null ? signProcess.getFile().getOriginalFilename() : "Document de signature";
        
        // Vérifier si le consentement est nécessaire pour cette opération
        ResponseEntity<?> consentResponse = consentUtils.checkAndHandleConsent(request, documentNames);
        // As in the other flows, a pending consent response ends the request with nothing queued
        // and nothing recorded.
        if (consentResponse != null) {
            return consentResponse;
        }
        
        try {
            // Ajouter le processus de signature si consentement OK
            ApiResponse response = this.localSignMetier.addProcess(signProcess);
            
            // Enregistrer l'historique de signature si réussie
            if (response.getSuccess()) {
                consentUtils.recordSignatureHistory(request, documentNames, level, signProcess.getType(), 
                    response.getMessage(), signProcess.getCertificateAlias(), true);
            }
            
            return new ResponseEntity<>(response, HttpStatus.OK);
        } catch (Exception e) {
            // Enregistrer l'échec de signature avec le bon type
            consentUtils.recordSignatureHistory(request, documentNames, level, signProcess.getType(), 
                null, signProcess.getCertificateAlias(), false);
            throw e;
        }
    }

    /**
     * Returns the current step of a queued process, as reported by LocalSignMetier for that id.
     */
    @GetMapping("process-file/{processId}/status")
    public ProcessStep getProcessStatus(@PathVariable String processId){
        return this.localSignMetier.getProcessStatus(processId);
    }

    /**
     * Returns the count reported by LocalSignMetier for the given ids.
     */
    @DeleteMapping("process-file")
    public int deleteProcesses(@RequestParam String[] processIds){
        return this.localSignMetier.deleteProcesses(processIds);
    }

    /**
     * Signs every queued process listed in the request body with the certificate alias given
     * there, and returns one response per process.
     */
    @PostMapping("process-file/execute")
    public ResponseEntity<?> execute(@RequestBody @Valid @org.springframework.validation.annotation.Validated ExecuteSignProcess executeSignProcess, HttpServletRequest request){
        // Déterminer le niveau d'assurance du certificat
        AssuranceLevel level = consentUtils.getAssuranceLevel(executeSignProcess.getCertificateAlias());
        
        // Nom des documents à signer (collection)
        String documentNames = "Documents sélectionnés";
        
        // Vérifier si le consentement est nécessaire pour cette opération
        ResponseEntity<?> consentResponse = consentUtils.checkAndHandleConsent(request, documentNames);
        if (consentResponse != null) {
            return consentResponse;
        }
        
        // Récupérer le type de signature à partir du premier processus (ils doivent être du même type normalement)
        SignProcess firstSignProcess = LocalSignMetier.signProcessMap.get(executeSignProcess.getProcessIds()[0]);
        
        try {
            // Procéder à la signature si consentement OK
            List<ApiResponse> responses = this.localSignMetier.execute(executeSignProcess);
            
            // Enregistrer dans l'historique (un enregistrement par fichier)
            for (ApiResponse response : responses) {
                boolean success = response.getSuccess();
                String message = success ? response.getMessage() : null;
                consentUtils.recordSignatureHistory(request, "Document exécuté", level, firstSignProcess.getType(), 
                    message, executeSignProcess.getCertificateAlias(), success);
            }
            
            return new ResponseEntity<>(responses, HttpStatus.OK);
        } catch (Exception e) {
            // The error is logged and recorded as a single failure, then rethrown for Spring to
            // handle.
            log.error("Erreur lors de l'exécution des signatures", e);
            // Enregistrer l'échec avec le bon type de signature
            consentUtils.recordSignatureHistory(request, "Exécution échouée", level, firstSignProcess.getType(), 
                null, executeSignProcess.getCertificateAlias(), false);
            throw e;
        }
    }

    /**
     * Both paths are made absolute and normalized before comparing. "abc" gives sign/abc and
     * passes; "../x" normalizes outside sign and fails; "" or "." normalize to sign itself and
     * fail too.
     */
    private boolean isInsideSignDir(String buildDir) {
        Path base = this.storageService.load("sign").toAbsolutePath().normalize();
        Path dir = this.storageService.load("sign/" + buildDir).toAbsolutePath().normalize();
        return dir.startsWith(base) && !dir.equals(base);
    }

    /**
     * The file field is set to null on the object LocalSignMetier returns, so the reply carries
     * the process data without the uploaded file.
     */
    @GetMapping("process-file/{processId}")
    public SignProcess getSignProcess(@PathVariable String processId){
        SignProcess signProcess = this.localSignMetier.getSignProcess(processId);
        signProcess.setFile(null);
        return signProcess;
    }
}
