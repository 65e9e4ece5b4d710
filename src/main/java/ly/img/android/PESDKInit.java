package ly.img.android;

/**
 * Loaded by PESDK.init() through reflection. This library has nothing of its own to set up here.
 */
class PESDKInit {
    static void init() {
    }
}
