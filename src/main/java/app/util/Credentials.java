package app.util;

/**
 * Holds key placeholders read elsewhere as static fields.
 */
public class Credentials {
    public static String FIRST_KEY = "<APP_KEY>";
    public static String SECOND_KEY = "<APP_ID>";
}
