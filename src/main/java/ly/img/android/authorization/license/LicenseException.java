package ly.img.android.authorization.license;

import org.json.JSONException;

/**
 * Thrown when the license file cannot be read as a license.
 */
public class LicenseException extends Exception {
    public LicenseException(String message, JSONException cause) {
        super(message, cause);
    }
}
