/*
 * Runs in-memory PDF signing jobs. addProcess stores the uploaded PDF, and an optional signature
 * pad image, then registers a SignProcess under a random id in PENDING.
 * execute(ExecuteSignProcess) gets one signing context for a certificate alias and signs each
 * registered job with the single-job overload. That overload moves the job through START and
 * SIGN_START, then to SIGN_END or SIGN_ERROR, and writes the output into a build directory.
 * Callers poll the step with getProcessStatus and remove jobs with deleteProcess. Every method
 * shares the static signProcessMap, and each buildDir goes through requireRelativeBuildDir before
 * files are touched.
 */
package bj.asin.bjeTokenDriver.metier;

import bj.asin.bjeTokenDriver.exceptions.TokenException;
import bj.asin.bjeTokenDriver.exceptions.server.BadRequestException;
import bj.asin.bjeTokenDriver.exceptions.server.ResourceNotFoundException;
import bj.asin.bjeTokenDriver.exceptions.server.UnauthorizedException;
import bj.asin.bjeTokenDriver.models.enums.ProcessStep;
import bj.asin.bjeTokenDriver.payload.ApiResponse;
import bj.asin.bjeTokenDriver.payload.ExecuteSignProcess;
import bj.asin.bjeTokenDriver.payload.SignProcess;
import bj.asin.bjeTokenDriver.payload.enums.AssuranceLevel;
import bj.asin.bjeTokenDriver.payload.enums.SignType;
import bj.asin.bjeTokenDriver.sac.AutonomousCallbackHandler;
import bj.asin.bjeTokenDriver.sac.CertificateManager;
import bj.asin.bjeTokenDriver.signature.BJeTokenLogger;
import bj.asin.bjeTokenDriver.signature.SignDoc;
import bj.asin.bjeTokenDriver.storages.StorageService;
import bj.asin.bjeTokenDriver.utils.ConsentUtils;
import bj.asin.bjeTokenDriver.utils.LocalCertificateUtil;
import bj.asin.bjeTokenDriver.utils.SigningAuthHelper;
import bj.asin.bjeTokenDriver.utils.SigningContext;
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
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Service
public class LocalSignMetier {
    private static final Logger log = LoggerFactory.getLogger(LocalSignMetier.class);
    /**
     * Static and synchronized, so every request thread sees the same jobs, in insertion order.
     * Within this class only deleteProcess removes entries, so finished and failed jobs stay
     * listed until deleted.
     */
    public static final Map<String, SignProcess> signProcessMap = Collections.synchronizedMap(new LinkedHashMap<>());
    private final StorageService storageService;
    private final CertificateManager certificateManager;
    private final SignDoc signDoc;
    private final BJeTokenLogger bJeTokenLogger;
    private final ConsentUtils consentUtils;
    private final LocalCertificateUtil certificateUtil = new LocalCertificateUtil();

    /**
     * Read from the property etoken.tsa.url; a new timestamp client is built from it for every
     * signature.
     */
    @Value("${etoken.tsa.url}")
    private String tsaUrl;

    public LocalSignMetier(
            StorageService storageService,
            CertificateManager certificateManager,
            SignDoc signDoc,
            BJeTokenLogger bJeTokenLogger,
            ConsentUtils consentUtils
    ) {
        this.storageService = storageService;
        this.certificateManager = certificateManager;
        this.signDoc = signDoc;
        this.bJeTokenLogger = bJeTokenLogger;
        this.consentUtils = consentUtils;
    }

