/*
 * REST endpoints for a hardware signing token: they list keys on the PKCS#11 token through
 * CertificateManager, start asynchronous signing processes through TreatSignMetier, and let
 * clients poll, upload to and delete those processes by the returned id. A client first POSTs
 * sign/process to get a process id, then uses it with the status, upload and delete endpoints.
 * Consent checks, authentication sessions and signature history go through ConsentUtils. Token
 * failures (TokenException, ProviderException) become BadRequestException or
 * ResourceNotFoundException, so callers get HTTP error codes rather than raw token errors.
 */
package bj.asin.bjeTokenDriver.web;

import bj.asin.bjeTokenDriver.exceptions.TokenException;
import bj.asin.bjeTokenDriver.exceptions.server.BadRequestException;
import bj.asin.bjeTokenDriver.exceptions.server.ResourceNotFoundException;
import bj.asin.bjeTokenDriver.metier.TreatSignMetier;
import bj.asin.bjeTokenDriver.models.KeyModel;
import bj.asin.bjeTokenDriver.models.NetSignProcess;
import bj.asin.bjeTokenDriver.models.UploadFileProcess;
import bj.asin.bjeTokenDriver.payload.ApiResponse;
import bj.asin.bjeTokenDriver.payload.enums.AssuranceLevel;
import bj.asin.bjeTokenDriver.payload.enums.SignType;
import bj.asin.bjeTokenDriver.sac.AutonomousCallbackHandler;
import bj.asin.bjeTokenDriver.sac.CertificateManager;
import bj.asin.bjeTokenDriver.utils.ConsentUtils;

import java.security.ProviderException;
import java.util.List;

import javax.security.auth.callback.PasswordCallback;
import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
@CrossOrigin(origins = "*", allowedHeaders = "*")
public class SignController {

    private static final Logger log = LoggerFactory.getLogger(SignController.class);

    /**
     * The three collaborators arrive by constructor injection and are never reassigned, so every
     * request shares the same instances.
     */
    private final CertificateManager certificateManager;
    private final TreatSignMetier treatSignMetier;
    private final ConsentUtils consentUtils;


    public SignController(CertificateManager certificateManager, TreatSignMetier treatSignMetier, ConsentUtils consentUtils ) {
        this.certificateManager = certificateManager;
        this.treatSignMetier = treatSignMetier;
        this.consentUtils = consentUtils;
    }

    @GetMapping("keys")
    public List<KeyModel> getKeyModels(@RequestParam(defaultValue = "", required = false) AssuranceLevel level){
        try {
            // The callback handler assumes the first callback is a PasswordCallback; the cast
            // throws ClassCastException if the provider sends a different callback first.
            return certificateManager.getKeyModel(callbacks -> {
                PasswordCallback c = (PasswordCallback) callbacks[0];
                c.setPassword("".toCharArray());
            }, level);
        } catch (TokenException e) {
            // TokenException statuses are mapped to HTTP errors: KEY_STORE becomes 400,
            // KEY_STORE_NOT_FOUND becomes 404, and any other status becomes 400 carrying the
            // exception's own message.
            if( e.getStatus() == TokenException.KEY_STORE ){
                throw new BadRequestException("Mot de passe incorrect");
            }else if(e.getStatus() == TokenException.KEY_STORE_NOT_FOUND){
                throw new ResourceNotFoundException("PKCS11 non detecter");
            }else{
               throw new BadRequestException(e.getMessage());
            }
        } catch (ProviderException e){
            // A ProviderException from the token provider is reported as 404 rather than 500,
            // treating it as an absent token.
            throw new ResourceNotFoundException("Token non connect");
        }
    }

    /**
     * Same token access and error mapping as getKeyModels, but it returns a single key model and
     * turns a null result into 404.
     */
    @GetMapping("keys/first-pki-certificate")
    public KeyModel getFirstKeyModels(@RequestParam(defaultValue = "", required = false) AssuranceLevel level){
        try {
            KeyModel keyModel = certificateManager.getFirstKeyModel(callbacks -> {
                PasswordCallback c = (PasswordCallback) callbacks[0];
                c.setPassword("".toCharArray());
            }, level);
            // This ResourceNotFoundException is thrown inside the try, but the catch clauses only
            // match TokenException and ProviderException, so it propagates unchanged.
            if( keyModel == null ){
                throw new ResourceNotFoundException("Any Benin PKI Certificate not found");
            }
            return keyModel;
        } catch (TokenException e) {
            if( e.getStatus() == TokenException.KEY_STORE ){
                throw new BadRequestException("Mot de passe incorrect");
            }else if(e.getStatus() == TokenException.KEY_STORE_NOT_FOUND){
                throw new ResourceNotFoundException("PKCS11 non detecter");
            }else{
               throw new BadRequestException(e.getMessage());
            }
        } catch (ProviderException e){
            throw new ResourceNotFoundException("Token non connect");
        }
    }

