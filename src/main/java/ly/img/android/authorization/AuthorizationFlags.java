/*
 * Adds four private volatile status flags, all initially false, to the watchdog state it inherits;
 * WatermarkDrawer reads isActive through this class.
 */
package ly.img.android.authorization;

public class AuthorizationFlags extends AuthorizationWatchdog {
    private static volatile boolean licensed = false;
    private static volatile boolean offline = false;
    private static volatile boolean expired = false;
    private static volatile boolean revoked = false;
}
