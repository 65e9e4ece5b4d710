/*
 * Parses the JSON license text into its fields and also keeps a copy of the text with the
 * signature entry cut out. Any missing or mistyped field raises a LicenseException wrapping the
 * JSON error, and action names are mapped to enum values.
 */
package ly.img.android.authorization.license;

import android.support.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class License {
    private String owner;
    private String signature;
    private String platform;
    private String apiToken;
    private String unsignedContent;
    private String appIdentifier;

    private String[] domains;

    private Action[] actions;

    public License(@NonNull String licenseContent) throws LicenseException {
        try {
            // Computed from the raw text before parsing, so the unsigned content keeps the file's
            // original key order and spacing.
            unsignedContent = removeSignature(licenseContent);
            JSONObject jsonObject = new JSONObject(licenseContent);

            // parse domains
            JSONArray domains = jsonObject.getJSONArray("domains");
            this.domains = new String[domains.length()];
            for (int i = 0; i < this.domains.length; i++) {
                this.domains[i] = domains.getString(i);
            }

            owner = jsonObject.getString("owner");

            // Line breaks inside the signature value are removed, so a value wrapped over several
            // lines becomes one string.
            signature = stripNewlines(jsonObject.getString("signature"));
            appIdentifier = jsonObject.getString("app_identifier");

            platform = jsonObject.getString("platform");
            apiToken = jsonObject.getString("api_token");

            JSONArray actions = jsonObject.getJSONArray("available_actions");
            this.actions = new Action[actions.length()];
            for (int i = 0; i < actions.length(); i++) {
                // Unknown names map to null, so the array can hold null entries instead of failing
                // the parse.
                this.actions[i] = Action.fromName(actions.getString(i));
            }
        } catch (JSONException ex) {
            throw new LicenseException("The license file could not be parsed.", ex);
        }
    }

    private String stripNewlines(@NonNull String s) {
        return s.replace("\n", "").replace("\r", "");
    }

    /**
     * Deletes from the character just before the "signature" key up to, but not including, the
     * last character, so {"a":1,"signature":"x"} becomes {"a":1}; this relies on signature being
     * the last key, and text without that key yields an empty string.
     */
    private String removeSignature(@NonNull String licenseContent) {
        int signatureIndex = licenseContent.indexOf("\"signature\"");
        if (signatureIndex >= 0) {
            int beginIndex = signatureIndex - 1;
            int endIndex = licenseContent.length() - 1;

            StringBuilder content = new StringBuilder(licenseContent);
            content.delete(beginIndex, endIndex);

            return content.toString();
        }

        return "";
    }

    public String[] getDomains() {
        return domains;
    }

    public String getUnsignedContent() {
        return unsignedContent;
    }

    public String getSignature() {
        return signature;
    }

    public String getAppIdentifier() {
        return this.appIdentifier;
    }

    public String getPlatform() {
        return platform;
    }

    public String getApiToken() {
        return apiToken;
    }

    public enum Action {
        CROP, ORIENTATION, TRANSFORM, FILTER, ADJUST, TEXT, STICKER, BRUSH, FOCUS, FRAME, MAGIC;

        /**
         * Matches only the exact lowercase names; any other spelling, including different case,
         * returns null.
         */
        public static Action fromName(String name) {
            switch (name) {
                case "crop":
                    return CROP;
                case "orientation":
                    return ORIENTATION;
                case "transform":
                    return TRANSFORM;
                case "filter":
                    return FILTER;
                case "adjust":
                    return ADJUST;
                case "text":
                    return TEXT;
                case "sticker":
                    return STICKER;
                case "brush":
                    return BRUSH;
                case "focus":
                    return FOCUS;
                case "frame":
                    return FRAME;
                case "magic":
                    return MAGIC;
                default:
                    return null;
            }
        }
    }
}
