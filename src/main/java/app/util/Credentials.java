/*
 * Holds the app key and app id as mutable static strings.
 */
package app.util;

public class Credentials {
    public static String APP_KEY = "<APP_KEY>";
    public static String APP_ID = "<APP_ID>";
}
