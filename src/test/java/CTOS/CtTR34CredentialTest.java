/*
 * Tests the credentials of a profile: storing, reading back, fingerprinting, listing and deleting
 * them, and checking a certificate's signature against the issuer certificates stored in that
 * profile. Each test gets a freshly registered, initialised service with profile 1 created and
 * selected, so every index starts empty. Certificates are built per test with Bouncy Castle from
 * 1024-bit RSA keys. Failures are compared by the error code of the CtTR34Exception that is
 * thrown.
 */
package CTOS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.util.Date;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Before;
import org.junit.Test;

public class CtTR34CredentialTest extends TR34TestBase {

    /**
     * The list test writes each type as a 2-byte value with a zero high byte, so it relies on
     * these constants fitting in one byte.
     */
    private static final int KDH = CtTR34Credential.TR34_CREDENTIALTYPE_KDH;
    private static final int ROOT = CtTR34Credential.TR34_CREDENTIALTYPE_ROOT_CA_KDH;
    private final CtTR34Credential credential = new CtTR34Credential();
    private final byte[] data = {1, 2, 3, 4, 5};

    @Before
    public void selectProfile() throws CtTR34Exception {
        new CtTR34Profile().create(1);
        credential.selectProfile(1);
    }

    @Test
    public void storeRefusesAUsedIndex() throws CtTR34Exception {
        credential.store(1, KDH, data);
        assertEquals(CtTR34Exception.PROFILECREDENTIAL_EXIST, errorCode(() -> credential.store(1, KDH, data)));
    }

    @Test
    public void getGivesTheStoredBytes() throws CtTR34Exception {
        credential.store(1, KDH, data);
        assertArrayEquals(data, credential.get(1));
        assertEquals(CtTR34Exception.PROFILECREDENTIAL_NOT_EXIST, errorCode(() -> credential.get(2)));
    }

    @Test
    public void getinfoGivesTypeAndFingerprint() throws Exception {
        credential.store(1, KDH, data);
        // getinfo fills the fields that the getters below read. With the SHA-256 method, the
        // fingerprint is the SHA-256 digest of the stored bytes.
        credential.getinfo(1, CtTR34Credential.TR34_FINGERPRINTMETHOD_SHA256);
        assertEquals(KDH, credential.getCredentialType());
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), credential.getFingerPrint());
    }

    @Test
    public void listGivesAmountAndEntriesInOrder() throws CtTR34Exception {
        credential.store(2, KDH, data);
        credential.store(1, ROOT, data);
        // getCredentialAmount and getCredentialList read what this fetch stored; called before any
        // fetch they throw JAVATR34_INVALID.
        credential.getAllCredentiaInfo();
        assertEquals(2, credential.getCredentialAmount());
        // Entries are ordered by index, not by when they were stored. Each entry is a 2-byte index
        // then a 2-byte type, so index 1 (ROOT) comes before index 2 (KDH) even though it was
        // stored second.
        assertArrayEquals(new byte[] {0, 1, 0, (byte) ROOT, 0, 2, 0, (byte) KDH}, credential.getCredentialList());
    }

    @Test
    public void verifyFileChecksTheIssuerSignature() throws Exception {
        KeyPair root = rsa();
        // The self-signed root has the subject CN=Root, which matches the issuer name on every
        // certificate the helper builds, so verification can find it as the issuer.
        credential.store(1, ROOT, certificate("Root", root, root.getPrivate()));
        credential.verifyFile(KDH, certificate("KDH", rsa(), root.getPrivate()));
        // This certificate has the right issuer name but is signed by an unrelated key, so the
        // issuer is found and the signature check fails.
        byte[] forged = certificate("KDH", rsa(), rsa().getPrivate());
        assertEquals(CtTR34Exception.PROFILECREDENTIAL_VERIFYFILE_ERROR, errorCode(() -> credential.verifyFile(KDH, forged)));
        // Bytes that do not parse as a certificate give CRED_FORMAT_ERROR, not the verify error.
        assertEquals(CtTR34Exception.CRED_FORMAT_ERROR, errorCode(() -> credential.verifyFile(KDH, data)));
    }

    @Test
    public void verifyCredentialIndexChecksAStoredCredential() throws Exception {
        KeyPair root = rsa();
        credential.store(1, ROOT, certificate("Root", root, root.getPrivate()));
        credential.store(2, KDH, certificate("KDH", rsa(), root.getPrivate()));
        credential.store(3, KDH, certificate("KDH", rsa(), rsa().getPrivate()));
        // Index 2 was signed by the stored root and passes. Index 3 names the same issuer but
        // carries another key's signature.
        credential.verifyCredentialIndex(2);
        assertEquals(CtTR34Exception.PROFILECREDENTIAL_VERIFYFILE_ERROR, errorCode(() -> credential.verifyCredentialIndex(3)));
        // An empty index gives its own code here, not the PROFILECREDENTIAL_NOT_EXIST that get
        // uses.
        assertEquals(CtTR34Exception.PROFILECREDENTIAL_VERIFYCRED_NOT_EXIST, errorCode(() -> credential.verifyCredentialIndex(4)));
    }

    @Test
    public void deleteAndDeleteAll() throws CtTR34Exception {
        credential.store(1, KDH, data);
        credential.store(2, KDH, data);
        credential.delete(1);
        assertEquals(CtTR34Exception.PROFILECREDENTIAL_NOT_EXIST, errorCode(() -> credential.get(1)));
        // The amount reads 0 only after a fresh fetch; the earlier fetch's figures are not updated
        // by deleteAll.
        credential.deleteAll();
        credential.getAllCredentiaInfo();
        assertEquals(0, credential.getCredentialAmount());
    }

    @Test
    public void credentialRules() {
        CtTR34Credential unselected = new CtTR34Credential();
        // A negative profile set is refused at once. An object with no profile selected refuses
        // work with JAVATR34_INVALID.
        assertEquals(CtTR34Exception.INVALID_PARA, errorCode(() -> unselected.selectProfile(-1)));
        assertEquals(CtTR34Exception.JAVATR34_INVALID, errorCode(() -> unselected.getinfo(1, 0)));
        // With a profile selected, fingerprint method 1 gives INVALID_PARA.
        assertEquals(CtTR34Exception.INVALID_PARA, errorCode(() -> credential.getinfo(1, 1)));
        // These getters throw until getinfo or getAllCredentiaInfo has filled them.
        assertEquals(CtTR34Exception.JAVATR34_INVALID, errorCode(credential::getCredentialType));
        assertEquals(CtTR34Exception.JAVATR34_INVALID, errorCode(credential::getCredentialAmount));
    }

    /**
     * Each call gives a new, unrelated pair; the forged-certificate cases depend on this.
     */
    static KeyPair rsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    /** An X.509 certificate for the key of subject, signed by signer under the issuer name "Root". */
    static byte[] certificate(String subject, KeyPair key, PrivateKey signer) throws Exception {
        // Valid from now for one day (86,400,000 ms), with serial number 1 every time.
        Date now = new Date();
        // The issuer is CN=Root whoever signs, so only the signature tells a forged certificate
        // from a real one.
        return new JcaX509v3CertificateBuilder(new X500Name("CN=Root"), BigInteger.ONE, now,
                new Date(now.getTime() + 86_400_000L), new X500Name("CN=" + subject), key.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)).getEncoded();
    }
}
