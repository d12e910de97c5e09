package d.b.a.c;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Stand-in for the Play Billing Library's purchases-updated listener: told how a purchase flow
 * ended, with the purchases made (null when none).
 */
public interface o {
    void c(h billingResult, List<Purchase> purchases);
}
