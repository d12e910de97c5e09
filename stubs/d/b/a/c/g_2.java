package d.b.a.c;

import com.android.billingclient.api.SkuDetails;

/**
 * Stand-in for the Play Billing Library's purchase flow parameters: the product to buy.
 */
public class g_2 {
    final SkuDetails skuDetails;

    private g_2(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    /** A new builder. */
    public static a_2 b() {
        return new a_2();
    }

    /** Builder of g_2. */
    public static class a_2 {
        private SkuDetails skuDetails;

        /** Sets the product to buy. */
        public a_2 d(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        /** Builds the parameters. */
        public g_2 a() {
            return new g_2(skuDetails);
        }
    }
}
