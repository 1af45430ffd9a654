package CTOS;

import android.util.Log;

/**
 * Carries a status code. JAVATR34_INVALID, GETITR34API_FAIL and INVALID_PARA are also thrown by
 * the Java classes themselves. Any other nonzero service return reaches here through dispatch.
 */
public class CtTR34Exception extends Exception {
    static final String SERVICE_NAME = "android.binder.tr34";
        private static final String TAG = "CtTR34Exception";

    /**
     * dispatch throws for every return value other than this one.
     */
    public static final int OK   					         = 0x0;
    public static final int INVALID_PARA                     = 0x2D01;        							/*!< Invalid parameter */
    public static final int ERROR_PARA                       = 0X2D02;         							/*!< Error parameter */
    public static final int FAILED                           = 0X2D03;         							/*!< TR34 API Return failure */
    public static final int SYSTEM_ERROR                     = 0X2D04;         							/*!< TR34 API system error */

    public static final int NOT_OWNER		                 = 0X2D05;			        				/*!< TR34 API Operator is not the owner */
    public static final int PROFILE_NOT_EXIST                = 0X2D06;			       					/*!< TR34 API Profile is not exist */
    public static final int PROFILEKEY_NOT_EXIST             = 0X2D07;			       					/*!< TR34 API ProfileKey is not exist */
    public static final int PROFILEKEY_DELETE_ERROR			 = 0X2D08;			       					/*!< TR34 API ProfileKey delete error */
    public static final int KEY_UNSUPPORTED                  = 0X2D09;			       					/*!< TR34 API Key is Unsupported */
    public static final int PROFILECREDENTIAL_EXIST          = 0X2D0A;						           	/*!< TR34 API Credential is already exist */
    public static final int PROFILECREDENTIAL_NOT_EXIST      = 0X2D0B;			       					/*!< TR34 API Credential is not exist */
    public static final int PROFILECREDENTIAL_ERROR			 = 0X2D0C;			       					/*!< TR34 API Credential error */
    public static final int PROFILECREDENTIAL_GETINFO_FAILED = 0X2D0D;			   					 	/*!< TR34 API Credential getting info fail */
    public static final int PROFILECREDENTIAL_KRD_NOT_EXIST	 = 0X2D0E;			       					/*!< TR34 API Credential KRD is not exist */
    public static final int PROFILECREDENTIAL_KDH_NOT_EXIST	 = 0X2D0F;			       					/*!< TR34 API Credential KDH is not exist */
    public static final int PROFILECREDENTIAL_KRD_EXIST		 = 0X2D10;			       					/*!< TR34 API Credential KRD is already exist */
    public static final int PROFILECREDENTIAL_KDH_EXIST		 = 0X2D11;			       					/*!< TR34 API Credential KDH is already exist */
    public static final int KEYTOKEN_SIGNER_ERROR		     = 0X2D12;									/*!< TR34 API Key token signer data error */
    public static final int KEYTOKEN_FORMAT_ERROR			 = 0X2D13;			       					/*!< TR34 API Key token format error */
    public static final int KEYTOKEN_SIGNATURE_ERROR		 = 0X2D14;			       					/*!< TR34 API Key token signature error */
    public static final int CRED_FORMAT_ERROR				 = 0X2D15;			       					/*!< TR34 API Credential format error */
    public static final int KEYTOKEN_RANDOM_ERROR			 = 0X2D16;			       					/*!< TR34 API Key token random number error */
    public static final int KEYTOKEN_KBH_ERROR			     = 0X2D17;			       					/*!< TR34 API Key token KBH  error */
    public static final int KEYTOKEN_RECIPIENT_INFO_ERROR	 = 0X2D18;			       					/*!< TR34 API Key token recipient info  error */
    public static final int PROFILE_CRC_ERROR				 = 0X2D19;			      		 			/*!< TR34 API Profile CRC is error */
    public static final int PROFILECREDENTIAL_VERIFYFILE_ERROR = 0X2D1A;							/*!< TR34 API Credential verifyfile  error */
    public static final int PROFILECREDENTIAL_VERIFYCRED_NOT_EXIST = 0X2D1B;						/*!< TR34 API Credential index is not existed*/

    public static final int UNSUPPORTED 					 = 0X2DFB;									/*!< TR34 API Unsupported */

    public static final int JAVATR34_INVALID                 = 0x2DB0;                 				 	/*!< TR34 JAVATR34_INVALID */
    public static final int GETITR34API_FAIL                 = 0x2DB1;                 			    	/*!< TR34 GETTR34API_FAIL */

    private int istatus;
    private String msg = "";

    /**
     * dispatch uses this for service failures. Only INVALID_PARA gets its own text. Every other
     * code is logged and gets a generic message, so callers must use getErrorCode to tell them
     * apart.
     */
    public CtTR34Exception(int rtn) {
        istatus = rtn;

        switch(rtn) {
        
            case INVALID_PARA:
                msg = "TR34 INVALID PARA";
                break;

            default:
                // %d logs in decimal, so PROFILECREDENTIAL_NOT_EXIST (0x2D0B) appears as 11531.
                Log.e(TAG, String.format("rtn = %d", rtn));
                msg = "TR34 Exception Default";
                break;
        }
    }

    /**
     * This constructor does not log. The message is kept as given and shown only by showStatus or
     * getMessage.
     */
    public CtTR34Exception(int rtn, String msg) {
        istatus = rtn;
        this.msg = msg;
    }

    /*
     *@brief Log the execution status message
     *@param None
    */
    public void showStatus() {
        Log.e(TAG, msg);
    }

    /*
     *@brief Get execution error status code
     *@param None
     *@retv Return the execution error status code
    */
    public int getErrorCode(){
        return istatus;
    }

    /*
     *@brief Get failed reason messages
     *@param None
     *@retv Return the failed reason messages
    */
    @Override
    public String getMessage(){
        return msg;
    }
}
