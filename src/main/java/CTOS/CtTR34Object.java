/*
 * Base class for the TR-34 wrappers. Subclasses pack a request as big-endian bytes that starts
 * with one of the two-byte operation IDs below, then pass it to dispatch. dispatch finds the
 * binder service named by SERVICE_NAME through getITR34API and sends the request with an output
 * buffer of a size the caller chooses. A non-OK return code becomes a CtTR34Exception carrying
 * that code. The static helpers convert between ints and big-endian byte arrays for building
 * requests and parsing replies.
 */
package CTOS;

import android.binder.aidl.ITR34API;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;

class CtTR34Object {
	
    /**
     * The jar version
     */
    private static final String jarVersion = "CTOS.CtTR34_0.3.0";

    private static final String TAG = "CtTR34Object";

    static final String SERVICE_NAME = "android.binder.tr34";
    /**
     * Operation IDs; each request starts with one, written by toByteArray_USHORT as two big-endian
     * bytes.
     */
    protected static final int GetLibVersion_ID                  = 0x0;
    protected static final int Init_ID                       = 0x0001;
    protected static final int ProfileCreate_ID                       = 0x0002;
    protected static final int ProfileDelete_ID                       = 0x0003;
    protected static final int ProfileDeleteAll_ID                       = 0x0004;
    protected static final int ProfileList_ID                       = 0x0005;
    
    protected static final int ProfileKeyBinding_ID                = 0x0006;
    protected static final int ProfileKeyGenerate_ID               = 0x0007;
    protected static final int ProfileKeyDelete_ID                 = 0x0008;
    protected static final int ProfileKeyGetInfo_ID                = 0x0009;
    protected static final int ProfileKeyGetCSR_ID                 = 0x000A;
    protected static final int CredentialStore_ID                = 0x000B;
    
    protected static final int CredentialGet_ID                = 0x000C;
    protected static final int CredentialGetInfo_ID                = 0x000D;
    protected static final int CredentialVerifyFile_ID                = 0x000E;
    protected static final int CredentialVerifyCredentialIndex_ID                 = 0x000F;
    protected static final int  CredentialDelete_ID               = 0x0010;
    protected static final int  CredentialDeleteAll_ID                = 0x0011;
    
    protected static final int CredentialList_ID               = 0x0012;
    protected static final int TokenGenerateRTKRD_ID             = 0x0013;
    protected static final int RemoteKeyInjectionKTKDH_ID             = 0x0014;

    /**
     * 0x1000 = 4096 bytes; the output capacity that subclasses pass to dispatch for
     * variable-length replies.
     */
    protected static final int MaxBufferLen = 0x1000;

 
	
	private void init()
    {
        Log.d(TAG, "jarVersion: " + jarVersion);  
        return;
     }
    
    CtTR34Object(){
         init();
    }

    /**
    * @par Description:
    * 	Request data and waiting response for TR-34 API via aidl.
    * 
    * @param [in]  baInBuf	InputBuffer
    * @param [in]  expectOutLen 	OutputByte length 
    * @return the response data from TR-34 service.
    * 
    * @throws CtTR34Exception if the data is incorrect.
    * 
    */
	protected byte[] dispatch(byte[] baInBuf, int expectOutLen) throws CtTR34Exception {

		// The array returned is always expectOutLen bytes long, however many bytes the service
		// writes into it; callers find the real data length from the length prefixes inside the
		// reply.
		byte[] baOutBuf = new byte[expectOutLen];
		int[] iaOutBufLen = new int[1];
		int rtn = 0;

		// Any exception here, including the CtTR34Exception that getITR34API throws when the
		// service is missing, is replaced by GETITR34API_FAIL with the message "TR34API is
		// incorrect".
		try {
			rtn = getITR34API().dispatch(baInBuf, baOutBuf, iaOutBufLen);
		} catch (Exception e) {
			throw new CtTR34Exception(CtTR34Exception.GETITR34API_FAIL, "TR34API is incorrect");
		}
		
		if(rtn != CtTR34Exception.OK){
			// The service's nonzero code becomes the error code; the one-argument constructor
			// gives INVALID_PARA its own message and logs any other code.
			throw new CtTR34Exception(rtn);			
		}
                
		return baOutBuf; 

	}

