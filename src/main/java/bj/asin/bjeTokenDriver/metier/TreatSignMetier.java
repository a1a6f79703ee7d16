/*
 * Runs PDF signing jobs in the background and tracks each one by the ProcessStep it has reached.
 * addProcess stores a job in a shared static map under a random 16-letter id and starts execute
 * asynchronously. execute downloads the PDF into storage, gets a signing context for the
 * certificate alias, and signs with the style chosen by the job's type, using OCSP and timestamp
 * clients. It then records where the output was written and deletes the downloaded input.
 * Afterwards, callers use the same id to poll the status, upload the signed file elsewhere as
 * multipart, or delete the job and its output.
 */
package bj.asin.bjeTokenDriver.metier;

import bj.asin.bjeTokenDriver.exceptions.TokenException;
import bj.asin.bjeTokenDriver.exceptions.server.BadRequestException;
import bj.asin.bjeTokenDriver.models.NetSignProcess;
import bj.asin.bjeTokenDriver.models.UploadFileProcess;
import bj.asin.bjeTokenDriver.models.enums.ProcessStep;
import bj.asin.bjeTokenDriver.payload.enums.AssuranceLevel;
import bj.asin.bjeTokenDriver.payload.enums.SignType;
import bj.asin.bjeTokenDriver.sac.AutonomousCallbackHandler;
import bj.asin.bjeTokenDriver.sac.CertificateManager;
import bj.asin.bjeTokenDriver.signature.BJeTokenLogger;
import bj.asin.bjeTokenDriver.signature.SignDoc;
import bj.asin.bjeTokenDriver.storages.StorageService;
import bj.asin.bjeTokenDriver.utils.ConsentUtils;
import bj.asin.bjeTokenDriver.utils.SigningAuthHelper;
import bj.asin.bjeTokenDriver.utils.SigningContext;

import com.itextpdf.io.image.ImageData;
import com.itextpdf.io.image.ImageDataFactory;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.signatures.DigestAlgorithms;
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
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Service
public class TreatSignMetier {
    private static final Logger log = LoggerFactory.getLogger(TreatSignMetier.class);

    /**
     * Static and synchronized, so every instance and every async worker share one registry.
     * Entries are only removed by deleteProcess; nothing else evicts them.
     */
    private static final Map<String, NetSignProcess> signProcessMap = Collections.synchronizedMap(new LinkedHashMap<>());

    private final StorageService storageService;
    private final CertificateManager certificateManager;
    private final SignDoc signDoc;
    private final BJeTokenLogger bJeTokenLogger;
    private final ConsentUtils consentUtils;

    /**
     * Timestamp authority endpoint used to build the TSA client for every signature in execute.
     */
    @Value("${etoken.tsa.url}")
    private String tsaUrl;

    /**
     * The step is set to PENDING before the entry is stored, so a poller never sees a job without
     * a step. The id is returned at once, while the job still runs on the common pool. The
     * exceptionally handler only sees failures thrown before execute's try block, such as a failed
     * download. Those jobs end in DOWNLOAD_ERROR, because execute catches signing failures itself.
     * An id that happened to repeat would replace the earlier entry.
     */
    public String addProcess(NetSignProcess signProcess) {
        String processId = RandomStringUtils.randomAlphabetic(16);
        signProcess.setStep(ProcessStep.PENDING);
        signProcessMap.put(processId, signProcess);
        CompletableFuture.runAsync(() -> execute(processId)).exceptionally(e -> {
            signProcess.setStep(ProcessStep.DOWNLOAD_ERROR);
            return null;
        });
        return processId;
    }

    public NetSignProcess getProcessStatus(String processId) {
        return signProcessMap.get(processId);
    }

    /**
     * Returns -1 for an unknown id and 1 otherwise. The signed output file is deleted from storage
     * before the entry is dropped from the map.
     */
    public int deleteProcess(String processId) {
        if (!signProcessMap.containsKey(processId)) return -1;
        NetSignProcess signProcess = signProcessMap.get(processId);
        // Supprimé le fichier signé
        storageService.delete(signProcess.getOutFilename());
        signProcessMap.remove(processId);
        return 1;
    }

