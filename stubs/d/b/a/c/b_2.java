package d.b.a.c;

/**
 * Stand-in for the Play Billing Library's acknowledge parameters: the token of the purchase to
 * acknowledge.
 */
public class b_2 {
    final String purchaseToken;

    private b_2(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    /** A new builder. */
    public static a_2 b() {
        return new a_2();
    }

    /** Builder of b_2. */
    public static class a_2 {
        private String purchaseToken;

        /** Sets the purchase token. */
        public a_2 b(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        /** Builds the parameters. */
        public b_2 a() {
            return new b_2(purchaseToken);
        }
    }
}
