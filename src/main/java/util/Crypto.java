package util;

/**
 * Stand-in for the app's string protection. It decodes nothing and holds no plain text:
 * transform(key, data) ignores data and returns the Java system property named by key.
 *
 * The app reads its server address this way (AppPrefs: key "8b59cb9396cd9dd1"), so it is pointed
 * at a server by setting that property, e.g. -D8b59cb9396cd9dd1=http://127.0.0.1:PORT or
 * System.setProperty("8b59cb9396cd9dd1", "http://127.0.0.1:" + port) before the app starts.
 */
public class Crypto {

    public static String transform(String key, String data) {
        return System.getProperty(key);
    }
}
