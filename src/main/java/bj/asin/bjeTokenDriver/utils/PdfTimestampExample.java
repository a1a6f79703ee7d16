/*
 * Adds a document timestamp from a time-stamping authority to an existing PDF using iText and
 * Bouncy Castle, writing the result to a separate file. timestampPdf registers the BC provider if
 * it is absent, builds the TSA client, stamps in append mode, and then closes the document, reader
 * and stream. main shows a single call with fixed arguments.
 */
package bj.asin.bjeTokenDriver.utils;

import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.StampingProperties;
import com.itextpdf.signatures.ITSAClient;
import com.itextpdf.signatures.PdfSigner;
import com.itextpdf.signatures.TSAClientBouncyCastle;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class PdfTimestampExample {

    public static void timestampPdf(String srcPath, String destPath, String tsaUrl, int estimatedTokenSize) throws Exception {
        // S'assurer que le fournisseur BC est installé
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }

        // Le client TSA utilise TSAClientBouncyCastle avec digest SHA-256
        ITSAClient tsaClient = new TSAClientBouncyCastle(tsaUrl, null, null, estimatedTokenSize, "SHA-256");

        PdfReader reader = null;
        FileOutputStream os = null;
        PdfSigner signer = null;
        try {
            reader = new PdfReader(srcPath);
            os = new FileOutputStream(new File(destPath));

            // PdfSigner en appendMode pour ne pas écraser la signature existante
            signer = new PdfSigner(reader, os, new StampingProperties().useAppendMode());

            // Appel de la méthode timestamp (signature exacte : timestamp(ITSAClient, String signerName))
            signer.timestamp(tsaClient, "TSA-PKI-" + System.currentTimeMillis());

            System.out.println("Timestamp appliqué avec succès : " + destPath);
        } finally {
            // fermer explicitement le document PDF (flush + release)
            if (signer != null) {
                // Each close has its own try, so a failure in one still lets the others run, and
                // discarded errors never hide an exception from the try block.
                try { signer.getDocument().close(); } catch (Exception ignore) {}
            }
            if (reader != null) {
                try { reader.close(); } catch (Exception ignore) {}
            }
            if (os != null) {
                try { os.close(); } catch (Exception ignore) {}
            }
        }
    }

    // Exemple d'utilisation (main)
    public static void main(String[] args) {
        try {
            String srcFile = "/Users/demo/documents/2025_08_07_deposit_LRE_letter_proof_sample.pdf";
            // The output name drops ".pdf" and appends "tsa-sign.pdf", e.g. report.pdf becomes
            // reporttsa-sign.pdf.
            String destFile = srcFile.substring(0, srcFile.lastIndexOf(".pdf")) + "tsa-sign.pdf";
            String tsaUrl = "http://tsa-pki.gouv.bj";
            int estimatedTokenSize = 8192;
            timestampPdf(srcFile, destFile, tsaUrl, estimatedTokenSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
