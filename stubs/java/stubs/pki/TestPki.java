/*
 * Builds a self-signed CA, valid from a day ago for ten years, then signs four RSA-2048 entries
 * with it into one PKCS#12 store under password changeit. Each entry's chain is its own
 * certificate followed by the CA, and the serial numbers come from System.nanoTime. The validity
 * windows differ by alias: expired ended 35 days ago, expiring ends in 10 days, and the other two
 * run a year. The HIGH key is written in its PKCS#8 encoding.
 */
package stubs.pki;

import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test PKI for the signing jobs, made afresh at each test or run so that nothing expires: a CA and
 * four signing certificates (keyUsage digitalSignature, an e-mail subjectAltName, a policy OID of
 * the assurance-level settings). The PKCS#12 file store.p12 stands for the user's Windows store;
 * the HIGH key and certificate are also written as DER for stubs/softhsm-token.sh to put on the
 * token.
 * <p>Usage: {@code TestPki <dir>}
 */
public final class TestPki {

    public static final String STORE_PASSWORD = "changeit";
    public static final String SUBSTANTIAL_OID = "2.999.1.2";
    public static final String HIGH_OID = "2.999.1.3";

    public static final String SUBSTANTIAL = "substantial";
    public static final String HIGH = "high";
    public static final String EXPIRED = "expired";
    public static final String EXPIRING = "expiring";

    private final KeyPair caKeys;
    private final X509Certificate caCert;

    private TestPki() throws Exception {
        caKeys = newKeys();
        Instant now = Instant.now();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                new X500Name("CN=Test PKI CA,O=Test"), BigInteger.ONE, Date.from(now.minus(Duration.ofDays(1))),
                Date.from(now.plus(Duration.ofDays(3650))), new X500Name("CN=Test PKI CA,O=Test"), caKeys.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        caCert = sign(builder);
    }

    public static void main(String[] args) throws Exception {
        create(Paths.get(args[0]));
    }

    /**
     * Writes store.p12, high.key.der and high.crt.der into dir and returns the path of store.p12.
     */
    public static Path create(Path dir) throws Exception {
        Files.createDirectories(dir);
        TestPki pki = new TestPki();
        Instant now = Instant.now();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        pki.add(store, SUBSTANTIAL, "Ana Bo", SUBSTANTIAL_OID, now.minus(Duration.ofDays(1)), now.plus(Duration.ofDays(365)));
        pki.add(store, EXPIRED, "Old Signer", SUBSTANTIAL_OID, now.minus(Duration.ofDays(400)), now.minus(Duration.ofDays(35)));
        pki.add(store, EXPIRING, "Soon Gone", SUBSTANTIAL_OID, now.minus(Duration.ofDays(300)), now.plus(Duration.ofDays(10)));
        KeyPair high = pki.add(store, HIGH, "Koffi High", HIGH_OID, now.minus(Duration.ofDays(1)), now.plus(Duration.ofDays(365)));
        Files.write(dir.resolve("high.key.der"), high.getPrivate().getEncoded());
        Files.write(dir.resolve("high.crt.der"), store.getCertificate(HIGH).getEncoded());
        Path storeFile = dir.resolve("store.p12");
        try (OutputStream out = Files.newOutputStream(storeFile)) {
            store.store(out, STORE_PASSWORD.toCharArray());
        }
        return storeFile;
    }

    private KeyPair add(KeyStore store, String alias, String name, String policyOid, Instant from, Instant to) throws Exception {
        KeyPair keys = newKeys();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(caCert,
                BigInteger.valueOf(System.nanoTime()), Date.from(from), Date.from(to),
                new X500Name("C=BJ,O=Test,CN=" + name), keys.getPublic());
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        builder.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.rfc822Name, alias + "@example.test")));
        builder.addExtension(Extension.certificatePolicies, false,
                new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(policyOid))));
        store.setKeyEntry(alias, keys.getPrivate(), STORE_PASSWORD.toCharArray(),
                new Certificate[]{sign(builder), caCert});
        return keys;
    }

    private X509Certificate sign(JcaX509v3CertificateBuilder builder) throws Exception {
        PrivateKey caKey = caKeys.getPrivate();
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)));
    }

    private static KeyPair newKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }
}