    @PostMapping("sign/process")
    public ResponseEntity<?> signDoc(@RequestBody @Validated @Valid NetSignProcess signProcess, 
                                   HttpServletRequest request) {
        // The level is resolved before the try so the catch block can still record it in the
        // failure history.
        AssuranceLevel level = consentUtils.getAssuranceLevel(signProcess.getCertificateAlias());
        try {
            // Préparer le nom des documents
            String documentNames = "Document de signature";
            
            // Vérifier le consentement
            ResponseEntity<?> consentResponse = consentUtils.checkAndHandleConsent(request, documentNames);
            // A non-null consent response ends the request as it is; this early return happens
            // inside the try without an exception, so no signature history is recorded.
            if (consentResponse != null) {
                return consentResponse;
            }
            // Validation des champs requis
            if (signProcess.getType() != SignType.TRANSPARENT) {
                // Every type except TRANSPARENT needs a visible position; a missing position or a
                // page below 1 gives 400, so page 0 is rejected and page 1 passes.
                if (signProcess.getPosition() == null) {
                    return new ResponseEntity<>(new ApiResponse(false, "position is required", 400, null),
                            HttpStatus.BAD_REQUEST);
                }
                if (signProcess.getPosition().getPage() < 1) {
                    return new ResponseEntity<>(new ApiResponse(false, "page is required", 400, null),
                            HttpStatus.BAD_REQUEST);
                }
            }

            // IMAGE and IMAGE_TEXT also need a non-blank image: an image of only spaces trims to
            // empty and is rejected with 400.
            if ((signProcess.getType() == SignType.IMAGE || signProcess.getType() == SignType.IMAGE_TEXT) &&
                    (signProcess.getImage() == null || signProcess.getImage().trim().isEmpty())) {
                return new ResponseEntity<>(new ApiResponse(false, "image is required", 400, null),
                        HttpStatus.BAD_REQUEST);
            }

            // Démarrer une session d'authentification basée sur le niveau d'assurance
            ConsentUtils.AuthenticationContext authContext = consentUtils.getAuthenticationContext(signProcess.getCertificateAlias());
            // The context name and required level from the authentication context are passed to
            // startProcessSession together with the certificate alias.
            String contextName = authContext.getContextName();
            AssuranceLevel requiredLevel = authContext.getAssuranceLevel();
            
            // A null session id means the user cancelled, and the method answers 401; like the 400
            // returns above, this records no history.
            String sessionId = AutonomousCallbackHandler.startProcessSession(contextName, requiredLevel, signProcess.getCertificateAlias());
            
            // Vérifier si la session d'authentification a été acceptée
            if (sessionId == null) {
                // L'utilisateur a annulé l'authentification
                return new ResponseEntity<>(new ApiResponse(false, "Authentification annulée par l'utilisateur", 401, null),
                        HttpStatus.UNAUTHORIZED);
            }
            
            // Procéder à la signature
            String processId = treatSignMetier.addProcess(signProcess);
            
            // Enregistrer l'historique de signature réussie
            consentUtils.recordSignatureHistory(request, documentNames, level, signProcess.getType(), processId, signProcess.getCertificateAlias(), true);
            
            // On success the process id travels in the ApiResponse message field; clients must
            // read it there to call the status, upload and delete endpoints.
            return new ResponseEntity<>(new ApiResponse(true, processId, 200, null), HttpStatus.OK);
        } catch (Exception e) {
            // Préparer le nom des documents pour l'historique (même logique que ci-dessus)
            String documentNames = "Document de signature";
            
            // Enregistrer l'historique de signature échouée
            consentUtils.recordSignatureHistory(request, documentNames, level, signProcess.getType(), null, signProcess.getCertificateAlias(), false);
            
            // Relancer l'exception
            throw e;
        }
    }

    /**
     * Pollable status of a process created by signDoc.
     */
    @GetMapping("sign/process/{processId}/status")
    public ResponseEntity<?> getProcessStatus(@PathVariable String processId) {
        NetSignProcess netSignProcess = treatSignMetier.getProcessStatus(processId);
        // A null process means the id is unknown, and the 404 response echoes the id back in its
        // message.
        if (netSignProcess == null) {
            return new ResponseEntity<>(new ApiResponse(false, processId, 404, null),
                    HttpStatus.NOT_FOUND);
        }
        // The current step name goes in the message field and the output path in the data field,
        // so polling clients read both from one response.
        return new ResponseEntity<>(new ApiResponse(true, netSignProcess.getStep().name(), 200, netSignProcess.getOutPath()), HttpStatus.OK);
    }


    @PostMapping("sign/process/{processId}/upload")
    public ResponseEntity<?> uploadProcess(@PathVariable String processId, @RequestBody @Validated @Valid UploadFileProcess uploadFileProcess) {
        // A false result from uploadFileSigned is always answered with 404; the controller does
        // not distinguish other causes of failure.
        boolean res = treatSignMetier.uploadFileSigned(processId, uploadFileProcess);
        if(!res) {
            return new ResponseEntity<>(new ApiResponse(false, "not found", 404, null), HttpStatus.NOT_FOUND);
        }
        return new ResponseEntity<>(new ApiResponse(true, "", 200, null), HttpStatus.OK);
    }

    @DeleteMapping("sign/process/{processId}")
    public ResponseEntity<?> deleteProcess(@PathVariable String processId) {
        int res = treatSignMetier.deleteProcess(processId);
        // Only -1 is treated as not found; any other return value from deleteProcess counts as a
        // successful delete.
        if (res == -1) {
            return new ResponseEntity<>(new ApiResponse(false, "not found", 404, null), HttpStatus.NOT_FOUND);
        }
        return new ResponseEntity<>(new ApiResponse(true, "DELETE", 200, null), HttpStatus.OK);
    }

}
