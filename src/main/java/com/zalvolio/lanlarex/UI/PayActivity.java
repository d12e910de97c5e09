/*
 * Purchase screen that works through billingClient itself. onCreate builds billingClient with
 * purchasesListener and starts it with n(). When the f_2 callback gets a result whose b() is 0, it
 * asks m() about two ids of type "subs" and passes the first returned entry to g() with this
 * activity. Purchases reported to purchasesListener go one by one through handlePurchase. The
 * static getBillingClient accessor lets the anonymous callbacks reach the field.
 */
package com.zalvolio.lanlarex.UI;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import c.b.j0;
import c.c.b.e_2;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.zalvolio.lanlarex.R;

import d.b.a.c.b_2;
import d.b.a.c.c_2;
import d.b.a.c.d_2;
import d.b.a.c.f_2;
import d.b.a.c.g_2;
import d.b.a.c.h;
import d.b.a.c.o;
import d.b.a.c.p;
import d.b.a.c.q;

import java.util.ArrayList;
import java.util.List;

public class PayActivity extends e_2 {

    private d_2 billingClient = null;


    public static d_2 getBillingClient(PayActivity payActivity) {
        return payActivity.billingClient;
    }

    public void handlePurchase(Purchase purchase) {
        // Only purchases whose f() is 1 are considered, and of those only ones whose l() is false;
        // all others are left alone.
        if (purchase.f() == 1) {

            // Acknowledge the purchase if it hasn't already been acknowledged.
            if (!purchase.l()) {
                // Params are built from the purchase's h() value and sent with
                // purchaseAckListener, which ignores the result.
                b_2 acknowledgePurchaseParams =
                        b_2.b().b(purchase.h()).a();
                billingClient.a(acknowledgePurchaseParams, purchaseAckListener);
            }
        }
    }

    public c_2 purchaseAckListener = new c_2() {
        @Override
        public void d(@j0 h billingResult) {
        }
    };

    // Will be called when the purchase completes.
    private o purchasesListener = new o() {
        @Override
        public void c(h billingResult, List<Purchase> purchases) {
            // When b() is 0 and the list is non-null, every purchase is handled; otherwise b() is
            // read again and nothing else happens.
            int response = billingResult.b();
            if (response == 0 && purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            } else {
                billingResult.b();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // purchasesListener is attached here, when the client is built, and is the only path by
        // which purchases reach handlePurchase.
        billingClient = d_2.i(this)
                .c(purchasesListener)
                        .b()
                        .a();

        setContentView(R.layout.activity_pay);
        ImageButton btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                PayActivity.this.finish();
            }
        });

        // Start setup. This is asynchronous and the specified listener will be called
        // once setup completes.
        billingClient.n(new f_2() {
            @Override
            public void f(h billingResult) {
                if (billingResult.b() == 0) {

                    // Only the month and year ids are queried; the week id that LPayAC uses is not
                    // in this list.
                    List<String> skuList = new ArrayList<> ();
                    skuList.add("com.zalvolio.lanlarex.month");
                    skuList.add("com.zalvolio.lanlarex.year");
                    p.a_2 params =
                            p.c();
                    params.b(skuList).c("subs");

                    PayActivity.getBillingClient(PayActivity.this).m(
                            params.a(),
                            new q() {
                                @Override
                                public void b(h billingResult,
                                        List<SkuDetails> skuDetailsList) {

                                    // Only the first entry is used, whichever of the two ids it
                                    // is; an empty list launches nothing.
                                    if (skuDetailsList.size() > 0) {
                                        SkuDetails skuDetails = skuDetailsList.get(0);
                                        g_2 flowParams = g_2.b()
                                                .d(skuDetails)
                                                .a();
                                        // The h returned by g() is read with b(), but the value is
                                        // not kept.
                                        h response = PayActivity.getBillingClient(PayActivity.this).g(PayActivity.this, flowParams);
                                        response.b();
                                    }
                                }
                            });
                }
            }
            // The second callback, h(), is empty, so nothing here reacts to it.
            @Override
            public void h() {
            }
        });

    }
}
