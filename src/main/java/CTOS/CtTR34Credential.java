package CTOS;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Client for the credential commands of the TR-34 service. Every request starts with a 2-byte
 * big-endian command ID. Most requests then carry a zero pad byte and the 16-bit profile set.
 * getinfo and getAllCredentiaInfo cache their results for the getters below.
 */
public class CtTR34Credential extends CtTR34Object {
    private static final String TAG = "CtTR34Credential Class";

    /** @brief Credential Type: Root CA KDH */
    static public final int TR34_CREDENTIALTYPE_ROOT_CA_KDH = 0x0001;
    /** @brief Credential Type: Root CA KRD */
    static public final int TR34_CREDENTIALTYPE_ROOT_CA_KRD = 0x0002;
    /** @brief Credential Type: Sub CA KDH */
    static public final int TR34_CREDENTIALTYPE_SUB_CA_KDH = 0x0004;
    /** @brief Credential Type: Sub CA KRD */
    static public final int TR34_CREDENTIALTYPE_SUB_CA_KRD = 0x0008;
    /** @brief Credential Type: KDH */
    static public final int TR34_CREDENTIALTYPE_KDH = 0x0010;
    /** @brief Credential Type: KRD */
    static public final int TR34_CREDENTIALTYPE_KRD = 0x0020;

    /** @brief Fingerprint(Key/Credential) Method: SHA-256 */
    static public final int TR34_FINGERPRINTMETHOD_SHA256 = 0x0000;

    /**
     * -1 means no profile is selected. store, get, delete and the verify calls do not check it, so
     * an unselected profile goes out as 0xFFFF.
     */
    private int    profileSet = -1;
    private int    credentialIndex = -1;
    private int    credentialType = -1;
    private byte	  credential[] = {};
    private byte   fingerPrint[]    = {};
    private int    fingerPrintLength = 0;
    private byte credentialList[] = {};
    private int    credentialAmount = 0;
    
    private boolean isGetCredInfo = false;
    private boolean isGetCredList = false;

    public void selectProfile(int profileSet) throws CtTR34Exception {
        // Only negatives are rejected. Values above 0xFFFF are sent as their low 16 bits, e.g.
        // 0x10001 goes out as 0x0001.
        if (profileSet < 0) throw new CtTR34Exception(CtTR34Exception.INVALID_PARA);
        else this.profileSet = profileSet;
    }
    /**
     @par Description
    	Create store request; dispatch request and store credential into the TR-34 service.

     @param [in]  credentialIndex	Index the credential is stored under in the selected profile.
     @param [in]  credentialType	Credential type; refer to the define TR34_CREDENTIALTYPE_XXXX
     @param [in]  credential 	 Credential data.

     @retval 	None
     
     @throws CtTR34Exception if the data is incorrect.
    */
    public void store(int credentialIndex, int credentialType, byte[] credential) throws CtTR34Exception {
        // The header is 10 bytes: ID 2, pad 1, profile 2, index 2, type 1, length 2. A null
        // credential throws NullPointerException here.
        ByteBuffer byteBuffer = ByteBuffer.allocate(10 + credential.length);
        byteBuffer.put(toByteArray_USHORT(CredentialStore_ID));
        byteBuffer.put((byte) 0x00);
        byteBuffer.put(toByteArray_USHORT(profileSet));
        byteBuffer.put(toByteArray_USHORT(credentialIndex));     
        // Only the low byte of the type is sent, which the constants fit: KRD 0x0020 goes out as
        // 0x20.
        byteBuffer.put(toBYTE(credentialType));     
        // The length is sent in 16 bits. A credential over 65535 bytes is still sent whole, but
        // with a truncated length.
        byteBuffer.put(toByteArray_USHORT(credential.length)); 
        byteBuffer.put(credential);

        super.dispatch(byteBuffer.array(), 128);
    }

