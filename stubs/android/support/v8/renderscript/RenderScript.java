/*
 * Stand-in for the RenderScript support library, a compute runtime that runs only on a device.
 * It holds just the members that this library calls; its context runs no scripts, so it never
 * calls the handlers that it is given.
 */
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    public void setPriority(Priority priority) {
    }

    public void setErrorHandler(RSErrorHandler errorHandler) {
    }

    public void setMessageHandler(RSMessageHandler messageHandler) {
    }

    public enum Priority {
        LOW
    }

    public static class RSErrorHandler implements Runnable {
        protected String mErrorMessage;
        protected int mErrorNum;

        @Override
        public void run() {
        }
    }

    public static class RSMessageHandler implements Runnable {
        @Override
        public void run() {
        }
    }
}
