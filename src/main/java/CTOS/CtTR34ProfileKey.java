package CTOS;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Client for the key of a selected profile. The getters fetch key info on first use and cache it.
 * generateKeyPair caches the modulus.
 */
public class CtTR34ProfileKey extends CtTR34Object {
    private static final String TAG = "CtTR34ProfileKey Class";

    /** @brief Key Type: RSA */
    static public final int TR34_KEYTYPE_RSA = 0x0004;

    private int    profileSet = -1;

    /**
     * Shared by getKeyInfo and setKeyType. Whichever ran last decides what getKeyType returns and
     * what generateKeyPair sends.
     */
    private int    keyType = TR34_KEYTYPE_RSA;
    private byte   keyVersion = 0;
    private int    keyAttribute = 0;
    private int    keyLength = 0;
    private byte   cv[] = {};
    private int    keyExponentLength = 0;

    private int bits = 0;
    /**
     * The default exponent is 65537 in 3 bytes. setExponent replaces it with 4 bytes.
     */
    private byte   exponent[] = {0x01, 0x00, 0x01};
    private byte   modulus[]  = {};
    private byte   csr[]  = {};

    private boolean isGetKeyInfo = false;
    private boolean isGenKeyPair = false;

    public void selectProfile(int profileSet) throws CtTR34Exception {
        if (profileSet < 0) throw new CtTR34Exception(CtTR34Exception.INVALID_PARA);
        else this.profileSet = profileSet;
    }
    /**
    * @par Description
    	bind kms key index to profile set index
    	
    * @param [in] kmsKeySet	kmskeyset index  
    * @param [in] kmsKeyIndex 	kmskeyindex   

    * @retval None
    * @exception CtTR34Exception
    */
    public void binding(int kmsKeySet, int kmsKeyIndex) throws CtTR34Exception {
	    int buffSize = (Short.SIZE/8) * 4;
	    ByteBuffer byteBuffer = ByteBuffer.allocate(buffSize);

        byteBuffer.put(toByteArray_USHORT(ProfileKeyBinding_ID));
        byteBuffer.put(toByteArray_USHORT(profileSet));
        byteBuffer.put(toByteArray_USHORT(kmsKeySet));
        byteBuffer.put(toByteArray_USHORT(kmsKeyIndex));
        super.dispatch(byteBuffer.array(),128);
    }

    /**
    * @par Description
    	Delete the key of the selected profile
    	
	* @retv None
	* @exception CtTR34Exception
    */

    public void delete() throws CtTR34Exception {
        // The buffer is 8 bytes but only 4 are written. allocate zero-fills, so the last 4 go out
        // as zeros.
        int buffSize = (Short.SIZE/8) * 4;
        ByteBuffer byteBuffer = ByteBuffer.allocate(buffSize);

        byteBuffer.put(toByteArray_USHORT(ProfileKeyDelete_ID));
        byteBuffer.put(toByteArray_USHORT(profileSet));
        super.dispatch(byteBuffer.array(),128);
        return;
    }

    /**
    * @par Description
    	Get Key information of the selected profile

	* @retv None
	* @exception CtTR34Exception
    */
  
    public void getKeyInfo() throws CtTR34Exception {
        if (this.profileSet < 0) throw new CtTR34Exception(CtTR34Exception.JAVATR34_INVALID, "ProfileSet is not selected");
        ByteBuffer byteBuffer = ByteBuffer.allocate(5);

        byteBuffer.put(toByteArray_USHORT(ProfileKeyGetInfo_ID));
        byteBuffer.put((byte) 0x00);
        byteBuffer.put(toByteArray_USHORT(profileSet));

        byte[] baOutData = super.dispatch(byteBuffer.array(),128);

        // Response layout: type byte at 0, version at 1, 4-byte attribute at 2, 2-byte key length
        // at 6, 32-byte CV at 8, 2-byte exponent length at 40.
        isGetKeyInfo = true;
		keyType = baOutData[0];

        keyVersion = baOutData[1];    
        keyAttribute = toInt(baOutData,2);
        keyLength = toShort16(baOutData,6);
	    cv = Arrays.copyOfRange(baOutData, 8, 40);
	    keyExponentLength = toShort16(baOutData,40);
    }

    /**
    @par Description
    Get keyVersion got before 

    @param None
    @retv Key version

    @exception CtTR34Exception
    */

    public byte getKeyVersion() throws CtTR34Exception {
        // Key info is fetched only once because isGetKeyInfo is never cleared. Later changes on
        // the service side are not seen.
        if (!isGetKeyInfo) getKeyInfo();
        return keyVersion;
    }

    /**
    @par Description
    Get key type  got before 

    @param [in]  None

    @retv Key type

    @exception CtTR34Exception
    */
    public byte getKeyType() throws CtTR34Exception {
        if (!isGetKeyInfo) getKeyInfo();
        return (byte) keyType;
    }

    /**
    @par Description
    Get keyattribute  got before 

    @param None
    @retv Key attribute

    @exception CtTR34Exception
    */
    public int getKeyAttribute() throws CtTR34Exception {
        if (!isGetKeyInfo) getKeyInfo();
        return keyAttribute;
    }

