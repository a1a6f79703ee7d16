/*
 * Signs PDF files with a private key through iText, in three forms: a visible text signature, a
 * visible image signature and a signature with no page area set. Each form first copies the source
 * into a "-presign.pdf" file through makeAnnotation. It then opens that copy with a PdfSigner in
 * append mode and writes to the output path. It sets the appearance and a field name built from
 * the signer's initials and the current time, then signs detached. Finally it deletes the source
 * and the copy through StorageService.
 */
package bj.asin.bjeTokenDriver.signature;

import bj.asin.bjeTokenDriver.payload.enums.SignType;
import bj.asin.bjeTokenDriver.storages.StorageService;

import com.itextpdf.io.image.ImageData;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.kernel.pdf.StampingProperties;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;
import com.itextpdf.signatures.BouncyCastleDigest;
import com.itextpdf.signatures.ICrlClient;
import com.itextpdf.signatures.IExternalDigest;
import com.itextpdf.signatures.IExternalSignature;
import com.itextpdf.signatures.IOcspClient;
import com.itextpdf.signatures.ITSAClient;
import com.itextpdf.signatures.PdfSignatureAppearance;
import com.itextpdf.signatures.PdfSignatureAppearance.RenderingMode;
import com.itextpdf.signatures.PdfSigner;
import com.itextpdf.signatures.PdfSigner.CryptoStandard;
import com.itextpdf.signatures.PrivateKeySignature;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor @Slf4j
public class SignDoc {

    private final StorageService storageService;
    /**
     * Produces text such as day/month/year followed by "à" and a 24-hour time. DateTimeFormatter
     * is immutable, so one static instance serves every call.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd/MM/yyyy à HH:mm:ss");

    /**
     * Places a visible signature at rect on pageNumber, showing the signer name and a dated line
     * of text. When padData is given, it also stamps that image on every other page before
     * signing.
     */
    public void digitalSignature(String sourceFile, String signerName, String outputFile, Certificate[] certificateChain,
                                 PrivateKey privateKey, String digestAlgorithm, String providerName,
                                 CryptoStandard cryptoStandardSubFilter, String reason, String location,
                                 Rectangle rect, int pageNumber, ImageData padData, Rectangle padRectangle,
                                 Collection<ICrlClient> crlList, IOcspClient ocspClient, ITSAClient tsaClient)
            throws GeneralSecurityException, IOException {
        // The sourceFile must contain a '.', or substring throws. Everything from the last dot on
        // is replaced, so "/tmp/doc.pdf" gives "/tmp/doc-presign.pdf".
        String signSourceFile = sourceFile.substring(0, sourceFile.lastIndexOf(".")) + "-presign.pdf";
        // The copy must exist before the PdfReader below opens it.
        makeAnnotation(sourceFile, signSourceFile);
        PdfReader pdfReader = new PdfReader(signSourceFile);
        // Append mode writes the signature as an incremental update, so earlier revisions and any
        // signatures already in the file keep their bytes.
        PdfSigner pdfSigner = new PdfSigner(pdfReader, Files.newOutputStream(Paths.get(outputFile)), new StampingProperties().useAppendMode());
        String paraphe = generateSignName(signerName);
        // The signature page is excluded, so the pad image lands on all the other pages. A null
        // padData skips this stamping.
        if(padData != null){
            addFooter(pdfSigner.getDocument(), padData, padRectangle, pageNumber);
        }
        // Create the signature appearance
        PdfSignatureAppearance pdfSignatureAppearance = pdfSigner.getSignatureAppearance();
        // setReuseAppearance(false) makes iText draw a fresh appearance instead of reusing one
        // from an existing field of the same name.
        pdfSignatureAppearance
                .setReuseAppearance(false)
                .setPageRect(rect)
                .setPageNumber(pageNumber);
        pdfSignatureAppearance.setLayer2Text("Document signé numériquement le " + DATE_FORMAT.format(LocalDateTime.now()));
        // Adding the millisecond clock makes the name differ between signings by the same signer
        // at different moments. For example, "CN=Ana Bo" gives "AB-" followed by the current
        // millis.
        pdfSigner.setFieldName(paraphe + "-" + System.currentTimeMillis());
        // This mode shows the signer's name beside the layer-2 text set above.
        pdfSignatureAppearance.setRenderingMode(RenderingMode.NAME_AND_DESCRIPTION);
        // Creating the signature
        IExternalSignature iExternalSignature = new PrivateKeySignature(privateKey, digestAlgorithm, providerName);
        // BouncyCastleDigest computes the document hash with the Bouncy Castle provider. The
        // PrivateKeySignature above signs that hash with the given key and algorithm.
        IExternalDigest iExternalDigest = new BouncyCastleDigest();
        log.info("before sign {}", System.currentTimeMillis());
        // An estimated size of 0 leaves the space reserved for the signature to iText's own
        // estimate. cryptoStandardSubFilter selects CMS or CAdES encoding.
        pdfSigner.signDetached(iExternalDigest, iExternalSignature, certificateChain, crlList, ocspClient, tsaClient, 0, cryptoStandardSubFilter);
        log.info("after sign {}", System.currentTimeMillis());

        // The deletes are reached only when signing succeeds. If anything above throws, both the
        // source and the "-presign.pdf" copy stay on disk.
        storageService.delete(sourceFile);
        storageService.delete(signSourceFile);
    }