    /**
     * Steps advance in order: START, FILE_DOWNLOAD_START, FILE_DOWNLOAD_END, SIGN_START, then
     * SIGN_END or SIGN_ERROR. The download sits outside the try, so its exceptions propagate to
     * the caller instead of setting SIGN_ERROR.
     */
    public void execute(String processId) {
        NetSignProcess signProcess = signProcessMap.get(processId);
        if (signProcess == null) throw new RuntimeException("Aucun process avec l'id " + processId);
        System.out.println("process start");
        signProcess.setStep(ProcessStep.START);
        signProcess.setStep(ProcessStep.FILE_DOWNLOAD_START);
        System.out.println("process download");
        Resource pdfToSign = downloadFile(signProcess);
        System.out.println("process download end");
        signProcess.setStep(ProcessStep.FILE_DOWNLOAD_END);
        signProcess.setStep(ProcessStep.SIGN_START);
        String sessionId = null;
        try {
            String alias = signProcess.getCertificateAlias();
            File pdf = pdfToSign.getFile();

            // --- SIGNING AUTH HELPER ---
            SigningContext  ctx = SigningAuthHelper.acquireSigningContext(alias, certificateManager, consentUtils);
            sessionId = ctx.getSessionId();

            // Valeur utiles
            AssuranceLevel assuranceLevel = ctx.getAssuranceLevel();
            PrivateKey privateKey = ctx.getPrivateKey();
            Certificate[] certificateChain = ctx.getCertificateChain();
            String name = ctx.getUserName();
            alias = ctx.getAlias();
            String providerName = ctx.getProviderName();

            // 2. BUILD OUTPUT PATH

            Path signDir = storageService.buildSignDir(processId);
            // Strips the extension from the stored name. For example, "abc.pdf" becomes "abc",
            // which yields "abc_sign.pdf". A name without a dot makes substring throw, and the
            // catch below turns that into SIGN_ERROR.
            String fileOriginName = Objects.requireNonNull(pdfToSign.getFilename()).substring(0, pdfToSign.getFilename().lastIndexOf("."));
            String outFilename = fileOriginName + "_sign.pdf";
            Path out = signDir.resolve(outFilename);
            int t = 0;
            // Picks the first free name. If abc_sign.pdf exists, it tries abc1_sign.pdf, then
            // abc2_sign.pdf, and so on.
            while (out.toFile().exists()) {
                t++;
                outFilename = fileOriginName + t + "_sign.pdf";
                out = signDir.resolve(outFilename);
            }
            // The OCSP client gets a null verifier, and the CRL list stays empty, so no CRL
            // responses are passed to the signer.
            IOcspClient ocspClient = new OcspClientBouncyCastle(null);
            System.out.println("before load certif " + System.currentTimeMillis());
            ITSAClient tsaClient = new TSAClientBouncyCastle(tsaUrl);
            List<ICrlClient> crlList = new ArrayList<>();
            System.out.println("after load certif " + System.currentTimeMillis());
            // Each branch signs with SHA-256 in CAdES form and writes to the same output path. A
            // type that matches none of the branches signs nothing, yet still reaches the
            // bookkeeping below.
            if (signProcess.getType() == SignType.TRANSPARENT) {
                signDoc.transparentSignature(pdf.getAbsolutePath(), out.toFile().getAbsolutePath(), name, certificateChain, privateKey, DigestAlgorithms.SHA256, providerName, PdfSigner.CryptoStandard.CADES, crlList, ocspClient, tsaClient);
            } else if (signProcess.getType() == SignType.ALIAS_NAME) {
                // The visible signature box comes from the job's position (x, y, width, height),
                // and the page number comes from the same position object.
                Rectangle rectangle = new Rectangle(signProcess.getPosition().getX(), signProcess.getPosition().getY(), signProcess.getPosition().getWidth(), signProcess.getPosition().getHeight());
                signDoc.digitalSignature(pdf.getAbsolutePath(), name, out.toFile().getAbsolutePath(), certificateChain, privateKey, DigestAlgorithms.SHA256,  providerName, PdfSigner.CryptoStandard.CADES, "Reason", "Location", rectangle, signProcess.getPosition().getPage(), null, null, crlList, ocspClient, tsaClient);
            } else if (signProcess.getType() == SignType.IMAGE || signProcess.getType() == SignType.IMAGE_TEXT) {
                if (signProcess.getImage() == null) throw new BadRequestException("Image obligatoire");
                // The image is expected to be a data-URL-style string, and only the text after the
                // first comma is decoded. A string with no comma throws
                // ArrayIndexOutOfBoundsException, which is caught as SIGN_ERROR.
                String base64Image = signProcess.getImage().split(",")[1];
                byte[] imageBytes = DatatypeConverter.parseBase64Binary(base64Image);

                Rectangle rectangle = new Rectangle(signProcess.getPosition().getX(), signProcess.getPosition().getY(), signProcess.getPosition().getWidth(), signProcess.getPosition().getHeight());

                ImageData imageData = ImageDataFactory.create(imageBytes);
                signDoc.imageDigitalSignature(pdf.getAbsolutePath(), name, out.toFile().getAbsolutePath(), signProcess.getType(), certificateChain, privateKey, DigestAlgorithms.SHA256, providerName, PdfSigner.CryptoStandard.CADES, "Reason" ,"Location", rectangle, imageData, signProcess.getPosition().getPage(), null, null, crlList, ocspClient, tsaClient);
            }
            signProcess.setOutFilename(out.toString());
            signProcess.setOutPath("/medias/sign/" + processId + "/" + outFilename);

            signProcess.setStep(ProcessStep.SIGN_END);

            // Logs the alias originally requested by the job, not the alias returned by the
            // signing context.
            bJeTokenLogger.logSign(assuranceLevel, signProcess.getType(), signProcess.getCertificateAlias(), 1, 1);

            // The downloaded input is removed only after a successful signature; on error it stays
            // in storage.
            storageService.delete(pdf.getAbsolutePath());
        } catch (IOException | GeneralSecurityException | TokenException | RuntimeException e) {
            // Any failure here leaves the job in SIGN_ERROR with no output path, and execute
            // returns normally.
            signProcess.setStep(ProcessStep.SIGN_ERROR);
            e.printStackTrace();
            return;
        } finally {
            // Ferme la session uniquement si une erreur s'est produite
            if (sessionId != null && signProcess.getStep() == ProcessStep.SIGN_ERROR) {
                // The session is closed only after a signing error. On success it is left open.
                AutonomousCallbackHandler.endProcessSession(sessionId);
            }
        }
    }

