package ly.img.android.authorization;

/**
 * Thrown when the app is not authorized to use the SDK: the license is missing, cannot be parsed
 * or fails the local check.
 */
public class AuthorizationException extends RuntimeException {
    public AuthorizationException(String message) {
        super(message);
    }
}