    /**
     * This works like digitalSignature, but the field shows the image. The type decides whether a
     * text description is drawn beside it.
     */
    public void imageDigitalSignature(String sourceFile, String signerName, String outputFile, SignType type, Certificate[] certificateChain,
                                      PrivateKey privateKey, String digestAlgorithm, String providerName,
                                      CryptoStandard cryptoStandardSubFilter, String reason, String location,
                                      Rectangle rect, ImageData image, int pageNumber, ImageData padData, Rectangle padRectangle,
                                      Collection<ICrlClient> crlList, IOcspClient ocspClient, ITSAClient tsaClient)
            throws GeneralSecurityException, IOException {
        String signSourceFile = sourceFile.substring(0, sourceFile.lastIndexOf(".")) + "-presign.pdf";
        makeAnnotation(sourceFile, signSourceFile);
        PdfReader pdfReader = new PdfReader(signSourceFile);
        PdfSigner pdfSigner = new PdfSigner(pdfReader, Files.newOutputStream(Paths.get(outputFile)), new StampingProperties().useAppendMode());
        String paraphe = generateSignName(signerName);
       if(padData != null){
           addFooter(pdfSigner.getDocument(), padData, padRectangle, pageNumber);
       }
        // Create the signature appearance
        PdfSignatureAppearance pdfSignatureAppearance = pdfSigner.getSignatureAppearance();
                pdfSignatureAppearance
                .setReuseAppearance(false)
                .setPageRect(rect)
                .setSignatureGraphic(image)
                .setPageNumber(pageNumber);
        pdfSigner.setFieldName(paraphe + "-" + System.currentTimeMillis());
        // IMAGE_TEXT draws the image next to a line naming the signer and the date. Any other type
        // shows the image alone and sets no layer-2 text.
        if (type == SignType.IMAGE_TEXT) {
            String signatureName = signerName;
            // The name is taken from the CN value up to the next comma. For example, "CN=Ana
            // Bo,O=Org" gives "Ana Bo". Without "CN=", the whole signer name is used.
            if(signerName.contains("CN=")){
                signatureName = signerName.substring(signerName.indexOf("CN=") + 3);
                if(signatureName.contains(",")){
                    signatureName = signatureName.substring(0, signatureName.indexOf(","));
                }
            }
            pdfSignatureAppearance.setLayer2Text("Document signé numériquement par " + signatureName + " le " + DATE_FORMAT.format(LocalDateTime.now()));
            pdfSignatureAppearance.setRenderingMode(RenderingMode.GRAPHIC_AND_DESCRIPTION);
        } else {
            pdfSignatureAppearance.setRenderingMode(RenderingMode.GRAPHIC);
        }

        // Creating the signature
        IExternalSignature iExternalSignature = new PrivateKeySignature(privateKey, digestAlgorithm, providerName);
        IExternalDigest iExternalDigest = new BouncyCastleDigest();
        log.info("before sign {}", System.currentTimeMillis());
        pdfSigner.signDetached(iExternalDigest, iExternalSignature, certificateChain, crlList, ocspClient, tsaClient, 0, cryptoStandardSubFilter);
        log.info("after sign {}", System.currentTimeMillis());

        storageService.delete(sourceFile);
        storageService.delete(signSourceFile);
    }

    /**
     * No page rectangle, page number, pad image or rendering mode is set here, so the field has no
     * visible area on any page. The presign copy and deletion steps are the same as in the other
     * two methods.
     */
    public void transparentSignature(String sourceFile, String outputFile, String signerName, Certificate[] certificateChain,
                                     PrivateKey privateKey, String digestAlgorithm, String providerName,
                                     CryptoStandard cryptoStandardSubFilter, Collection<ICrlClient> crlList,
                                     IOcspClient ocspClient, ITSAClient tsaClient)
            throws GeneralSecurityException, IOException {
        String signSourceFile = sourceFile.substring(0, sourceFile.lastIndexOf(".")) + "-presign.pdf";
        makeAnnotation(sourceFile, signSourceFile);
        PdfReader pdfReader = new PdfReader(signSourceFile);
        PdfSigner pdfSigner = new PdfSigner(pdfReader, Files.newOutputStream(Paths.get(outputFile)), new StampingProperties().useAppendMode());
        String paraphe = generateSignName(signerName);

        // Create the signature appearance
        PdfSignatureAppearance appearance = pdfSigner.getSignatureAppearance();
        // These fixed strings are stored as the signature's reason and location entries.
        appearance.setReason("reason");
        appearance.setLocation("location");
        pdfSigner.setFieldName(paraphe + "-" + System.currentTimeMillis());


        // Creating the signature
        IExternalSignature iExternalSignature = new PrivateKeySignature(privateKey, digestAlgorithm, providerName);
        IExternalDigest iExternalDigest = new BouncyCastleDigest();
        pdfSigner.signDetached(iExternalDigest, iExternalSignature, certificateChain, crlList, ocspClient, tsaClient, 0, cryptoStandardSubFilter);
        storageService.delete(sourceFile);
        storageService.delete(signSourceFile);
    }

