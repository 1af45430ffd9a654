/*
 * Tests creating, listing and deleting profiles on a new service for each test. The list is
 * fetched with getAllProfileInfo, then read back with getProfileAmount and getProfileList.
 */
package CTOS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CtTR34ProfileTest extends TR34TestBase {

    private final CtTR34Profile profile = new CtTR34Profile();

    @Test
    public void createRefusesAnExistingProfile() throws CtTR34Exception {
        profile.create(3);
        // Creating a set that already exists fails with the generic FAILED code.
        assertEquals(CtTR34Exception.FAILED, errorCode(() -> profile.create(3)));
    }

    @Test
    public void listGivesAmountAndEntriesInOrder() throws CtTR34Exception {
        profile.create(5);
        profile.create(3);
        CtTR34Credential credential = new CtTR34Credential();
        credential.selectProfile(5);
        credential.store(1, CtTR34Credential.TR34_CREDENTIALTYPE_KRD, new byte[] {1});

        profile.getAllProfileInfo();

        assertEquals(2, profile.getProfileAmount());
        // Each entry is a 2-byte set number then a 2-byte credential count, in ascending set
        // order: set 3 with none, then set 5 with its one KRD credential.
        assertArrayEquals(new byte[] {0, 3, 0, 0, 0, 5, 0, 1}, profile.getProfileList());
    }

    @Test
    public void deleteAndDeleteAll() throws CtTR34Exception {
        profile.create(1);
        profile.create(2);
        profile.delete(1);
        profile.getAllProfileInfo();
        // Only set 2 remains, with no credentials.
        assertArrayEquals(new byte[] {0, 2, 0, 0}, profile.getProfileList());

        profile.deleteAll();
        profile.getAllProfileInfo();
        assertEquals(0, profile.getProfileAmount());
    }

    @Test
    public void amountAndListNeedAFetchFirst() {
        assertEquals(CtTR34Exception.JAVATR34_INVALID, errorCode(profile::getProfileAmount));
    }
}
