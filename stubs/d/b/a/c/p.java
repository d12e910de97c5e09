package d.b.a.c;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play Billing Library's sku details parameters: the product ids to look up and
 * their type ("subs" for subscriptions).
 */
public class p {
    final List<String> skus;
    final String type;

    private p(List<String> skus, String type) {
        this.skus = skus;
        this.type = type;
    }

    /** A new builder. */
    public static a_2 c() {
        return new a_2();
    }

    /** Builder of p. */
    public static class a_2 {
        private List<String> skus = new ArrayList<>();
        private String type;

        /** Sets the product ids. */
        public a_2 b(List<String> skus) {
            this.skus = new ArrayList<>(skus);
            return this;
        }

        /** Sets the product type. */
        public a_2 c(String type) {
            this.type = type;
            return this;
        }

        /** Builds the parameters. */
        public p a() {
            return new p(skus, type);
        }
    }
}
