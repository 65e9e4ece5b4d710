/*
 * Checks the LICENSE file bundled in the app's assets, then asks remote servers whether the app is
 * authorized, persisting the answer in private SharedPreferences. authorize parses the asset,
 * validates it locally with LicenseChecker, throwing AuthorizationException on failure, and then
 * starts a background thread that queries the license's domains in turn until one answers.
 * incrementEditCount stores a running edit count and reports it the same way, resetting it after a
 * successful answer. An UNAUTHORIZED answer starts the watchdog, whose flag turns on the
 * watermark.
 */
package ly.img.android.authorization;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import ly.img.android.PESDK;
import ly.img.android.authorization.license.License;
import ly.img.android.authorization.license.LicenseChecker;
import ly.img.android.authorization.license.LicenseException;

import org.json.JSONObject;

public class AuthorizationManager {
    private static AuthorizationManager authorizationManager;
    private static final String CHARSET = "UTF-8";
    private static final String LICENSE_FILENAME = "LICENSE";
    private static final String AUTHORIZED_JSON_KEY = "authorized";
    /**
     * Evaluated when this class is first initialized, so PESDK.init must already have stored the
     * context; otherwise getAppContext throws and class initialization fails.
     */
    private static final String AUTHORIZATION_PREFERENCES = PESDK.getAppContext().getPackageName() + "_authorization_preferences";
    private static final String AUTHORIZATION_STATE_KEY = "authorization_state";
    private static final String EDIT_COUNT_KEY = "edit_count";
    private static final LicenseChecker licenseChecker = new LicenseChecker();

    public static AuthorizationManager getInstance() {
        if (authorizationManager == null) {
            authorizationManager = new AuthorizationManager();
        }

        return authorizationManager;
    }

    public void authorize() {
        // Skips both the local and the remote check when the class tested in isTesting is on the
        // classpath.
        if (isTesting()) return;

        License license = getCurrentLicense();
        LicenseChecker.CheckResult checkResult = licenseChecker.check(license);

        if (!checkResult.isValid()) {
            throw new AuthorizationException(checkResult.getMessage());
        }

        // The asset is read and parsed a second time; the remote check uses the domains and token
        // from this fresh copy.
        License updatedLicense = getCurrentLicense();
        // The check runs on its own thread, so authorize returns before any server answers and the
        // stored state changes later.
        new AuthorizationChecker(updatedLicense.getDomains(), updatedLicense.getApiToken()).start();
    }

    public AuthorizationState getAuthorizationState() {
        SharedPreferences sharedPreferences = PESDK.getAppContext().getSharedPreferences(AUTHORIZATION_PREFERENCES, Context.MODE_PRIVATE);
        // The state is stored as an enum ordinal and reads as UNKNOWN until a server has answered;
        // reordering the enum constants would misread values already stored.
        return AuthorizationState.values()[sharedPreferences.getInt(AUTHORIZATION_STATE_KEY, AuthorizationState.UNKNOWN.ordinal())];
    }

    public void incrementEditCount() {
        SharedPreferences sharedPreferences = PESDK.getAppContext().getSharedPreferences(AUTHORIZATION_PREFERENCES, Context.MODE_PRIVATE);
        int editCount = sharedPreferences.getInt(EDIT_COUNT_KEY, 0);
        // A stored value of zero or below restarts the count at 1; a stored 4 becomes 5.
        editCount = editCount > 0 ? editCount + 1 : 1;
        // commit writes synchronously, so the new count is persisted before the reporting thread
        // starts.
        sharedPreferences.edit().putInt(EDIT_COUNT_KEY, editCount).commit();

        License updatedLicense = getCurrentLicense();
        // Each call starts its own reporting thread carrying the count as of this call; a
        // successful answer resets the stored count to 0, so only unreported edits accumulate.
        new EditCountChecker(updatedLicense.getDomains(), updatedLicense.getApiToken(), editCount).start();
    }

    private License getCurrentLicense() {
        License license = null;

        try {
            InputStream licenseStream = PESDK.getAppResource().getAssets().open(LICENSE_FILENAME);
            // available() is taken as the full asset length and a single read fills the buffer;
            // the bytes are then decoded as UTF-8.
            byte[] data = new byte[licenseStream.available()];
            licenseStream.read(data);
            licenseStream.close();

            String licenseString = new String(data, "UTF-8");
            license = new License(licenseString);
        } catch (IOException ex) {
            // Any I/O failure while opening or reading the asset is reported as a missing LICENSE
            // file.
            throw new AuthorizationException("Could not find \"" + LICENSE_FILENAME + "\" file in assets folder. " +
                    "Please provide one.");
        } catch (LicenseException ex) {
            throw new AuthorizationException(ex.getMessage());
        }

        return license;
    }

    private void resetEditCount() {
        SharedPreferences sharedPreferences = PESDK.getAppContext().getSharedPreferences(AUTHORIZATION_PREFERENCES, Context.MODE_PRIVATE);
        sharedPreferences.edit()
                .putInt(EDIT_COUNT_KEY, 0)
                .commit();
    }

    private void updateAuthorizationState(AuthorizationState authorizationState) {
        // Only UNAUTHORIZED starts the watchdog; a later AUTHORIZED answer stores the new state
        // but leaves the watchdog flag set.
        if (authorizationState == AuthorizationState.UNAUTHORIZED) {
            AuthorizationWatchdog.startWatchdog();
        }

        SharedPreferences sharedPreferences = PESDK.getAppContext().getSharedPreferences(AUTHORIZATION_PREFERENCES, Context.MODE_PRIVATE);
        sharedPreferences.edit()
                .putInt(AUTHORIZATION_STATE_KEY, authorizationState.ordinal())
                .commit();
    }

