/*
 * Tests the RSA key that a profile reaches through its KMS slot. It checks that a slot must be
 * bound before a key is generated, and that the modulus, key info, CV and CSR agree with each
 * other. It also checks that delete empties the slot, and how an unselected object and
 * out-of-range CV lengths behave. Most tests start from profileWithKey: profile 1 with a fresh
 * 1024-bit key in slot (1, 1).
 */
package CTOS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.Test;

public class CtTR34ProfileKeyTest extends TR34TestBase {

    @Test
    public void bindingGivesTheProfileASlotForItsKey() throws CtTR34Exception {
        new CtTR34Profile().create(1);
        CtTR34ProfileKey key = new CtTR34ProfileKey();
        key.selectProfile(1);
        key.setBits(1024);
        // The profile has no slot until binding, so generation fails with PROFILEKEY_NOT_EXIST.
        assertEquals(CtTR34Exception.PROFILEKEY_NOT_EXIST, errorCode(() -> key.generateKeyPair(true)));
        key.binding(1, 1);
        key.generateKeyPair(true);
    }

    @Test
    public void generateKeyPairGivesTheModulus() throws CtTR34Exception {
        CtTR34ProfileKey key = profileWithKey(1);
        byte[] modulus = key.getModulus();
        // 1024 bits give a 128-byte modulus. A bitLength of exactly 1024 shows the first byte is
        // not zero padding.
        assertEquals(128, modulus.length);
        assertEquals(1024, new BigInteger(1, modulus).bitLength());
        // With false, the call returns the modulus already generated rather than a new one.
        assertArrayEquals(modulus, key.generateKeyPair(false));
    }

    @Test
    public void keyInfoDescribesTheGeneratedKey() throws Exception {
        new CtTR34Profile().create(1);
        CtTR34ProfileKey key = new CtTR34ProfileKey();
        key.selectProfile(1);
        key.binding(1, 1);
        key.setBits(1024);
        key.setkeyVersion((byte) 2);
        key.setExponent(65537);
        byte[] modulus = key.generateKeyPair(true);

        assertEquals(CtTR34ProfileKey.TR34_KEYTYPE_RSA, key.getKeyType());
        assertEquals(2, key.getKeyVersion());
        assertEquals(0, key.getKeyAttribute());
        assertEquals(128, key.getKeyLength());
        // The length is 4 even though 65537 (0x010001) fits in three bytes.
        assertEquals(4, key.getKeyExponentLength());
        // getCV(32) is the full SHA-256 digest of the modulus.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(modulus), key.getCV(32));
    }

    @Test
    public void csrHoldsTheModulusAndVerifies() throws Exception {
        CtTR34ProfileKey key = profileWithKey(1);
        // getCSR gives DER that parses as a PKCS#10 request. Its public key must hold the same
        // modulus and must verify the request's own signature.
        JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(key.getCSR());
        RSAPublicKey publicKey = (RSAPublicKey) csr.getPublicKey();
        assertEquals(new BigInteger(1, key.getModulus()), publicKey.getModulus());
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(publicKey)));
    }

    @Test
    public void deleteEmptiesTheSlot() throws CtTR34Exception {
        CtTR34ProfileKey key = profileWithKey(1);
        key.delete();
        // After delete, both the info and the CSR fail with PROFILEKEY_NOT_EXIST.
        assertEquals(CtTR34Exception.PROFILEKEY_NOT_EXIST, errorCode(key::getKeyInfo));
        assertEquals(CtTR34Exception.PROFILEKEY_NOT_EXIST, errorCode(key::getCSR));
    }

    @Test
    public void keyRules() throws CtTR34Exception {
        CtTR34ProfileKey key = new CtTR34ProfileKey();
        assertEquals(CtTR34Exception.INVALID_PARA, errorCode(() -> key.selectProfile(-1)));
        // With no profile selected, generateKeyPair(false) returns an empty array instead of
        // throwing; the getters below do throw.
        assertEquals(0, key.generateKeyPair(false).length);
        assertEquals(CtTR34Exception.JAVATR34_INVALID, errorCode(key::getModulus));
        assertEquals(CtTR34Exception.JAVATR34_INVALID, errorCode(key::getKeyInfo));
    }

    @Test
    public void getCVClampsItsLength() throws CtTR34Exception {
        CtTR34ProfileKey key = profileWithKey(1);
        // The length is clamped to 0..32: 40 gives the whole 32-byte digest, -1 gives nothing and
        // 8 gives 8 bytes.
        assertEquals(32, key.getCV(40).length);
        assertEquals(0, key.getCV(-1).length);
        assertEquals(8, key.getCV(8).length);
    }
}
