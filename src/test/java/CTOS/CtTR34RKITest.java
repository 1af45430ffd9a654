/*
 * Tests remote key injection. generateTokenRTKRT returns a DER attribute carrying the given
 * random. remotekeyinject then unwraps a key, RSA-OAEP encrypted under profile 1's public key,
 * into a chosen KMS slot. A random can be used only once. Another profile bound to that slot then
 * sees the injected key.
 */
package CTOS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.junit.Test;

public class CtTR34RKITest extends TR34TestBase {

    private final CtTR34RKI rki = new CtTR34RKI();
    private final byte[] random = {9, 8, 7, 6, 5, 4, 3, 2};

    @Test
    public void tokenHoldsTheRandomNonce() throws Exception {
        Attribute token = Attribute.getInstance(ASN1Primitive.fromByteArray(rki.generateTokenRTKRT(random)));
        assertEquals("1.2.840.113549.1.9.25.3", token.getAttrType().getId());
        // The attribute's single value must be an OCTET STRING holding exactly the random bytes.
        assertArrayEquals(random, ASN1OctetString.getInstance(token.getAttrValues().getObjectAt(0)).getOctets());
    }

    @Test
    public void injectedKeyShowsThroughBindingAndKeyInfo() throws Exception {
        byte[] modulus = profileWithKey(1).getModulus();
        byte[] kdhKey = new byte[16];
        kdhKey[0] = 0x42;
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        // SHA-256 is given for both the digest and MGF1, since Java's defaults for this
        // transformation are SHA-1. The unwrap only succeeds when both sides use the same
        // parameters.
        cipher.init(Cipher.ENCRYPT_MODE,
                KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(1, modulus), BigInteger.valueOf(65537))),
                new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        byte[] wrapped = cipher.doFinal(kdhKey);

        rki.generateTokenRTKRT(random);
        // The unwrapped key goes to KMS slot (2, 5); the next test shows that injecting without a
        // location fails.
        rki.setKeyLocation(2, 5);
        rki.remotekeyinject(1, random, wrapped);
        // Replaying the same random fails, because the first injection used up the token.
        assertEquals(CtTR34Exception.KEYTOKEN_RANDOM_ERROR, errorCode(() -> rki.remotekeyinject(1, random, wrapped)));

        new CtTR34Profile().create(2);
        CtTR34ProfileKey injected = new CtTR34ProfileKey();
        injected.selectProfile(2);
        // Binding a second profile to slot (2, 5) exposes the injected key. Its length is the 16
        // unwrapped bytes and its CV is their SHA-256 digest.
        injected.binding(2, 5);
        assertEquals(16, injected.getKeyLength());
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(kdhKey), injected.getCV(32));
    }

    @Test
    public void injectNeedsAKeyLocation() {
        // Without setKeyLocation the call fails with JAVATR34_INVALID, even though no token was
        // generated first.
        assertEquals(CtTR34Exception.JAVATR34_INVALID, errorCode(() -> rki.remotekeyinject(1, random, random)));
    }
}
