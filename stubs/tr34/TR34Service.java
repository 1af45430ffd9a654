/*
 * A plain stand-in for the terminal's TR-34 service, which is part of the terminal's firmware and
 * is not rebuilt here. It keeps profiles, KMS key slots and credentials in memory and computes each
 * answer from the requests it was given (see ../shared/TR34-SERVICE.md). It leaves out what a
 * device does beyond that: no key token envelope is signed or verified, no key attribute is kept,
 * and nothing outlives the process.
 */
package tr34;

import CTOS.CtTR34Exception;
import android.binder.aidl.ITR34API;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.BigIntegers;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

public class TR34Service extends ITR34API.Stub {

    static final String SERVICE_NAME = "android.binder.tr34";
    static final String VERSION = "TR34Service stand-in 1.0";
    static final ASN1ObjectIdentifier RANDOM_NONCE = new ASN1ObjectIdentifier("1.2.840.113549.1.9.25.3");

    /** A profile: the KMS slot it is bound to, and its credentials by index. */
    private static class Profile {
        Integer slot;
        final TreeMap<Integer, Credential> credentials = new TreeMap<>();
    }

    private static class Credential {
        int type;
        byte[] data;
    }

    /** A KMS key: a generated RSA pair (pair set) or an injected key (pair null). */
    private static class Key {
        int type, version, exponentLength;
        byte[] value;
        KeyPair pair;
    }

    private boolean ready;
    private final TreeMap<Integer, Profile> profiles = new TreeMap<>();
    private final Map<Integer, Key> kms = new HashMap<>();
    private byte[] random;

    /** Creates a stand-in and registers it as the binder service, as the service does at boot. */
    public static TR34Service register() {
        TR34Service service = new TR34Service();
        ShadowServiceManager.addBinderService(SERVICE_NAME, ITR34API.class, service);
        return service;
    }

    @Override
    public int dispatch(byte[] in, byte[] out, int[] outLen) {
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        int status = CtTR34Exception.OK;
        try {
            handle(ByteBuffer.wrap(in), answer);
        } catch (CtTR34Exception e) {
            status = e.getErrorCode();
            answer.reset();
        } catch (IOException | OperatorCreationException e) {
            status = CtTR34Exception.FAILED;
            answer.reset();
        }
        int written = Math.min(answer.size(), out.length);
        System.arraycopy(answer.toByteArray(), 0, out, 0, written);
        outLen[0] = written;
        return status;
    }

    private void handle(ByteBuffer in, ByteArrayOutputStream answer)
            throws CtTR34Exception, IOException, OperatorCreationException {
        int id = u16(in);
        if (id == 0xAAAA && u16(in) == 0x0078) id = u16(in);
        if (id == 0x00) {
            writeWithLength(answer, VERSION.getBytes());
            return;
        }
        if (id == 0x01) {
            ready = true;
            return;
        }
        if (!ready) throw fail(CtTR34Exception.SYSTEM_ERROR);
        switch (id) {
            case 0x02: {
                int set = u16(in);
                if (profiles.containsKey(set)) throw fail(CtTR34Exception.FAILED);
                profiles.put(set, new Profile());
                break;
            }
            case 0x03: {
                int set = u16(in);
                profile(set);
                profiles.remove(set);
                break;
            }
            case 0x04:
                profiles.clear();
                break;
            case 0x05: {
                ByteArrayOutputStream list = new ByteArrayOutputStream();
                for (Map.Entry<Integer, Profile> e : profiles.entrySet()) {
                    write16(list, e.getKey());
                    write16(list, e.getValue().credentials.size());
                }
                writeWithLength(answer, list.toByteArray());
                break;
            }
            case 0x06: {
                Profile profile = profile(u16(in));
                profile.slot = slot(u16(in), u16(in));
                break;
            }
            case 0x07:
                generateKeyPair(in, answer);
                break;
            case 0x08: {
                Profile profile = profile(u16(in));
                key(profile);
                kms.remove(profile.slot);
                break;
            }
            case 0x09: {
                in.get();
                Key key = key(profile(u16(in)));
                answer.write(key.type);
                answer.write(key.version);
                answer.write(new byte[4], 0, 4);
                write16(answer, key.value.length);
                answer.writeBytes(sha256(key.value));
                write16(answer, key.exponentLength);
                break;
            }
            case 0x0A: {
                in.get();
                int set = u16(in);
                writeWithLength(answer, csr(set, keyPair(profile(set))));
                break;
            }
            case 0x0B: {
                in.get();
                Profile profile = profile(u16(in));
                int index = u16(in);
                if (profile.credentials.containsKey(index)) throw fail(CtTR34Exception.PROFILECREDENTIAL_EXIST);
                Credential credential = new Credential();
                credential.type = in.get() & 0xFF;
                credential.data = bytes(in);
                profile.credentials.put(index, credential);
                break;
            }
            case 0x0C:
                in.get();
                writeWithLength(answer, credential(profile(u16(in)), u16(in)).data);
                break;
            case 0x0D: {
                in.get();
                Credential credential = credential(profile(u16(in)), u16(in));
                answer.write(credential.type);
                writeWithLength(answer, sha256(credential.data));
                break;
            }
            case 0x0E: {
                in.get();
                Profile profile = profile(u16(in));
                in.get();
                verify(profile, bytes(in));
                break;
            }
            case 0x0F: {
                in.get();
                Profile profile = profile(u16(in));
                Credential credential = profile.credentials.get(u16(in));
                if (credential == null) throw fail(CtTR34Exception.PROFILECREDENTIAL_VERIFYCRED_NOT_EXIST);
                verify(profile, credential.data);
                break;
            }
            case 0x10: {
                Profile profile = profile(u16(in));
                int index = u16(in);
                credential(profile, index);
                profile.credentials.remove(index);
                break;
            }
            case 0x11:
                profile(u16(in)).credentials.clear();
                break;
            case 0x12: {
                ByteArrayOutputStream list = new ByteArrayOutputStream();
                for (Map.Entry<Integer, Credential> e : profile(u16(in)).credentials.entrySet()) {
                    write16(list, e.getKey());
                    write16(list, e.getValue().type);
                }
                writeWithLength(answer, list.toByteArray());
                break;
            }
            case 0x13:
                in.get();
                random = bytes(in);
                writeWithLength(answer, new DERSequence(new ASN1Encodable[] {
                        RANDOM_NONCE, new DERSet(new DEROctetString(random))}).getEncoded());
                break;
            case 0x14:
                inject(in);
                break;
            default:
                throw fail(CtTR34Exception.UNSUPPORTED);
        }
    }

