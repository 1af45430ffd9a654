/*
 * Sends the TR34 library version query and the initialization request through the inherited
 * dispatch.
 */
package CTOS;

/**
 * The class derived from CtTR34Object intends to process the functions related to TR34 system.
 */
public class CtTR34System extends CtTR34Object {

    private static final String TAG = "CtTR34System Class";


    /**
     * API:         getLibVersion
     * Description: Get the TR34 library version
     * Returns:     version name
     */
    public final String getLibVersion() throws CtTR34Exception {
        byte[] baOutBuff = super.dispatch(toByteArray_USHORT(GetLibVersion_ID), 128);
        // The reply holds a two-byte length followed by that many bytes, which are decoded with
        // the platform default charset.
        return new String(baOutBuff, 2, toShort16(baOutBuff, 0));
    }

    /**
     * API:         init
     * Description: Initialize the TR34 environment.
     */
    public final void init() throws CtTR34Exception {
        super.dispatch(toByteArray_USHORT(Init_ID));
    }

}
