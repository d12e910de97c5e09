package d.b.a.c;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Stand-in for the Play Billing Library's purchases listener: the answer of a purchases query.
 */
public interface n {
    void a(h billingResult, List<Purchase> purchases);
}
