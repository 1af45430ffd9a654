/*
 * Shared setup for the library tests, so no profile, key or credential carries over between tests.
 * It also has helpers that read the error code of an expected failure and build a profile with a
 * ready key.
 */
package CTOS;

import static org.junit.Assert.assertThrows;

import org.junit.Before;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import tr34.TR34Service;

/** Each test starts with a new service registered and initialised, as on a terminal after boot. */
@RunWith(RobolectricTestRunner.class)
public abstract class TR34TestBase {

    @Before
    public void startService() throws CtTR34Exception {
        TR34Service.register();
        new CtTR34System().init();
    }

    static int errorCode(ThrowingRunnable call) {
        // Fails the test unless the call throws CtTR34Exception, and returns that exception's
        // code.
        return assertThrows(CtTR34Exception.class, call).getErrorCode();
    }

    /** A profile with a fresh RSA key of 1024 bits in KMS slot (1, 1). */
    static CtTR34ProfileKey profileWithKey(int profileSet) throws CtTR34Exception {
        // Throws if the set already exists, so a test may use each set once.
        new CtTR34Profile().create(profileSet);
        CtTR34ProfileKey key = new CtTR34ProfileKey();
        key.selectProfile(profileSet);
        key.binding(1, 1);
        key.setBits(1024);
        key.generateKeyPair(true);
        return key;
    }
}