    private void generateKeyPair(ByteBuffer in, ByteArrayOutputStream answer) throws CtTR34Exception {
        in.get();
        Profile profile = profile(u16(in));
        Key key = new Key();
        key.type = in.get() & 0xFF;
        key.version = in.get() & 0xFF;
        int bits = u16(in);
        byte[] exponent = bytes(in);
        key.exponentLength = exponent.length;
        if (key.type != 0x04) throw fail(CtTR34Exception.KEY_UNSUPPORTED);
        if (profile.slot == null) throw fail(CtTR34Exception.PROFILEKEY_NOT_EXIST);
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(new RSAKeyGenParameterSpec(bits, new BigInteger(1, exponent)));
            key.pair = generator.generateKeyPair();
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw fail(CtTR34Exception.ERROR_PARA);
        }
        key.value = BigIntegers.asUnsignedByteArray(bits / 8,
                ((RSAPublicKey) key.pair.getPublic()).getModulus());
        kms.put(profile.slot, key);
        writeWithLength(answer, key.value);
    }

    private void inject(ByteBuffer in) throws CtTR34Exception {
        in.get();
        Profile profile = profile(u16(in));
        int slot = slot(u16(in), u16(in));
        if (random == null || !Arrays.equals(random, bytes(in))) throw fail(CtTR34Exception.KEYTOKEN_RANDOM_ERROR);
        random = null;
        byte[] wrapped = bytes(in);
        KeyPair pair = keyPair(profile);
        Key key = new Key();
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
            cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate(), new OAEPParameterSpec("SHA-256", "MGF1",
                    MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
            key.value = cipher.doFinal(wrapped);
        } catch (GeneralSecurityException e) {
            throw fail(CtTR34Exception.KEYTOKEN_FORMAT_ERROR);
        }
        kms.put(slot, key);
    }

    /** Checks a certificate's signature with the key of a credential of the profile that issued it. */
    private void verify(Profile profile, byte[] file) throws CtTR34Exception {
        X509Certificate certificate = certificate(file);
        if (certificate == null) throw fail(CtTR34Exception.CRED_FORMAT_ERROR);
        for (Credential credential : profile.credentials.values()) {
            X509Certificate issuer = certificate(credential.data);
            if (issuer == null || !issuer.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) continue;
            try {
                certificate.verify(issuer.getPublicKey());
                return;
            } catch (GeneralSecurityException e) {
                // a bad signature: try the next credential of that subject
            }
        }
        throw fail(CtTR34Exception.PROFILECREDENTIAL_VERIFYFILE_ERROR);
    }

    private static X509Certificate certificate(byte[] data) {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(data));
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    private static byte[] csr(int set, KeyPair pair) throws IOException, OperatorCreationException {
        return new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=TR-34 profile " + set), pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())).getEncoded();
    }

    private Profile profile(int set) throws CtTR34Exception {
        Profile profile = profiles.get(set);
        if (profile == null) throw fail(CtTR34Exception.PROFILE_NOT_EXIST);
        return profile;
    }

    private Key key(Profile profile) throws CtTR34Exception {
        Key key = profile.slot == null ? null : kms.get(profile.slot);
        if (key == null) throw fail(CtTR34Exception.PROFILEKEY_NOT_EXIST);
        return key;
    }

    private KeyPair keyPair(Profile profile) throws CtTR34Exception {
        KeyPair pair = key(profile).pair;
        if (pair == null) throw fail(CtTR34Exception.PROFILEKEY_NOT_EXIST);
        return pair;
    }

    private static Credential credential(Profile profile, int index) throws CtTR34Exception {
        Credential credential = profile.credentials.get(index);
        if (credential == null) throw fail(CtTR34Exception.PROFILECREDENTIAL_NOT_EXIST);
        return credential;
    }

    private static int slot(int kmsKeySet, int kmsKeyIndex) {
        return kmsKeySet << 16 | kmsKeyIndex;
    }

    private static CtTR34Exception fail(int code) {
        return new CtTR34Exception(code, "TR34Service stand-in");
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int u16(ByteBuffer in) {
        return in.getShort() & 0xFFFF;
    }

    /** Reads a 2-byte length and that many bytes. */
    private static byte[] bytes(ByteBuffer in) {
        byte[] data = new byte[u16(in)];
        in.get(data);
        return data;
    }

    private static void write16(ByteArrayOutputStream out, int value) {
        out.write(value >> 8);
        out.write(value);
    }

    private static void writeWithLength(ByteArrayOutputStream out, byte[] data) {
        write16(out, data.length);
        out.writeBytes(data);
    }
}
