/*
 * Holds the application Context and a lazily created RenderScript context as static state for the
 * rest of the SDK. init must run first: it stores the context, reflectively calls a static
 * no-argument init on a class loaded by name, then runs license authorization, whose exceptions
 * reach the caller. Afterwards getAppContext and the helpers built on it work; before that
 * getAppContext throws, while getAppResource falls back to system resources and logs an error.
 * checkFitting passes finished bitmaps through the watermark step.
 */
package ly.img.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v8.renderscript.RenderScript;
import android.util.Log;

import java.lang.reflect.Method;

import ly.img.android.authorization.AuthorizationManager;

public class PESDK {

    private static Context appContext;
    private static RenderScript rs = null;

    public static void init(Context context) {
        // Class.forName initializes the loaded class on the calling thread; any failure, including
        // a missing class, is swallowed.
        try {
            // Load the AsyncTask class, if it is available
            Class.forName("android.os.AsyncTask");
        } catch (Throwable e) {
        }

        // Stored before the reflective call and authorization, because AuthorizationManager reads
        // it through getAppContext while its static fields are initialized.
        appContext = context;
        try {
            // getDeclaredMethod plus setAccessible allows a non-public static method to be
            // invoked; any reflection failure is rethrown unchecked, aborting init before
            // authorization.
            Method init = Class.forName("ly.img.android.PESDKInit").getDeclaredMethod("init");
            init.setAccessible(true);
            init.invoke(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        AuthorizationManager.getInstance().authorize();
    }

    /**
     * Returns the same bitmap instance, with the notice drawn in place only while the watchdog
     * flag is active.
     */
    public static Bitmap checkFitting(Bitmap mutableBitmap) {
        return WatermarkDrawer.drawWatermark(mutableBitmap);
    }

    @NonNull
    public static Resources getAppResource() {
        if (appContext != null) {
            return appContext.getResources();
        } else {
            Log.e("ImgLySdk", "Please Call ImgLySdk init() in Application onCreate");
            return Resources.getSystem();
        }
    }

    /**
     * Created on the first call and reused after that; it requires init to have run, since
     * creation goes through getAppContext, which throws otherwise.
     */
    public static RenderScript getAppRsContext() {
        if (rs == null) {
            // Create renderscript context
            rs = RenderScript.create(getAppContext());
            // Reduce its priority
            rs.setPriority(RenderScript.Priority.LOW);
            rs.setErrorHandler(new ErrorHandler());
            rs.setMessageHandler(new MessageHandler());
        }

        return rs;
    }

    @NonNull
    public static Context getAppContext() {
        if (appContext != null) {
            return appContext;
        } else {
            throw new RuntimeException("Please Call ImgLySdk init() in Application onCreate");
        }
    }

    public static Object getAppSystemService(@NonNull String service) {
        return getAppContext().getSystemService(service);
    }

    /**
     * RenderScript fills mErrorNum and mErrorMessage before calling run, so the log line carries
     * both.
     */
    private static class ErrorHandler extends RenderScript.RSErrorHandler {
        @Override
        public void run() {
            Log.e("ImgLyRs", "RenderscriptError:" + mErrorNum + " - " + mErrorMessage);
        }
    }

    /**
     * Messages sent from RenderScript kernels are accepted and discarded.
     */
    private static class MessageHandler extends RenderScript.RSMessageHandler {
        @Override
        public void run() {

        }
    }
}