    private static URL buildURL(String domain, String apiToken) throws MalformedURLException {
        return buildURL(domain, apiToken, "");
    }

    /**
     * The domain and token are substituted into the template and the query is appended as is, so
     * "&count=3" becomes a second parameter after apiKey.
     */
    private static URL buildURL(String domain, String apiToken, String query) throws MalformedURLException {
        return new URL("https://$DOMAIN$/auth?apiKey=$API_TOKEN$"
                .replace("$DOMAIN$", domain)
                .replace("$API_TOKEN$", apiToken)
                .concat(query));
    }

    /**
     * Returns true only when the named test class can be loaded; without it the full check always
     * runs.
     */
    private Boolean isTesting() {
        try {
            Class.forName("ly.img.android.sdk.authorization.licensing.LicenseCheckerTest");
            return true;
        } catch (ClassNotFoundException cnfe) {
            return false;
        }
    }

    public enum AuthorizationState {
        UNKNOWN, AUTHORIZED, UNAUTHORIZED
    }

    /**
     * Background thread that asks each license domain, in order, whether the token is authorized.
     */
    private static class AuthorizationChecker extends Thread implements Runnable {
        private String apiToken;
        private String[] domains;

        public AuthorizationChecker(String[] domains, String apiToken) {
            this.apiToken = apiToken;
            this.domains = domains;
        }

        @Override
        public void run() {
            // The first domain that returns JSON with an "authorized" boolean decides the state
            // and ends the loop; failures are printed and the next domain is tried, and if every
            // domain fails the stored state stays as it was.
            for (String domain : domains) {
                try {
                    JSONObject json = new JSONObject(ResponseReader.fetchContent(domain, apiToken));
                    if (!json.getBoolean("authorized")) {
                        AuthorizationManager.getInstance().updateAuthorizationState(AuthorizationState.UNAUTHORIZED);
                    } else {
                        AuthorizationManager.getInstance().updateAuthorizationState(AuthorizationState.AUTHORIZED);
                    }

                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * ConnectionReader opens the domain's auth URL and this wrapper reads the response body
         * line by line.
         */
        private static class ResponseReader extends BufferedReader {

            private ResponseReader(String domain, String apiToken) throws IOException {
                super(new ConnectionReader(domain, apiToken));
            }

            private static String fetchContent(String domain, String apiToken) throws IOException {
                String line;
                String response = "";
                ResponseReader reader = new ResponseReader(domain, apiToken);

                // Lines are concatenated without separators, which JSON parsing tolerates.
                while ((line = reader.readLine()) != null) {
                    response += line;
                }

                return response;
            }

            private static class ConnectionReader extends InputStreamReader {
                private ConnectionReader(String domain, String apiToken) throws IOException {
                    // getInputStream sends the request and throws IOException on failure,
                    // including HTTP error statuses, which the run loop treats as a failed domain.
                    super(((HttpURLConnection) buildURL(domain, apiToken).openConnection()).getInputStream());
                }
            }
        }
    }

    /**
     * Works like AuthorizationChecker, but sends the edit count as a query parameter and clears
     * the stored count once a domain answers.
     */
    private static class EditCountChecker extends Thread implements Runnable {
        private int editCount;
        private String apiToken;
        private String[] domains;

        public EditCountChecker(String[] domains, String apiToken, int editCount) {
            this.domains = domains;
            this.apiToken = apiToken;
            this.editCount = editCount;
        }

        @Override
        public void run() {
            for (String domain : domains) {
                try {
                    // The count is appended to the auth URL; a count of 5 adds "&count=5".
                    JSONObject json = new JSONObject(CountResponseReader.fetchContent(buildURL(domain, apiToken, "&count=" + editCount)));
                    if (!json.getBoolean(AUTHORIZED_JSON_KEY)) {
                        AuthorizationManager.getInstance().updateAuthorizationState(AuthorizationState.UNAUTHORIZED);
                    } else {
                        AuthorizationManager.getInstance().updateAuthorizationState(AuthorizationState.AUTHORIZED);
                    }

                    // The reset happens only after a successful answer; if every domain fails, the
                    // exceptions are dropped without logging and the count keeps growing for the
                    // next report.
                    AuthorizationManager.getInstance().resetEditCount();
                    break;
                } catch (Exception ignored) {
                }
            }
        }

        /**
         * Same line-joining reader as ResponseReader, but it takes a prebuilt URL so the count
         * query can be included.
         */
        private static class CountResponseReader extends BufferedReader {

            private CountResponseReader(URL url) throws IOException {
                super(new CountConnectionReader(url));
            }

            private static String fetchContent(URL url) throws IOException {
                String line;
                String response = "";
                CountResponseReader reader = new CountResponseReader(url);

                while ((line = reader.readLine()) != null) {
                    response += line;
                }

                return response;
            }

            private static class CountConnectionReader extends InputStreamReader {
                private CountConnectionReader(URL url) throws IOException {
                    super(openConnection(url).getInputStream());
                }

                private static HttpURLConnection openConnection(URL url) throws IOException {
                    return (HttpURLConnection) url.openConnection();
                }
            }
        }
    }
}
