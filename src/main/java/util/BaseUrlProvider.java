package util;

/**
 * Stands in for the decryption of the backend's address: it decodes nothing. The address comes
 * from the system property "vandopulsa.backend", by default a server on this machine.
 */
public class BaseUrlProvider {

    public static String decrypt(String key, String encrypted) {
        // The result depends only on the property, not on either argument.
        return System.getProperty("vandopulsa.backend", "http://127.0.0.1:8080");
    }
}
