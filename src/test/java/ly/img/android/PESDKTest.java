/*
 * Runs Robolectric tests on PESDK.init and the static accessors of PESDK. The test app's LICENSE
 * passes the platform and app checks but fails the signature check, so each test first expects the
 * matching AuthorizationException. The tests then check what still works after that failure: the
 * kept context, system services, bitmap checking and the RenderScript context. Two helpers give
 * init a context whose resources lack a LICENSE asset or hold one that cannot be parsed.
 */
package ly.img.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v8.renderscript.RenderScript;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ly.img.android.authorization.AuthorizationException;
import ly.img.android.authorization.AuthorizationManager;

@RunWith(RobolectricTestRunner.class)
public class PESDKTest {

    @Test
    public void initRejectsTheUnverifiedLicenseAndKeepsTheContext() {
        Application app = RuntimeEnvironment.getApplication();
        // The signature message shows that this LICENSE got past the platform and app identifier
        // checks, which LicenseChecker runs first.
        assertInitFails(app, "The license signature is not valid.");

        // init keeps the context even though it throws.
        assertSame(app, PESDK.getAppContext());
        assertNotNull(PESDK.getAppSystemService(Context.ACTIVITY_SERVICE));
    }

    @Test
    public void initFailsWithoutLicenseAsset() {
        // The system resources hold no app assets, so no LICENSE is found.
        assertInitFails(appWithResources(Resources.getSystem()),
                "Could not find \"LICENSE\" file in assets folder. Please provide one.");
    }

    @Test
    public void initFailsOnLicenseThatCannotBeParsed() throws Exception {
        // Builds a temporary APK-like zip whose assets/LICENSE is plain text, so it cannot be read
        // as JSON.
        File apk = File.createTempFile("assets", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("assets/LICENSE"));
            out.write("not a licence".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        // The AssetManager constructor and addAssetPath are not in the public SDK, so they are
        // reached through reflection.
        AssetManager assets = AssetManager.class.getConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        Resources appResources = RuntimeEnvironment.getApplication().getResources();

        // The display metrics and configuration come from the real app, and only the assets are
        // replaced.
        assertInitFails(appWithResources(new Resources(assets, appResources.getDisplayMetrics(), appResources.getConfiguration())),
                "The license file could not be parsed.");
    }

    @Test
    public void authorizationStateIsUnknownBeforeAnyServerAnswered() {
        assertInitFails(RuntimeEnvironment.getApplication(), "The license signature is not valid.");

        // No license server was contacted, so the state stays UNKNOWN.
        assertEquals(AuthorizationManager.AuthorizationState.UNKNOWN, AuthorizationManager.getInstance().getAuthorizationState());
    }

    @Test
    public void checkFittingLeavesBitmapUntouchedWhileNoServerRefused() {
        assertInitFails(RuntimeEnvironment.getApplication(), "The license signature is not valid.");
        Bitmap bitmap = Bitmap.createBitmap(360, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);

        // The same bitmap comes back and its centre pixel is still white, because the state is not
        // UNAUTHORIZED.
        assertSame(bitmap, PESDK.checkFitting(bitmap));
        assertEquals(Color.WHITE, bitmap.getPixel(180, 55));
    }

    @Test
    public void renderScriptContextIsCreatedOnceAndReused() {
        assertInitFails(RuntimeEnvironment.getApplication(), "The license signature is not valid.");

        RenderScript rs = PESDK.getAppRsContext();
        assertNotNull(rs);
        // A second call returns the same instance, so the context is created only once.
        assertSame(rs, PESDK.getAppRsContext());
    }

    /**
     * The AssertionError from fail is not an AuthorizationException, so it escapes the catch and
     * fails the test.
     */
    private static void assertInitFails(Context context, String message) {
        try {
            PESDK.init(context);
            fail("init() accepted the license");
        } catch (AuthorizationException ex) {
            assertEquals(message, ex.getMessage());
        }
    }

    /**
     * Only getResources is replaced. Every other call goes to the real application.
     */
    private static Context appWithResources(Resources resources) {
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }
}
