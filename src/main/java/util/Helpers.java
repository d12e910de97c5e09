/*
 * Final utility class whose private constructor prevents instances; it declares nothing else.
 */
package util;

public final class Helpers {
    private Helpers() {
    }
}
