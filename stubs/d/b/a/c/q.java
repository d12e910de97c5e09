package d.b.a.c;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * Stand-in for the Play Billing Library's sku details listener: the answer of a product query.
 */
public interface q {
    void b(h billingResult, List<SkuDetails> skuDetails);
}