    /**
     * For requests whose reply is not read: the output buffer has zero length.
     */
    protected void dispatch(byte[] baInBuf) throws CtTR34Exception {
		dispatch(baInBuf, 0x0);
		return;
	}
    
    /**
    * @par Description:
    * 	gain the control of TR-34 service interface
    *
    * @throws CtTR34Exception if the data is incorrect
    */
    protected ITR34API getITR34API() throws CtTR34Exception{
        // The service is looked up again on every call; no reference is kept between calls.
        ITR34API tr34api = null;

 		IBinder b;
	 	try {
	 		// ServiceManager is reached by reflection, so any lookup failure is only logged and
	 		// leaves tr34api null.
	 		Method getService = Class.forName("android.os.ServiceManager").getMethod("getService", String.class);           
	 		// getService is static, so invoke takes no receiver object.
	 		b = (IBinder) getService.invoke(null, SERVICE_NAME);
	 		if (b != null) {
	 		    tr34api = ITR34API.Stub.asInterface(b);
	 		}
	 	} catch (Exception e) {
	 		Log.e(TAG, "getITR34API: " + e.toString());
	 	}
       
        // Both a lookup failure and an unregistered service end here as GETITR34API_FAIL.
        if(tr34api == null ) throw new CtTR34Exception(CtTR34Exception.GETITR34API_FAIL, "TR34API is null");
        
        return tr34api;

    }
         
     private String getHexString(byte[] b) { 
        StringBuilder str = new StringBuilder(); 
          
        for (byte aB : b)
            str.append(Integer.toString((aB & 0xff) + 0x100, 16).substring(1));
        return str.toString().toUpperCase(); 
    }         
	 protected static byte toBYTE(int i)
	{
		// Keeps only the low 8 bits: 0x0104 becomes 0x04.
		return	(byte) ((i) & 0xff);
	}
 
     /** @brief Translate the short integer into the 2 bytes byte array.*/
	protected static byte[] toByteArray_USHORT(int i)
	{  
		int byteNumber = (Short.SIZE/ Byte.SIZE);
	    byte[] byteArray = new byte[byteNumber];
	 
	    // High byte first: 0x010B gives {0x01, 0x0B}. Bits above 16 are dropped, so -1 gives
	    // {0xFF, 0xFF}.
	    byteArray[0] = (byte) ((i >> 8) & 0xff);
	    byteArray[1] = (byte) (( i ) & 0xff);		
	 
	    return byteArray;
	}
     /** @brief Translate the int integer into the 4 bytes byte array.*/
	protected static byte[] toByteArray_UINT(int i)
	{  
		int byteNumber = (Integer.SIZE/ Byte.SIZE);
	    byte[] byteArray = new byte[byteNumber];
	 
	    byteArray[0] = (byte) ((i >> 24) & 0xff);
	    byteArray[1] = (byte) ((i >> 16) & 0xff);				
	    byteArray[2] = (byte) ((i >> 8) & 0xff);
	    byteArray[3] = (byte) (( i ) & 0xff);		
	    return byteArray;
	}
	
	 /** @brief Translate the 4 bytes byte array into  int integer .*/
	protected static int toInt(byte[] baInBuf,int offset)
	{
	    int a,b,c,d;
	    // Reads four bytes big-endian from offset: {0x00, 0x00, 0x01, 0x00} gives 256. The caller
	    // must provide offset + 4 bytes.
	    a=(baInBuf[3+offset] & 0xFF);
	    b=(baInBuf[2+offset] & 0xFF)<<8;
	    c=(baInBuf[1+offset] & 0xFF)<<16;
	    d=(baInBuf[offset] &0xFF)<<24;
	    return a | b | c | d;
	}
 		
	/** @brief Translate the 2 bytes byte array into  short integer .*/
	protected static short toShort16(byte[] baInBuf,int offset)
	{
	    int a,b;
	    a=(baInBuf[offset+1] & 0xFF);
	    b=(baInBuf[offset] & 0xFF)<<8;
	    // The result is a signed short: {0x01, 0x2C} gives 300, while {0x80, 0x00} gives -32768.
	    return (short) (a | b);
	}		

}
