package d.b.a.c;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play Billing Library's billing client. It answers as a store where nothing is
 * ever paid: setup succeeds, products come from the catalogue in catalog.txt beside this class, a
 * purchase flow ends with the user cancelling, and no purchase is ever owned. Callbacks come on the
 * calling thread, except the end of a purchase flow, which comes on the main thread after the
 * launch returns.
 */
public class d_2 {
    private static final String TAG = "Billing";

    private final Context context;
    private final o purchasesUpdatedListener;

    protected d_2(Context context, o purchasesUpdatedListener) {
        this.context = context;
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /** A new builder for a client of this context. */
    public static a_2 i(Context context) {
        return new a_2(context);
    }

    /** Builder of d_2. */
    public static class a_2 {
        private final Context context;
        private o listener;

        a_2(Context context) {
            this.context = context;
        }

        /** Sets the listener told how each purchase flow ended. */
        public a_2 c(o listener) {
            this.listener = listener;
            return this;
        }

        /** Enables pending purchases; the stand-in never makes one. */
        public a_2 b() {
            return this;
        }

        /** Builds the client. */
        public d_2 a() {
            return new d_2(context, listener);
        }
    }

    /** Starts the connection to the store: setup always succeeds. */
    public void n(f_2 listener) {
        listener.f(new h(0));
    }

    /** Looks the asked products of the asked type up in the catalogue, in the order asked. */
    public void m(p params, q listener) {
        List<SkuDetails> found = new ArrayList<>();
        List<String[]> catalog = readCatalog();
        for (String sku : params.skus) {
            for (String[] entry : catalog) {
                if (entry[0].equals(params.type) && entry[1].equals(sku)) {
                    found.add(new SkuDetails(entry[1], entry[2]));
                }
            }
        }
        listener.b(new h(0), found);
    }

    /** Launches the purchase flow (code 0); the user then leaves it without buying (code 1). */
    public h g(Activity activity, g_2 params) {
        Log.i(TAG, "purchase flow launched: " + params.skuDetails.n());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "purchase flow ended: nothing bought");
                if (purchasesUpdatedListener != null) {
                    purchasesUpdatedListener.c(new h(1), null);
                }
            }
        });
        return new h(0);
    }

    /** Queries the owned purchases of a type: there are none. */
    public void l(String type, n listener) {
        listener.a(new h(0), new ArrayList<Purchase>());
    }

    /** Acknowledges a purchase. */
    public void a(b_2 params, c_2 listener) {
        Log.i(TAG, "purchase acknowledged: " + params.purchaseToken);
        listener.d(new h(0));
    }

    /** Each line of catalog.txt that is not a comment: type, product id, price. */
    private static List<String[]> readCatalog() {
        List<String[]> entries = new ArrayList<>();
        InputStream in = d_2.class.getResourceAsStream("catalog.txt");
        if (in == null) {
            return entries;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] entry = line.split("\t");
                if (!line.startsWith("#") && entry.length == 3) {
                    entries.add(entry);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "catalogue unreadable", e);
        }
        return entries;
    }
}