    public ApiResponse addProcess(SignProcess signProcess) {
        // The stored name is a UUID plus the lowercased extension, and the base name is kept for
        // naming the output. For example, "Report.PDF" becomes "<uuid>.pdf" with original name
        // "Report". The name must contain a dot, because lastIndexOf would return -1 and substring
        // would throw.
        String filename = UUID.randomUUID() + Objects.requireNonNull(signProcess.getFile().getOriginalFilename()).toLowerCase().substring(signProcess.getFile().getOriginalFilename().toLowerCase().lastIndexOf("."));
        storageService.store(signProcess.getFile(), "pdfs", filename);

        signProcess.setFilename(filename);
        signProcess.setOriginalName(signProcess.getFile().getOriginalFilename().substring(0, signProcess.getFile().getOriginalFilename().toLowerCase().lastIndexOf(".")));

        // IMAGE and IMAGE_TEXT need a non-blank image, which execute later splits as base64. A
        // missing or blank image returns a 400 response without registering the job, after the PDF
        // has already been stored.
        if (
                (signProcess.getType() == SignType.IMAGE || signProcess.getType() == SignType.IMAGE_TEXT)
                        && (signProcess.getImage() == null || signProcess.getImage().trim().isEmpty())
        ) return new ApiResponse(false, "image is required", 400, null);

        if (signProcess.getSignaturePad() != null) {
            // The pad image goes under images with a UUID name and follows the same dot rule as
            // the PDF.
            String padFilename = UUID.randomUUID() + Objects.requireNonNull(signProcess.getSignaturePad().getImage().getOriginalFilename()).toLowerCase().substring(signProcess.getSignaturePad().getImage().getOriginalFilename().toLowerCase().lastIndexOf("."));
            storageService.store(signProcess.getSignaturePad().getImage(), "images", padFilename);
            signProcess.setPadFilename(padFilename);
        }

        if ((signProcess.getType() == SignType.IMAGE || signProcess.getType() == SignType.IMAGE_TEXT) && (signProcess.getImage() == null)) {
            throw new BadRequestException("Image obligatoire");
        }

        // The job can be polled or executed only after this put, and by then its step and id are
        // already set.
        String processId = RandomStringUtils.randomAlphabetic(16);
        signProcess.setStep(ProcessStep.PENDING);
        signProcess.setId(processId);
        signProcessMap.put(processId, signProcess);
        log.info("Create sign process {}", processId);

        return new ApiResponse(true, processId);
    }

    /**
     * Unknown ids raise ResourceNotFoundException through getSignProcess.
     */
    public ProcessStep getProcessStatus(String processId) {
        SignProcess signProcess = getSignProcess(processId);
        return signProcess.getStep();
    }

    public int deleteProcesses(String[] processIds) {
        // Always returns 1 and ignores the -1 that deleteProcess returns for unknown ids.
        for (String processId : processIds) deleteProcess(processId);
        return 1;
    }

    public int deleteProcess(String processId) {
        // Returns -1 for an unknown id and 1 otherwise. The buildDir is checked before any file is
        // removed.
        if (!signProcessMap.containsKey(processId)) return -1;
        SignProcess signProcess = signProcessMap.get(processId);
        requireRelativeBuildDir(signProcess.getBuildDir());
        // Deletes the signed file by the filesystem path that execute recorded.
        storageService.delete(signProcess.getOutFilename());
        signProcessMap.remove(processId);
        Path signDir = storageService.buildSignDir(signProcess.getBuildDir());
        // The directory and its zip at sign/out/<buildDir>.zip are removed only once no files
        // remain. When jobs share a buildDir, the last deletion cleans up. An IOException from the
        // zip deletion is rethrown unchecked.
        if (signDir.toFile().exists()) {
            List<String> filesToDelete = Arrays.asList(Objects.requireNonNull(signDir.toFile().list()));
            if (filesToDelete.isEmpty()) {
                signDir.toFile().delete();
                Path pathZip = storageService.load("sign/out/" + signProcess.getBuildDir() + ".zip");
                try {
                    Files.deleteIfExists(pathZip);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }

            }
        }
        return 1;
    }