    public byte[] get(int credentialIndex) throws CtTR34Exception {
        int offset = 0;
        int dataLen = 0;
        ByteBuffer byteBuffer = ByteBuffer.allocate(7);
        byteBuffer.put(toByteArray_USHORT(CredentialGet_ID));
        byteBuffer.put((byte) 0x00);
        byteBuffer.put(toByteArray_USHORT(profileSet));
        byteBuffer.put(toByteArray_USHORT(credentialIndex));

        byte[] baOutData = super.dispatch(byteBuffer.array(), MaxBufferLen);
        
        // The response is a 2-byte big-endian length followed by the data. A length of 0x8000 or
        // more reads as negative and copyOfRange throws. A length past the 4096-byte buffer is
        // padded with zeros.
        dataLen = toShort16(baOutData, offset);
        offset += (Short.SIZE/8);
        byte[] credential = Arrays.copyOfRange(baOutData,offset,offset+dataLen);

        return credential;
    }

    /**
    *@par Description
    	Delete a credential of the selected profile

    *  @param [in]  credentialIndex  Index of the credential to delete.
     
    *@retv None
    
    @throws CtTR34Exception if the data is incorrect
    */
    public void delete(int credentialIndex) throws CtTR34Exception {
        // 6 bytes: ID, profile, index, with no pad byte after the ID.
        int buffSize = Short.SIZE/8 *3;
        ByteBuffer byteBuffer = ByteBuffer.allocate(buffSize);

        byteBuffer.put(toByteArray_USHORT(CredentialDelete_ID));

        byteBuffer.put(toByteArray_USHORT(profileSet));
        byteBuffer.put(toByteArray_USHORT(credentialIndex));
        super.dispatch(byteBuffer.array(),128);

        return;
    }

    /**
    *@par Description 
    	Delete all credentials of the selected profile

   * @retv None
   
   @throws CtTR34Exception if the data is incorrect
    */
    public void deleteAll() throws CtTR34Exception {
        int buffSize = Short.SIZE/8 *2;
        ByteBuffer byteBuffer = ByteBuffer.allocate(buffSize);

        byteBuffer.put(toByteArray_USHORT(CredentialDeleteAll_ID));
        byteBuffer.put(toByteArray_USHORT(profileSet));
        super.dispatch(byteBuffer.array(),128);

        return;
    }    
 

    /**
    *@par Description
    	Get credential information (type and fingerprint) of a credential in the selected profile

    *@param [in]  credentialIndex  Credential index in the selected profile.
    *@param [in]  fingerPrintMethod Method with which the fingerprint is generated; only TR34_FINGERPRINTMETHOD_SHA256 is accepted.
    *@retv None
    *@exception CtTR34Exception if the data is incorrect
    */
    public void getinfo(int credentialIndex, int fingerPrintMethod) throws CtTR34Exception {
        if (this.profileSet < 0) throw new CtTR34Exception(CtTR34Exception.JAVATR34_INVALID, "profileSet is not selected");
        // Only TR34_FINGERPRINTMETHOD_SHA256 (0) passes.
        if (fingerPrintMethod != TR34_FINGERPRINTMETHOD_SHA256) throw new CtTR34Exception(CtTR34Exception.INVALID_PARA, "fingerPrintMethod invalid");

        // 9 bytes: ID 2, pad 1, profile 2, index 2, method 2.
        int buffSize = (Short.SIZE/8) * 4 + 1;
        ByteBuffer byteBuffer = ByteBuffer.allocate(buffSize);

        byteBuffer.put(toByteArray_USHORT(CredentialGetInfo_ID));
        byteBuffer.put((byte) 0x00);
        byteBuffer.put(toByteArray_USHORT(profileSet));     
        byteBuffer.put(toByteArray_USHORT(credentialIndex));
        byteBuffer.put(toByteArray_USHORT(fingerPrintMethod));
        byte[] baOutData = super.dispatch(byteBuffer.array(),128);

        // This is set only after dispatch returned status 0. A failed call throws before this
        // point, so values from an earlier call stay in place.
        isGetCredInfo = true;
        // The response is a type byte, a 2-byte fingerprint length, then the fingerprint. The type
        // is a signed byte widened to int.
        credentialType = baOutData[0];    
        fingerPrintLength = toShort16(baOutData, 1);
        fingerPrint = Arrays.copyOfRange(baOutData, 3, 3 + fingerPrintLength);
    }

    /**
    *  @par Description :
    	Get Credential type got before by getinfo

    *@retv Credential type
    */
    public int getCredentialType() throws CtTR34Exception {
        if (!isGetCredInfo) throw new CtTR34Exception(CtTR34Exception.JAVATR34_INVALID, "getinfo first");
        else return credentialType;
    }

