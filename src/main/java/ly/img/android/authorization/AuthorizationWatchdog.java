/*
 * Holds a flag that stays true once startWatchdog runs: each watchdog run sets it, sleeps one
 * second and starts a fresh thread running the same Runnable, so the chain continues for the life
 * of the process.
 */
package ly.img.android.authorization;

class AuthorizationWatchdog {
    private static volatile boolean active = false;

    static void startWatchdog() {
        Runnable watchdog = new Runnable() {
            @Override
            public void run() {
                try {
                    active = true;
                    Thread.sleep(1000);
                    new Thread(this).start();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };

        new Thread(watchdog).start();
        // Also set here so isActive already returns true when startWatchdog returns, without
        // waiting for the first thread to run.
        active = true;
    }

    public static boolean isActive() {
        return active;
    }
}
