/*
 * Checks a parsed License locally in a fixed order (platform, then app identifier, then RSA
 * signature) and returns a CheckResult for the first check that fails. A failed result carries a
 * message, and a passed one carries none. The app identifier is compared with the package name of
 * the context that PESDK holds, so PESDK must have been given a context before check runs.
 */
package ly.img.android.authorization.license;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import ly.img.android.PESDK;

/**
 * The local license check: platform, app identifier and signature, in this order.
 */
public class LicenseChecker {
    private static final String PLATFORM = "android";
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    /**
     * Base64 of the X.509 encoded RSA public key that verifies license signatures.
     */
    private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAh5D3R0M+qXbY0PQ5dvvF3UPIiY22QH30EW93"
            + "PM9dnaIrmOhMjE8J9NPJTh4o79bXkEBoRv5sWSXcvxQW8b/dhaNDqlXSIyr7gqr58/fBsTthnH1EcYhf"
            + "2yzsXqcpkf7SRYFaJFKl2IhA+FYwNPEAYBaDG5dZ+4WDl+m1CIUrzGA9P4RR/n/lU7iBG91vVHuvLVXF"
            + "3Q9qAxIQY1wFjQoNxgiWQWadKQ/Sh/ttVw1CLVNuBp34Q7Q3NKJwCNuoQItjozCKNaIxo1Yqig2+mbpS"
            + "NZigih58cPl18RCz+gL3uEZHUZH3c6PDcaLCmECpAdDlLa+E495I45ti+oR33fIVQwIDAQAB";

    /**
     * Each check returns at once, so a license with the wrong platform and a bad signature reports
     * only the platform, as LicenseTest relies on.
     */
    public CheckResult check(License license) {
        if (!PLATFORM.equals(license.getPlatform())) {
            return new CheckResult(false, "The license is not valid for the platform \"" + license.getPlatform() + "\".");
        }

        // The message quotes the app's own package name, not the identifier written in the
        // license.
        String packageName = PESDK.getAppContext().getPackageName();
        if (!packageName.equals(license.getAppIdentifier())) {
            return new CheckResult(false, "The license is not valid for the app identifier \"" + packageName + "\".");
        }

        if (!isSignatureValid(license)) {
            return new CheckResult(false, "The license signature is not valid.");
        }

        return new CheckResult(true, null);
    }

    private boolean isSignatureValid(License license) {
        try {
            // The key is decoded and built again on each call; it is not kept in a field.
            byte[] keyBytes = Base64.decode(PUBLIC_KEY, Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));

            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(publicKey);
            // Only the UTF-8 bytes of the unsigned content are verified, which is the license text
            // without its signature member.
            verifier.update(license.getUnsignedContent().getBytes(StandardCharsets.UTF_8));
            // Base64.decode throws IllegalArgumentException on text such as "not base64!". The
            // catch turns that into false, so it gives the same message as a wrong signature.
            return verifier.verify(Base64.decode(license.getSignature(), Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            // A signature that is not Base64 or not an RSA signature is as invalid as a wrong one.
            return false;
        }
    }

    /**
     * The message is null exactly when valid is true, since check builds the passing result with
     * null.
     */
    public static class CheckResult {
        private final boolean valid;
        private final String message;

        private CheckResult(boolean valid, String message) {
            this.valid = valid;
            this.message = message;
        }

        public boolean isValid() {
            return valid;
        }

        public String getMessage() {
            return message;
        }
    }
}