    /**
    @par Description
    
    Get credential FingerPrint got before by getinfo

    @param None
    @retval Credential fingerprint
    */
    public byte[] getFingerPrint() throws CtTR34Exception {
        // This returns the field array itself, so changes by the caller show in later calls.
        if (!isGetCredInfo) throw new CtTR34Exception(CtTR34Exception.JAVATR34_INVALID, "getinfo first");
        else return fingerPrint;
    }

    /**
    *@par Description
    	Verify Credential index 

    *@retval None
    */
    public void verifyCredentialIndex(int credentialIndex) throws CtTR34Exception {   
        // 7 bytes: ID 2, pad 1, profile 2, index 2.
        int buffSize = (Short.SIZE/8) * 3 + 1;
        ByteBuffer byteBuffer = ByteBuffer.allocate(buffSize);

        byteBuffer.put(toByteArray_USHORT(CredentialVerifyCredentialIndex_ID));
        byteBuffer.put((byte) 0x00);
        byteBuffer.put(toByteArray_USHORT(profileSet));
        byteBuffer.put(toByteArray_USHORT(credentialIndex)); 

        super.dispatch(byteBuffer.array(),128);
    }

    /**
    *@par Description
    	Verify a credential file
    	
    *@param [in]	credentialType	Credential type; refer to the define TR34_CREDENTIALTYPE_XXXX
    *@param [in]	credential	Credential data
    *@retv None
    @throws CtTR34Exception if the data is incorrect
    
    */
    public void verifyFile(int credentialType, byte[] credential) throws CtTR34Exception {   
        // The header is 8 bytes: ID 2, pad 1, profile 2, type 1, length 2. Unlike store, it
        // carries no index.
        ByteBuffer byteBuffer = ByteBuffer.allocate(8 + credential.length);

        byteBuffer.put(toByteArray_USHORT(CredentialVerifyFile_ID));
        byteBuffer.put((byte) 0x00);
        byteBuffer.put(toByteArray_USHORT(profileSet)); 
        byteBuffer.put(toBYTE(credentialType));     
        byteBuffer.put(toByteArray_USHORT(credential.length)); 
        byteBuffer.put(credential);

        super.dispatch(byteBuffer.array(), MaxBufferLen);
    }
    /**
    *@par Description
    Retrieve all credential Indices for the given profile 

    @retval None

    @exception CtTR34Exception if the data is incorrect
    */
    public void getAllCredentiaInfo() throws CtTR34Exception {
        // Only -1 is checked here, since selectProfile never stores any other negative.
        if (this.profileSet == -1) throw new CtTR34Exception(CtTR34Exception.JAVATR34_INVALID, "select profile first");

        int buffSize = 4;
        ByteBuffer byteBuffer = ByteBuffer.allocate(buffSize);

        byteBuffer.put(toByteArray_USHORT(CredentialList_ID));
        byteBuffer.put(toByteArray_USHORT(profileSet));
        byte [] baOutBuf = super.dispatch(byteBuffer.array(),
        			MaxBufferLen * 6 + (Short.SIZE/8));

        isGetCredList = true;
        // Each entry takes 4 bytes, so a length of 12 gives 3 credentials. A length not divisible
        // by 4 drops the remainder from the count but not from the list.
        credentialAmount  = toShort16(baOutBuf, 0) / 4;	
        credentialList = Arrays.copyOfRange(baOutBuf,2,2+toShort16(baOutBuf, 0));
    }

    /**
    *@par Description
    	Get Credential Amount got before by getAllCredentiaInfo

    *@retv Credential amount
    */
    public int getCredentialAmount() throws CtTR34Exception{
        if (!isGetCredList) throw new CtTR34Exception(CtTR34Exception.JAVATR34_INVALID, "execute getAllCredentiaInfo first");
        else return credentialAmount;
    }
    /**
    *@par Description:
    	Get Credential List got before by getAllCredentiaInfo

    *@retv Credential list
    */
    public byte[] getCredentialList() throws CtTR34Exception {
        if (!isGetCredList) throw new CtTR34Exception(CtTR34Exception.JAVATR34_INVALID, "execute getAllCredentiaInfo first");
        else return credentialList;
    }
}
