/*
 * Runs the library once, the way a terminal app would. It registers the service, initialises the
 * system and creates profile 1. It then binds that profile to KMS slot (1, 1), generates a
 * 2048-bit RSA key with exponent 65537 and prints the sizes of what comes back. Last, it shows a
 * failing call arriving as a CtTR34Exception that carries an error code.
 */
import CTOS.CtTR34Exception;
import CTOS.CtTR34Profile;
import CTOS.CtTR34ProfileKey;
import CTOS.CtTR34System;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import tr34.TR34Service;

/** The library as a terminal's app uses it, against the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class TR34Example {

    @Test
    public void run() throws CtTR34Exception {
        TR34Service.register(); // the host's part: the terminal registers its service at boot

        CtTR34System system = new CtTR34System();
        // init must come before any profile or key call; without it those calls fail with
        // SYSTEM_ERROR.
        system.init();
        System.out.println("library version: " + system.getLibVersion());

        CtTR34Profile profile = new CtTR34Profile();
        profile.create(1);
        profile.getAllProfileInfo();
        System.out.println("profiles: " + profile.getProfileAmount());

        CtTR34ProfileKey key = new CtTR34ProfileKey();
        key.selectProfile(1);
        key.binding(1, 1);
        key.setBits(2048);
        key.setExponent(65537);
        System.out.println("modulus: " + key.generateKeyPair(true).length + " bytes");
        System.out.println("key length: " + key.getKeyLength() + " bytes");
        System.out.println("CV: " + key.getCV(32).length + " bytes");
        System.out.println("CSR: " + key.getCSR().length + " bytes");

        try {
            // Only profile 1 exists, so this delete throws and the code is printed as four hex
            // digits.
            profile.delete(9);
        } catch (CtTR34Exception e) {
            System.out.printf("delete(9) failed: 0x%04X%n", e.getErrorCode());
        }
    }
}
