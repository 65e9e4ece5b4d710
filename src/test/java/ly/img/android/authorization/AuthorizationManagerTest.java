/*
 * Tests how AuthorizationManager reports edit counts to license servers and reacts to their
 * answers. Some tests start a local HTTPS server that refuses every /auth request and records its
 * query. Each test initialises PESDK first and stops any server afterwards. After triggering a
 * report, a test waits for the checker threads to finish. It then reads the query, the
 * authorization state and the edit count stored in shared preferences.
 */
package ly.img.android.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Constructor;

import licenseserver.RefusingLicenseServer;
import ly.img.android.PESDK;

/**
 * The test app's LICENSE names localhost:1, where nothing listens, then localhost:48443, where
 * the refusing licence server stand-in runs in the tests that start it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AuthorizationManagerTest {
    /**
     * This port must equal the second domain in the test LICENSE, or no request reaches the
     * server.
     */
    private static final int SERVER_PORT = 48443;
    /**
     * The query assertions assume the test LICENSE carries this api_token.
     */
    private static final String API_TOKEN = "test-api-token";

    private RefusingLicenseServer server;

    @Before
    public void initApp() {
        try {
            PESDK.init(RuntimeEnvironment.getApplication());
        } catch (AuthorizationException expected) {
            // No license passes the local check; the context is kept all the same.
        }
    }

    @After
    public void stopServer() {
        // This is null in tests that start no server, such as the unanswered-count test.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void refusedEditCountResetsCountAndTurnsWatermarkOn() throws Exception {
        server = new RefusingLicenseServer(SERVER_PORT, "stubs/localhost.p12", "changeit");

        // One increment on a count of zero is reported as count=1.
        AuthorizationManager.getInstance().incrementEditCount();
        awaitCheckers();

        assertEquals("apiKey=" + API_TOKEN + "&count=1", server.getLastQuery());
        assertEquals(AuthorizationManager.AuthorizationState.UNAUTHORIZED, AuthorizationManager.getInstance().getAuthorizationState());
        // A refusal resets the stored count to 0.
        assertEquals(0, storedEditCount());

        // On the mutable 360x120 bitmap (43200 pixels), some pixels change. The immutable copy is
        // returned unchanged and stays all white.
        Bitmap mutable = Bitmap.createBitmap(360, 120, Bitmap.Config.ARGB_8888);
        mutable.eraseColor(Color.WHITE);
        Bitmap immutable = mutable.copy(Bitmap.Config.ARGB_8888, false);
        assertSame(mutable, PESDK.checkFitting(mutable));
        assertNotEquals(0, countPixelsOtherThan(mutable, Color.WHITE));
        assertSame(immutable, PESDK.checkFitting(immutable));
        assertEquals(0, countPixelsOtherThan(immutable, Color.WHITE));
    }

    @Test
    public void unansweredEditCountIsKeptAndReportedAgain() throws Exception {
        // No server is listening on either domain, so both reports go unanswered. The count grows
        // to 2 and the state stays UNKNOWN.
        AuthorizationManager.getInstance().incrementEditCount();
        awaitCheckers();
        AuthorizationManager.getInstance().incrementEditCount();
        awaitCheckers();

        assertEquals(2, storedEditCount());
        assertEquals(AuthorizationManager.AuthorizationState.UNKNOWN, AuthorizationManager.getInstance().getAuthorizationState());
    }

    @Test
    public void onlineCheckTakesTheServersRefusal() throws Exception {
        server = new RefusingLicenseServer(SERVER_PORT, "stubs/localhost.p12", "changeit");
        // The private nested AuthorizationChecker is built through reflection with a domain list
        // and a token. It runs as a Thread.
        Constructor<?> constructor = Class.forName(AuthorizationManager.class.getName() + "$AuthorizationChecker")
                .getDeclaredConstructor(String[].class, String.class);
        constructor.setAccessible(true);

        ((Thread) constructor.newInstance(new String[]{"localhost:" + SERVER_PORT}, API_TOKEN)).start();
        awaitCheckers();

        // A checker built directly sends only apiKey, with no count parameter.
        assertEquals("apiKey=" + API_TOKEN, server.getLastQuery());
        assertEquals(AuthorizationManager.AuthorizationState.UNAUTHORIZED, AuthorizationManager.getInstance().getAuthorizationState());
    }

    /**
     * Waits, for a bounded time, for the checker threads that AuthorizationManager started.
     */
    private static void awaitCheckers() throws InterruptedException {
        // Joins every live thread whose class is nested in AuthorizationManager, for up to 10
        // seconds each. Threads that ended before the scan are not listed, which is fine because
        // they are already done.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith(AuthorizationManager.class.getName() + "$")) {
                thread.join(10000);
                assertFalse("a checker thread is still running", thread.isAlive());
            }
        }
    }

    private static int storedEditCount() {
        Context app = RuntimeEnvironment.getApplication();
        // The value -1 shows that no count has been stored yet.
        return app.getSharedPreferences(app.getPackageName() + "_authorization_preferences", Context.MODE_PRIVATE)
                .getInt("edit_count", -1);
    }

    /**
     * Counts the pixels that differ from the given colour. A 360x120 bitmap is scanned over all
     * 43200 pixels.
     */
    private static int countPixelsOtherThan(Bitmap bitmap, int color) {
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) != color) {
                    count++;
                }
            }
        }
        return count;
    }
}
