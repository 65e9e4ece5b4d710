/*
 * Tests how License reads text, how License.Action looks up names, and how LicenseChecker rejects
 * licenses. Licenses are built from JSON in the test itself. A LicenseChecker case fills the
 * SIGNED template so that only one field is wrong at a time. Setup calls PESDK.init first so that
 * the checker can read the app's package name.
 */
package ly.img.android.authorization.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ly.img.android.PESDK;
import ly.img.android.authorization.AuthorizationException;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    /**
     * The placeholders are, in order, app_identifier, platform and signature.
     */
    private static final String SIGNED = "{\"owner\":\"o\",\"app_identifier\":\"%s\",\"platform\":\"%s\",\"api_token\":\"t\","
            + "\"domains\":[\"d\"],\"available_actions\":[\"crop\"],\"signature\":\"%s\"}";

    @Before
    public void initApp() {
        try {
            PESDK.init(RuntimeEnvironment.getApplication());
        } catch (AuthorizationException expected) {
            // The test app's license does not verify; the context is kept all the same.
        }
    }

    @Test
    public void unsignedContentIsTheTextWithoutTheSignatureMember() throws LicenseException {
        // The escaped \n inside the signature checks that getSignature drops the line break,
        // giving "ABCD", and that getUnsignedContent drops the whole signature member.
        License license = new License("{\"owner\":\"o\",\"app_identifier\":\"a\",\"platform\":\"android\",\"api_token\":\"t\","
                + "\"domains\":[\"d\"],\"available_actions\":[\"crop\"],\"signature\":\"AB\\nCD\"}");

        assertEquals("{\"owner\":\"o\",\"app_identifier\":\"a\",\"platform\":\"android\",\"api_token\":\"t\","
                + "\"domains\":[\"d\"],\"available_actions\":[\"crop\"]}", license.getUnsignedContent());
        assertEquals("ABCD", license.getSignature());
    }

    @Test
    public void unknownActionNameGivesNullEntry() {
        // A known lowercase name maps to its constant, and an unknown name gives null instead of
        // throwing.
        assertEquals(License.Action.MAGIC, License.Action.fromName("magic"));
        assertNull(License.Action.fromName("teleport"));
    }

    @Test
    public void missingKeyGivesLicenseException() {
        try {
            // A missing app_identifier is reported with the same message as text that cannot be
            // parsed.
            new License("{\"owner\":\"o\",\"platform\":\"android\",\"api_token\":\"t\",\"domains\":[],\"available_actions\":[],\"signature\":\"s\"}");
            fail("a license without app_identifier was read");
        } catch (LicenseException ex) {
            assertEquals("The license file could not be parsed.", ex.getMessage());
        }
    }

    @Test
    public void localCheckRejectsEachFieldWithItsOwnMessage() throws LicenseException {
        LicenseChecker checker = new LicenseChecker();
        String app = RuntimeEnvironment.getApplication().getPackageName();

        // The "ios" case fails on platform before its fake signature is checked. The
        // "com.other.app" case reports the test app's own package. The "not base64!" case reaches
        // the signature check and is rejected there.
        assertRejected(checker.check(new License(String.format(SIGNED, app, "ios", "AAAA"))),
                "The license is not valid for the platform \"ios\".");
        assertRejected(checker.check(new License(String.format(SIGNED, "com.other.app", "android", "AAAA"))),
                "The license is not valid for the app identifier \"" + app + "\".");
        assertRejected(checker.check(new License(String.format(SIGNED, app, "android", "not base64!"))),
                "The license signature is not valid.");
    }

    private static void assertRejected(LicenseChecker.CheckResult result, String message) {
        assertFalse(result.isValid());
        assertEquals(message, result.getMessage());
    }
}
