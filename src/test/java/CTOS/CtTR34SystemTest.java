/*
 * Tests the system layer and the binder path under every call. It checks the version string, that
 * commands need init, and that a service error code reaches the caller unchanged. It also checks
 * that an unavailable service gives GETITR34API_FAIL, and that a raw request survives a full proxy
 * and Stub round trip.
 */
package CTOS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.binder.aidl.ITR34API;
import android.os.IInterface;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.shadows.ShadowServiceManager;
import tr34.TR34Service;

public class CtTR34SystemTest extends TR34TestBase {

    @Test
    public void getLibVersionNamesTheService() throws CtTR34Exception {
        assertTrue(new CtTR34System().getLibVersion().startsWith("TR34Service"));
    }

    @Test
    public void commandsWorkOnlyAfterInit() throws CtTR34Exception {
        // This new service replaces the one the base setup initialised, so it has not seen init.
        TR34Service.register();
        CtTR34Profile profile = new CtTR34Profile();
        assertEquals(CtTR34Exception.SYSTEM_ERROR, errorCode(() -> profile.create(1)));
        new CtTR34System().init();
        profile.create(1);
    }

    @Test
    public void serviceFailureReachesCallerWithItsCode() {
        // Profile 7 was never created, so the service's PROFILE_NOT_EXIST becomes the exception's
        // code.
        assertEquals(CtTR34Exception.PROFILE_NOT_EXIST, errorCode(() -> new CtTR34Profile().delete(7)));
    }

    @Test
    public void missingServiceGivesGetApiFail() {
        ShadowServiceManager.setServiceAvailability("android.binder.tr34", false);
        assertEquals(CtTR34Exception.GETITR34API_FAIL, errorCode(() -> new CtTR34System().getLibVersion()));
    }

    @Test
    public void requestCrossesTheBinderThroughProxyAndStub() throws Exception {
        TR34Service remote = new TR34Service() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null; // as on a device: the caller is in another process
            }
        };
        // A null local interface makes asInterface wrap the binder in a proxy, so the call is
        // marshalled through Parcels as it would be across processes.
        ITR34API api = ITR34API.Stub.asInterface(remote);
        byte[] out = new byte[128];
        int[] outLen = new int[1];

        // A request is a 2-byte big-endian command id then its arguments. Id 2 with set 1 is
        // refused with SYSTEM_ERROR because this service never got init.
        assertEquals(CtTR34Exception.SYSTEM_ERROR, api.dispatch(new byte[] {0, 2, 0, 1}, out, outLen));
        // Id 0 works without init. Its answer is a 2-byte length then the version text. out[1] is
        // the length's low byte, which is enough while the text is under 128 bytes.
        assertEquals(0, api.dispatch(new byte[] {0, 0}, out, outLen));
        int length = out[1];
        assertEquals(2 + length, outLen[0]);
        assertTrue(new String(Arrays.copyOfRange(out, 2, 2 + length)).startsWith("TR34Service"));
    }
}
