package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play Billing Library's purchase: its state (1 purchased), whether it was
 * acknowledged, its token and the product ids bought.
 */
public class Purchase {
    private final int state;
    private final boolean acknowledged;
    private final String token;
    private final List<String> products;

    public Purchase(int state, boolean acknowledged, String token, List<String> products) {
        this.state = state;
        this.acknowledged = acknowledged;
        this.token = token;
        this.products = new ArrayList<>(products);
    }

    /** The purchase state. */
    public int f() {
        return state;
    }

    /** Whether the purchase was acknowledged. */
    public boolean l() {
        return acknowledged;
    }

    /** The purchase token. */
    public String h() {
        return token;
    }

    /** The product ids bought. */
    public List<String> k() {
        return products;
    }
}
