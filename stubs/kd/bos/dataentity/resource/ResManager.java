/*
 * Stand-in for the kd.bos platform: resource texts, returned as given (one language only).
 */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