    /*
     *@par Description:
     * Get Key length got before.
	 * 
	 *@retval Key length
	 * @exception CtTR34Exception
	 */
    public int getKeyLength() throws CtTR34Exception {
        if (!isGetKeyInfo) getKeyInfo();
        return keyLength;
    }
    /**
    @par Description
    Get keyExponentLength  got before 

    @param None
    @retv Key exponent length

    @exception CtTR34Exception
    */
    public int getKeyExponentLength() throws CtTR34Exception {
        if (!isGetKeyInfo) getKeyInfo();
        return keyExponentLength;
    }
    /** 
    @par Description
    Get Cv got before, at most 32 bytes

    @param [in]  length 	number of CV bytes to return
    @retv CV bytes

    @exception CtTR34Exception
    */
    public byte[] getCV(int length) throws CtTR34Exception {
        if (!isGetKeyInfo) getKeyInfo();
        // Clamps the length to 0..32: 40 returns 32 bytes and -1 returns an empty array.
        if (length <= 0) return (new byte[0]);
        if (length >= 32) return Arrays.copyOfRange(cv, 0, 32);
        else return Arrays.copyOfRange(cv, 0, length);
    }

    /**
    *@par Description 
    	Get the modulus returned by generateKeyPair

	*@retv modulus	RSA modulus
	*@exception CtTR34Exception
    */
    
    public final byte[] getModulus() throws CtTR34Exception {
        if (!isGenKeyPair) throw new CtTR34Exception(CtTR34Exception.JAVATR34_INVALID, "execute generateKeyPair first");
        return modulus;
    }

    /**
    @par Description
    Get CSR :Certificate Signature Request

    @param None
    @retv CSR data

    @exception CtTR34Exception
    */
    
    public final byte[] getCSR() throws CtTR34Exception {
	    int offset = 0;
	    int dataLen = 0;

	    // 5 bytes: ID, pad, profile. profileSet is not checked here, so -1 goes out as 0xFFFF.
	    ByteBuffer baInBuf = ByteBuffer.allocate(5);
	    baInBuf.put(toByteArray_USHORT(ProfileKeyGetCSR_ID));
        baInBuf.put((byte) 0x00);
        baInBuf.put(toByteArray_USHORT(profileSet));

        byte[] baOutData = super.dispatch(baInBuf.array(),MaxBufferLen);

        // The response is a 2-byte length followed by the CSR, within a 4096-byte buffer.
        dataLen = toShort16(baOutData, offset);
 	    offset += (Short.SIZE/8);
 	 	csr = Arrays.copyOfRange(baOutData,offset,offset+dataLen);
        return csr;
    }

    public final void setExponent(int exponent) {
        // Always 4 bytes big-endian: 65537 gives {00, 01, 00, 01}.
        this.exponent = new byte[] {(byte)(exponent >> 24),
                                    (byte)(exponent >> 16),
                                    (byte)(exponent >> 8),
                                    (byte)exponent};
    }

    public final void setBits(int bits) {
        this.bits = bits;
    }

    public final void setKeyType(int keyType){
        this.keyType = keyType;
    }

    public final void setkeyVersion(byte keyVersion) {
        this.keyVersion = keyVersion;
    }

    /**
    * @par Description
    	Generate RSA key pair for the selected profile

	@param [in]  override 	if KeyPair already generated before, override it or not.

	@retv RSA modulus

	@exception CtTR34Exception
    */

    public byte[] generateKeyPair(boolean override) throws CtTR34Exception {
        int offset = 0;
	    int dataLen = 0;
        // Without override no request is made. Before any generation this returns the empty array,
        // and getModulus still throws.
        if (!override) return modulus;

        // 15 header bytes (two leading words, ID, pad, profile, type, version, bits, exponent
        // length) plus the exponent.
        int buffSize = (Short.SIZE/8) * 7 + 1 + exponent.length;
        ByteBuffer baInBuf = ByteBuffer.allocate(buffSize);

        // Unlike other requests, two 16-bit words come before the command ID.
        baInBuf.put(toByteArray_USHORT(0xaaaa));	
        baInBuf.put(toByteArray_USHORT(0x78));	
        baInBuf.put(toByteArray_USHORT(ProfileKeyGenerate_ID));
        baInBuf.put((byte) 0x00);
        baInBuf.put(toByteArray_USHORT(profileSet));
        baInBuf.put(toBYTE(keyType));    
        baInBuf.put(keyVersion); 
        // Only the low 16 bits are sent: 2048 goes out as 0x0800.
        baInBuf.put(toByteArray_USHORT(bits));
        baInBuf.put(toByteArray_USHORT(exponent.length));
        baInBuf.put(exponent);

        byte[] baOutData = super.dispatch(baInBuf.array(),MaxBufferLen);

        // This is set before parsing, so a length that makes copyOfRange throw still leaves the
        // flag set.
        isGenKeyPair = true;

      	// Extract the length-prefixed modulus from the response
 		dataLen = toShort16(baOutData, offset);
 		offset += (Short.SIZE/8);
 	 	modulus = Arrays.copyOfRange(baOutData,offset,offset+dataLen);
 	 	return modulus;
    }	
}