    /**
     * Unlike getProcessStatus, which returns null for an unknown id, this throws.
     */
    public NetSignProcess getSignProcess(String processId) {
        NetSignProcess signProcess = signProcessMap.get(processId);
        if (signProcess == null) throw new RuntimeException("Aucun process avec l'id " + processId);
        return signProcess;
    }

    /**
     * Sends a HEAD request first and reuses the returned headers. It forces a form-urlencoded
     * content type, adds the job's configured headers, and replays all of them on the GET. The
     * body is stored under "pdfs" with a random UUID name, so concurrent downloads never overwrite
     * each other. The stored file is then reloaded as a Resource.
     */
    public Resource downloadFile(NetSignProcess process) {
        RestTemplate restTemplate = new RestTemplate();
        HttpHeaders headers = restTemplate.headForHeaders(process.getDownloadFileProcess().getUrl());
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        if (process.getDownloadFileProcess().getHeaders() != null) process.getDownloadFileProcess().getHeaders().forEach((k, h) -> headers.add(k, h));
        return restTemplate.execute(process.getDownloadFileProcess().getUrl(),
                HttpMethod.GET,
                (ClientHttpRequest request) -> request.getHeaders().addAll(headers),
                (ClientHttpResponse response) -> {
                    String filename = UUID.randomUUID() + ".pdf";
                    storageService.storeFile(response.getBody(), "pdfs", filename);
                    return storageService.loadAsResource("pdfs/" + filename);
                });
    }

    public boolean uploadFileSigned(String processId, UploadFileProcess uploadFileProcess) {
        NetSignProcess process = getSignProcess(processId);
        Resource resource = storageService.loadAsResource(process.getOutPath().substring("/medias/".length()));

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        if (uploadFileProcess.getHeaders() != null) uploadFileProcess.getHeaders().forEach((k, h) -> headers.add(k, h));
        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        // Caller-supplied form fields go in first, and then the signed file is added under the
        // configured field name.
        if (uploadFileProcess.getBody() != null) uploadFileProcess.getBody().forEach((k, h) -> body.add(k, h));
        body.add(uploadFileProcess.getFileFieldName(), resource);
        body.forEach((s, objects) -> System.out.println(s + " " + objects));

        // The step moves to FILE_UPLOAD_START before the request, so pollers can see the upload in
        // progress.
        process.setStep(ProcessStep.FILE_UPLOAD_START);
        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(body, headers);

        RestTemplate restTemplate = new RestTemplate();
        try {
            // RestTemplate's default error handler throws on 4xx and 5xx responses, so those reach
            // the catch. The else branch only handles other non-2xx codes. Both paths set
            // UPLOAD_ERROR and return false.
            ResponseEntity<?> response = restTemplate.postForEntity(uploadFileProcess.getUrl(), requestEntity, Object.class);
            if (response.getStatusCode().is2xxSuccessful()) {
                process.setStep(ProcessStep.FILE_UPLOAD_END);
                return true;

            } else {
                System.out.println("Erreur de televersement du fichier");
                System.out.println("Code d'erreur " + response.getStatusCode());

                process.setStep(ProcessStep.UPLOAD_ERROR);
                return false;
            }
        } catch (RestClientException exception) {
            exception.printStackTrace();
            process.setStep(ProcessStep.UPLOAD_ERROR);
            return false;
        }
    }

    /**
     * Collaborators are injected through the constructor. tsaUrl is filled in afterwards by field
     * injection.
     */
    public TreatSignMetier(final StorageService storageService, final CertificateManager certificateManager, final SignDoc signDoc, final BJeTokenLogger bJeTokenLogger, final ConsentUtils consentUtils) {
        this.storageService = storageService;
        this.certificateManager = certificateManager;
        this.signDoc = signDoc;
        this.bJeTokenLogger = bJeTokenLogger;
        this.consentUtils = consentUtils;
    }
}