    /**
     * Signs several jobs with one credential acquisition and returns one response per id found in
     * the map. Ids that are not in the map are skipped without a response.
     */
    public List<ApiResponse> execute(ExecuteSignProcess executeSignProcess) {
        List<ApiResponse> apiResponses = new ArrayList<>();
        // The check runs before acquiring the context, so a bad buildDir fails before any token
        // interaction.
        requireRelativeBuildDir(executeSignProcess.getBuildDir());
        String sessionId = null;
        try {
            String alias = executeSignProcess.getCertificateAlias();
            log.info("Début de l'exécution du processus de signature pour l'alias: {}", alias);

            // Étape 1: Acquérir le contexte de signature (authentification, consentement)
            SigningContext ctx = SigningAuthHelper.acquireSigningContext(
                    alias, certificateManager, consentUtils);
            
            sessionId = ctx.getSessionId();
            AssuranceLevel assuranceLevel = ctx.getAssuranceLevel();
            
            PrivateKey privateKey = ctx.getPrivateKey();
            X509Certificate x509Certificate = ctx.getCertificate();
            Certificate[] certificateChain = ctx.getCertificateChain();
            String name = ctx.getUserName();
            // Ends up holding the type of the last job handled, and that single type is what gets
            // logged.
            SignType signType = null;
            // Replaced by the alias the context resolved, which the log then records.
            alias = ctx.getAlias();
            String providerName = ctx.getProviderName();

            // Étape 2: Exécuter la signature pour chaque processus
            for (String processId : executeSignProcess.getProcessIds()) {
                SignProcess signProcess = signProcessMap.get(processId);
                if (signProcess != null) {
                    signType = signProcess.getType();
                    ApiResponse response = execute(
                            signProcess,
                            name,
                            privateKey,
                            x509Certificate,
                            certificateChain,
                            providerName,
                            executeSignProcess.getBuildDir()
                    );

                    // The single-job overload always returns a response, so the session is
                    // validated after every job that was found, including failed ones.
                    if (response != null) {
                        AutonomousCallbackHandler.validateAndMemorizeSession(sessionId);
                        apiResponses.add(response);
                    }
                }

            }

            // Étape 3: Journalisation de la signature
            bJeTokenLogger.logSign(
                    assuranceLevel,
                    signType,
                    alias,
                    (int) apiResponses.stream().filter(ApiResponse::getSuccess).count(),
                    apiResponses.size()
            );

        } catch (GeneralSecurityException | TokenException | IllegalArgumentException exception) {
            // KeyStoreException is a GeneralSecurityException and is tested first. A
            // TokenException first deletes the uploaded PDFs of every requested id. Its status
            // PASSWORD_ERROR then gives UnauthorizedException and TOKEN_PIN_LOCKED gives
            // BadRequestException. Any other status, and any other exception caught here, falls
            // through to ResourceNotFoundException.
            log.error(exception.getMessage(), exception);
            if (exception instanceof KeyStoreException) throw new BadRequestException("USB Token password is bad");
            else if (exception instanceof TokenException ex) {
                deleteSignProcesses(executeSignProcess.getProcessIds());
                if (ex.getStatus() == TokenException.PASSWORD_ERROR) {
                    throw new UnauthorizedException("USB Token password is bad");
                } else if (ex.getStatus() == TokenException.TOKEN_PIN_LOCKED) {
                    throw new BadRequestException("USB Token locked");
                }
            }
            throw new ResourceNotFoundException("Exception", "listener", exception.getMessage());
        } catch (ProviderException providerException) {
            // ProviderException is unchecked, so it needs its own catch. It is reported as a bad
            // password after the uploaded PDFs are deleted.
            log.error(providerException.getMessage(), providerException);
            deleteSignProcesses(executeSignProcess.getProcessIds());
            throw new BadRequestException("USB Token password is bad");
        } catch (Exception e) {
            // Anything else is wrapped in a RuntimeException, and the uploaded PDFs are left in
            // place.
            log.error("Erreur lors de l'exécution du processus: ", e);
            throw new RuntimeException("Erreur lors de l'exécution", e);
        }

        return apiResponses;
    }


