/*
 * Builds TR34 sub-command requests for remote key injection and passes them to the inherited
 * dispatch. A key location must first be stored through setKeyLocation; remotekeyinject then
 * copies it into each injection request. Token generation does not use the stored location. It
 * returns the length-prefixed payload from the reply.
 */
package CTOS;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The class derived from CtTR34Object intends to process the features of CtTR34RKI.
 */
public class CtTR34RKI extends CtTR34Object {

    private static final String TAG = "CtTR34RKI Class";
    static final String SERVICE_NAME = "android.binder.tr34";

    /**
     * Both start at -1, meaning no key is selected. remotekeyinject refuses to run until
     * setKeyLocation has stored non-negative values.
     */
    protected int kmsKeySet = -1;
    protected int kmsKeyIndex = -1;

    /**
     * API:         setKeyLocation
     * Description: Set the KMS key location
     * Parameters:  KeySet      - KMS Key Set
     *              KeyIndex    - KMS Key Index
     */
    public void setKeyLocation(int kmsKeySet, int kmsKeyIndex) throws CtTR34Exception {

        // No range check is done here. Negative values are accepted and are only rejected later by
        // remotekeyinject.
        this.kmsKeySet = kmsKeySet;
        this.kmsKeyIndex = kmsKeyIndex;
    }

    /**
     * API:         generateTokenRTKRT
     * Description: Generate token
     * Parameters:  baInRan - A random number
     * Returns:     Token
     */
    public byte[] generateTokenRTKRT(byte[] baInRan) throws CtTR34Exception {
        int iOffset = 0;
        int iSize = 0;
        byte[] baReturn;

        // ----------------------------------
        // Enqueue Input Structure
        // ----------------------------------
        ByteBuffer baInBuf = ByteBuffer.allocate(5 + baInRan.length);
        // The capacity of 5 covers two bytes of id, one version byte and two bytes of length. With
        // an 8-byte random, the request is 13 bytes.
        baInBuf.put(toByteArray_USHORT(TokenGenerateRTKRD_ID));    // sub-command id
        baInBuf.put((byte) 0x00);                 // version control
        baInBuf.put(toByteArray_USHORT(baInRan.length));
        baInBuf.put(baInRan);

        byte[] baOutData = super.dispatch(baInBuf.array(), MaxBufferLen);

        // The reply starts with a two-byte length. With a length of 16, the token is bytes 2
        // through 17 of the reply.
        iSize = toShort16(baOutData, iOffset);
        iOffset += 2;
        baReturn = Arrays.copyOfRange(baOutData, iOffset, iOffset + iSize);

        return baReturn;
    }

    /**
     * API:         remotekeyinject
     * Description: Remote Key Injection
     * Parameters:  iInPdType - Terminal profile
     *              baInRan - A random number
     *              baInKdh - Ciphertext of the data handling key
     */
    public void remotekeyinject(int iInPdType, byte[] baInRan, byte[] baInKdh) throws CtTR34Exception {

        int iOffset = 0;
        int iSize = 0;

        // This check runs before any buffer is built, so an unset location sends nothing.
        if( (this.kmsKeySet < 0) || (this.kmsKeyIndex < 0) ){
            throw new CtTR34Exception(CtTR34Exception.JAVATR34_INVALID,
                    "KmsKey is not selected");
        }

        // ----------------------------------
        // Enqueue Input Structure
        // ----------------------------------
        ByteBuffer baInBuf
                = ByteBuffer.allocate(13 + baInRan.length + baInKdh.length);
        // The fixed 13 bytes are the id, the version byte and five two-byte fields. For example,
        // an 8-byte random and a 16-byte wrapped key give a 37-byte request. The two length fields
        // let the receiver split the random from the wrapped key.
        baInBuf.put(toByteArray_USHORT(RemoteKeyInjectionKTKDH_ID));          // sub-command id
        baInBuf.put((byte)0x00);                        // version control
        baInBuf.put(toByteArray_USHORT(iInPdType));     // terminal profile
        baInBuf.put(toByteArray_USHORT(kmsKeySet));     // key set
        baInBuf.put(toByteArray_USHORT(kmsKeyIndex));   // key index
        baInBuf.put(toByteArray_USHORT(baInRan.length));    // ran size
        baInBuf.put(baInRan);                               // ran data
        baInBuf.put(toByteArray_USHORT(baInKdh.length));    // wrapped key size
        baInBuf.put(baInKdh);                               // wrapped key data

        // The reply buffer size is fixed at 128 and the reply content is discarded. Only success
        // or an exception reaches the caller.
        super.dispatch(baInBuf.array(), 128);
    }


}
