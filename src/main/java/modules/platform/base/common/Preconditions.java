package modules.platform.base.common;

/**
 * Argument checks shared by the app's modules.
 */
public final class Preconditions {
    private Preconditions() {
    }

    /**
     * Returns the reference unchanged; a null reference throws NullPointerException.
     */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