    /**
     * Signs one job with credentials the caller already holds. On success it returns the web path
     * of the output and the job id. Failures inside the try are not rethrown; they set SIGN_ERROR
     * and return a 400 failure response.
     */
    public ApiResponse execute(SignProcess signProcess, String name, PrivateKey privateKey, X509Certificate x509Certificate, Certificate[] certificateChain, String providerName, String buildDir) {
        requireRelativeBuildDir(buildDir);
        signProcess.setStep(ProcessStep.START);
        // Loading happens before the try, so an exception here reaches the caller without setting
        // SIGN_ERROR.
        Resource pdfToSign = storageService.loadAsResource("pdfs/" + signProcess.getFilename());
        signProcess.setStep(ProcessStep.SIGN_START);

        try {

            File pdf = pdfToSign.getFile();
            System.out.println("process file get");
            Path signDir = storageService.buildSignDir(buildDir);
            String outFilename = Util.toSlug(Objects.requireNonNull(signProcess.getOriginalName()))  + "_sign.pdf";
            Path out = signDir.resolve(outFilename);
            // Avoids overwriting earlier outputs in the same buildDir. For a slug s it tries
            // s_sign.pdf, then s1_sign.pdf, s2_sign.pdf and so on until a name is free.
            int t = 0;
            while (out.toFile().exists()) {
                t++;
                outFilename = Util.toSlug(signProcess.getOriginalName()) + t + "_sign.pdf";
                out = signDir.resolve(outFilename);
            }
            // The OCSP client, the TSA client and the empty CRL list are shared by every branch
            // below. Every branch signs with SHA-256 and CAdES.
            IOcspClient ocspClient = new OcspClientBouncyCastle(null);
            System.out.println("before load certif " + System.currentTimeMillis());
            ITSAClient tsaClient = new TSAClientBouncyCastle(tsaUrl);
            List<ICrlClient> crlList = new ArrayList<>();
            System.out.println("after load certif " + System.currentTimeMillis());
            // The job type selects the signDoc call. TRANSPARENT takes no rectangle or page, while
            // ALIAS_NAME places the signature in the position's x, y, width and height on the
            // position's page.
            if (signProcess.getType() == SignType.TRANSPARENT)
                signDoc.transparentSignature(pdf.getAbsolutePath(), out.toFile().getAbsolutePath(), name, certificateChain, privateKey, "SHA-256", providerName, PdfSigner.CryptoStandard.CADES, crlList, ocspClient, tsaClient);
            else if (signProcess.getType() == SignType.ALIAS_NAME) {
                Rectangle rectangle = new Rectangle(signProcess.getPosition().getX(), signProcess.getPosition().getY(), signProcess.getPosition().getWidth(), signProcess.getPosition().getHeight());
                signDoc.digitalSignature(
                        pdf.getAbsolutePath(),
                        name,
                        out.toFile().getAbsolutePath(),
                        certificateChain,
                        privateKey,
                        "SHA-256",
                        providerName,
                        PdfSigner.CryptoStandard.CADES,
                        "Reason",
                        "Location",
                        rectangle,
                        signProcess.getPosition().getPage(),
                        null,
                        null,
                        crlList,
                        ocspClient,
                        tsaClient
                );
            } else if (signProcess.getType() == SignType.IMAGE || signProcess.getType() == SignType.IMAGE_TEXT) {
                // Takes the text after the first comma, so "data:image/png;base64,<data>" yields
                // "<data>". With no comma, index 1 is out of bounds and the job ends in
                // SIGN_ERROR.
                String base64Image = signProcess.getImage().split(",")[1];

                byte[] imageBytes = DatatypeConverter.parseBase64Binary(base64Image);
                Rectangle rectangle = new Rectangle(signProcess.getPosition().getX(), signProcess.getPosition().getY(), signProcess.getPosition().getWidth(), signProcess.getPosition().getHeight());
                ImageData imageData = ImageDataFactory.create(imageBytes);
                signDoc.imageDigitalSignature(
                        pdf.getAbsolutePath(),
                        name,
                        out.toFile().getAbsolutePath(),
                        signProcess.getType(),
                        certificateChain,
                        privateKey,
                        "SHA-256",
                        providerName,
                        PdfSigner.CryptoStandard.CADES,
                        "Reason",
                        "Location",
                        rectangle,
                        imageData,
                        signProcess.getPosition().getPage(),
                        null,
                        null,
                        crlList,
                        ocspClient,
                        tsaClient
                );
            }

            // Records the filesystem path that deleteProcess uses later. The response instead
            // carries a web path under /medias/sign.
            signProcess.setOutFilename(out.toString());

            String outpath = "/medias/sign/" + buildDir + "/" + outFilename;

            signProcess.setStep(ProcessStep.SIGN_END);

            // The source PDF is deleted only after a successful signature; on failure it stays
            // under pdfs.
            storageService.delete(pdf.getAbsolutePath());

            return new ApiResponse(true, outpath, signProcess.getId());
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            e.printStackTrace();
            log.error(e.getMessage(), e);
            signProcess.setStep(ProcessStep.SIGN_ERROR);
            return new ApiResponse(false, 400);
        }catch (Exception | NoSuchMethodError ex){
            ex.printStackTrace();
            log.error(ex.getMessage(), ex);
            signProcess.setStep(ProcessStep.SIGN_ERROR);
            return new ApiResponse(false, 400);
        }
    }

    /**
     * Accepts null. Rejects absolute paths, paths that begin with a ".." element after
     * normalization, and paths that cannot be parsed, all with BadRequestException. For example,
     * "batch1" passes, "/tmp/x" fails, and "a/../../b" normalizes to "../b" and fails.
     */
    private static void requireRelativeBuildDir(String buildDir) {
        if (buildDir == null) return;
        try {
            Path path = Paths.get(buildDir).normalize();
            if (path.getRoot() == null && !path.startsWith("..")) return;
        } catch (InvalidPathException ignored) {
        }
        throw new BadRequestException("buildDir invalide");
    }

    /**
     * Never returns null; an unknown id raises ResourceNotFoundException.
     */
    public SignProcess getSignProcess(String processId) {
        SignProcess signProcess = signProcessMap.get(processId);
        if (signProcess == null) {
            throw new ResourceNotFoundException("Aucun process avec l'id " + processId);
        }
        return signProcess;
    }

    /**
     * Deletes only the uploaded source PDF of each known id; map entries and signed outputs stay.
     * Unknown ids are skipped, and an IOException is rethrown unchecked, which stops the remaining
     * deletions.
     */
    public void deleteSignProcesses(String[] processIds) {
        for (String processId : processIds) {
            SignProcess signProcess = signProcessMap.get(processId);
            if (signProcess != null) {
                Resource pdfToSign = storageService.loadAsResource("pdfs/" + signProcess.getFilename());
                try {
                    storageService.delete(pdfToSign.getFile().getAbsolutePath());
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
    }

}