    /**
     * This writes "Paraphé par <name>" in 9-point Helvetica Oblique, 60 units right and 10 units
     * up from each page's origin.
     */
    private void addFooter(PdfDocument pdfDoc, String name, int exclue) throws IOException {
        // Calcul du nombre de pages
        int totalPage = pdfDoc.getNumberOfPages();

        // Creating the font
        PdfFont helvetica = PdfFontFactory.createFont("Helvetica-Oblique");

        // Pages are numbered from 1. An exclue value outside 1..totalPage matches no page, so
        // every page is stamped.
        for (int i =1; i<= totalPage; i++){
            if(i != exclue){
                PdfPage page = pdfDoc.getPage(i);
                // newContentStreamBefore puts the drawing in a stream placed ahead of the page's
                // existing content, so that content is painted over it.
                PdfCanvas pdfCanvas = new PdfCanvas(page.newContentStreamBefore(), page.getResources(), pdfDoc);
                pdfCanvas
                        .beginText()
                        .setFontAndSize(helvetica, 9)
                        .moveText(60, 10)
                        .showText("Paraphé par " + name)
                        .endText();
            }
        }
    }


    /**
     * This stamps padData, scaled to fit padRectangle, onto every page except exclue, using the
     * same loop as the text variant.
     */
    private void addFooter(PdfDocument pdfDoc, ImageData padData,Rectangle  padRectangle,  int exclue) throws IOException {
        // Calcul du nombre de pages
        int totalPage = pdfDoc.getNumberOfPages();

        for (int i =1; i<= totalPage; i++){
            if(i != exclue){
                PdfPage page = pdfDoc.getPage(i);
                PdfCanvas pdfCanvas = new PdfCanvas(page.newContentStreamBefore(), page.getResources(), pdfDoc);

                System.out.println("Paraphe page : " + i);
                // The final true embeds the image inline in the content stream instead of as a
                // shared XObject resource.
                pdfCanvas.addImageFittedIntoRectangle(padData, padRectangle, true);
            }
        }
    }

    /**
     * This opens src for reading and dest for writing in append mode, changes nothing, and closes
     * the document. dest thus holds src plus an incremental save. An IOException is rethrown
     * unchecked, so callers see no checked exception from this step.
     */
    private void makeAnnotation(String src, String dest){
        PdfReader reader;
        try{
            reader = new PdfReader(src);
            PdfDocument pdfDoc =
                    new PdfDocument(reader, new PdfWriter(dest), new StampingProperties().useAppendMode());


            // Closing writes dest and releases the reader and writer. Without it, the PdfReader
            // that opens dest next would find an incomplete file.
            pdfDoc.close();                               // close the files
        }catch (IOException e){
            throw new RuntimeException(e);
        }

    }

    /**
     * Builds initials from the first letter of each space-separated word of the CN value. For
     * example, "CN=Ana Bo,O=Org" and "O=Org,CN=Ana Bo" give "AB". Text from the comma after the CN
     * value on is dropped.
     */
    public String generateSignName(String signerName){
        String paraphe = signerName.contains("CN=") ? signerName.substring(signerName.indexOf("CN=") + 3) : signerName;
        // Without "CN=", the whole name is used. For example, "Ana Bo" gives "AB".
        paraphe = paraphe.contains(",") ? paraphe.substring(0, paraphe.indexOf(",")) : paraphe;
        // Splitting on single spaces leaves empty strings for repeated spaces, and the check below
        // skips them. For example, "Ana  Bo" gives ["Ana", "", "Bo"], which gives "AB".
        String[] words = paraphe.split(" ");
        StringBuilder builder = new StringBuilder();
        for (String word : words){
            if (!word.trim().isEmpty()){
                builder.append(word.trim().charAt(0));
            }
        }
        // With no words, such as an empty CN value, this returns an empty string, and the field
        // names above then start with "-".
        return builder.toString();
    }
}
