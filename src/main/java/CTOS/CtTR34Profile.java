/*
 * Creates and deletes TR-34 profiles by profile number, and reads the list of existing profiles.
 * Each operation builds a request from the operation ID plus arguments and sends it through the
 * inherited dispatch. getAllProfileInfo saves the list and its entry count in fields, and the two
 * getters throw JAVATR34_INVALID until it has been called once.
 */
package CTOS;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class CtTR34Profile extends CtTR34Object {
    private static final String TAG = "CtTR34Profile Class";
    private byte profileList[]  = {};
    private int    profileAmount = 0;

    private boolean isGetProfileList = false;
    
    /**
      *@par Description:
      *Create profile
      * 
      *@param [in]	profileSet	Profile Set 
      * @exception CtTR34Exception the data is incorrect.
    */
    public void create(int profileSet) throws CtTR34Exception {
	    // The request is 4 bytes: the operation ID, then the profile number. The 128-byte reply is
	    // not read.
	    int buffSize = Short.SIZE/8 *2;
	    ByteBuffer byteBuffer = ByteBuffer.allocate(buffSize);
	    byteBuffer.put(toByteArray_USHORT(ProfileCreate_ID));
	    byteBuffer.put(toByteArray_USHORT(profileSet));
	    super.dispatch(byteBuffer.array(),128);
	    return ;
    }

   /**
        *@par Description:
        *
        * delete profile   
    */
   
    public void delete(int profileSet) throws CtTR34Exception{
        int buffSize = (Short.SIZE/8) * 2;
        ByteBuffer byteBuffer = ByteBuffer.allocate(buffSize);
        byteBuffer.put(toByteArray_USHORT(ProfileDelete_ID));
        byteBuffer.put(toByteArray_USHORT(profileSet));
        super.dispatch(byteBuffer.array(),128);
    }

   /**
    *@par Description:
     * 	delete all profiles
	 * 
     * @exception CtTR34Exception
     */
    public void deleteAll() throws CtTR34Exception {
        int buffSize = (Short.SIZE/8) * 1;
        ByteBuffer byteBuffer = ByteBuffer.allocate(buffSize);
        byteBuffer.put(toByteArray_USHORT(ProfileDeleteAll_ID));
        // The request holds only the operation ID. The zero-output dispatch form is used because
        // no reply data is expected.
        dispatch(byteBuffer.array());
    }

   /**
    *@par Description:
     * Get Profile list
	 * 
     * @exception CtTR34Exception
     */
    public void getAllProfileInfo() throws CtTR34Exception {
        int buffSize = Short.SIZE/8 ;
        ByteBuffer byteBuffer = ByteBuffer.allocate(buffSize);

        byteBuffer.put(toByteArray_USHORT(ProfileList_ID));
        // Capacity is 4096 * 6 + 2 = 24578 bytes: a two-byte length prefix followed by the list
        // data.
        byte [] baOutBuf = super.dispatch(byteBuffer.array(),
        			MaxBufferLen * 6 + (Short.SIZE/8));

        isGetProfileList = true;
        // The prefix counts bytes, four per profile: a prefix of 12 gives 3 profiles and copies
        // bytes 2 to 13.
        profileAmount  = toShort16(baOutBuf, 0)/4;
        profileList = Arrays.copyOfRange(baOutBuf,2,2+toShort16(baOutBuf, 0));
    }

   /**
    @par Description:
     * Get Profile amount
	 * 
     * @retval 
     * Profile amount
     * @exception CtTR34Exception
    */
    public int getProfileAmount() throws CtTR34Exception{
        // JAVATR34_INVALID is thrown until getAllProfileInfo succeeds; after that, the values come
        // from the most recent call.
        if (!isGetProfileList) throw new CtTR34Exception(CtTR34Exception.JAVATR34_INVALID, "execute getAllProfileInfo first");
        else return profileAmount;
    }

   /**
    *@par Description:
     * Get Profile List
	 * 
    @retval 
     * Profile List
     * @exception CtTR34Exception
    */
    public byte[] getProfileList() throws CtTR34Exception {
        if (!isGetProfileList) throw new CtTR34Exception(CtTR34Exception.JAVATR34_INVALID, "execute getAllProfileInfo first");
        else return profileList;
    }

}
