package d.b.a.c;

/**
 * Stand-in for the Play Billing Library's billing result: the response code of a billing call
 * (0 OK, 1 user cancelled).
 */
public class h {
    private final int responseCode;

    public h(int responseCode) {
        this.responseCode = responseCode;
    }

    /** The response code. */
    public int b() {
        return responseCode;
    }
}
