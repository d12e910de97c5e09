/*
 * Subscription screen. onCreate asks BillingManager for details of three fixed SKU ids, builds one
 * ProductInfo per id in week, month, year order, and shows them through ProductAdapter. Tapping a
 * row passes its sku to launchPurchaseFlow, which shows the progress bar and handles each
 * PayStatus callback on the UI thread, finishing the screen after a success. The products list is
 * shared by the adapter, the click handler and the query callback, and stays null until a
 * successful query fills it. onDestroy puts an empty listener into BillingManager's shared
 * listener field.
 */
package com.zalvolio.lanlarex.UI;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import c.c.b.e_2;

import com.android.billingclient.api.SkuDetails;
import com.zalvolio.lanlarex.R;

import app.util.Analytics;
import app.util.AppUtils;
import app.util.UserDataManager;
import app.util.billing.BillingManager;
import app.util.billing.BillingManager.PayStatus;
import app.util.billing.BillingManager.PayStatusListener;
import app.util.billing.BillingManager.SkuDetailsCallback;
import app.util.billing.ProductInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;

public class LPayAC extends e_2 {

    public ListView listView = null;
    private Timer timer = null;
    /**
     * Created with the activity and attached in onCreate; it reads products on every call, so
     * replacing the list and calling notifyDataSetChanged is enough to refresh the rows.
     */
    public ProductAdapter adapter = new ProductAdapter();
    public ProgressBar progressBar = null;
    /**
     * These three ids are both the query list sent in onCreate and the keys used to match returned
     * details to rows; they are static and not final, so a change is seen by every instance.
     */
    private static String weekSkuId = "com.zalvolio.lanlarex.week";
    private static String monthSkuId = "com.zalvolio.lanlarex.month";
    private static String yearSkuId = "com.zalvolio.lanlarex.year";
    public ArrayList<ProductInfo> products = null;

    /**
     * Static entry point used by the row click handler; it only forwards to the private
     * launchPurchaseFlow.
     */
    public static void startSubscription(LPayAC lpayAC, String s) {
        lpayAC.launchPurchaseFlow(s);
    }

    public static String getWeekSkuId() {
        return weekSkuId;
    }

    public static String getMonthSkuId() {
        return monthSkuId;
    }

    public static String getYearSkuId() {
        return yearSkuId;
    }


    /**
     * The positive button only closes the dialog and leaves the screen open, while the negative
     * one records an end time and then closes the screen.
     */
    private void showFreeUseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.continue_use_free));
        builder.setIcon(R.mipmap.ic_launcher_round);
        builder.setCancelable(true);


        builder.setPositiveButton("Got It", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        builder.setNegativeButton("Continue Use Free", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // 30*60 is 1800, passed to setEndTime with this activity before the dismiss and
                // finish below.
                UserDataManager.getInstance().setEndTime(LPayAC.this, 30*60);
                dialogInterface.dismiss();
                LPayAC.this.finish();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Row adapter over the enclosing activity's products list; a product's title, category and
     * iconUrl fill the price, label and discount fields of the cell.
     */
    public class ProductAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            int i = 0;
            // A null list means no query has succeeded yet, so the count is 0 and there are no
            // rows to click.
            if (products == null) {
                return 0;
            }

            if (products != null) {
                i = products.size();
            }

            return i;
        }

        @Override
        public Object getItem(int position) {
            return products.get(position);

        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh cell is inflated on every call and convertView is not used, so nothing from
            // another row can carry over.
            View myView = LayoutInflater.from(LPayAC.this).inflate(R.layout.cell_list_sub, null);
            // Any exception while filling the cell is swallowed and the cell is still returned
            // with whatever fields were set before it.
            try {
                TextView priceNow = myView.findViewById(R.id.lbPriceNow);
                TextView title = myView.findViewById(R.id.lbDes);
                TextView discount = myView.findViewById(R.id.lbDisCount);

                ProductInfo product = products.get(position);
                priceNow.setText(product.title);
                title.setText(product.category);
                discount.setText(product.iconUrl);
            } catch (Exception e) {
            }
            return myView;
        }
    }

    private void launchPurchaseFlow(final String sku) {
        // Made visible before pay is called and hidden only in the status callback, so it stays up
        // for the whole purchase attempt.
        this.progressBar.setVisibility(View.VISIBLE);
        BillingManager.getInstance().pay(sku, this, new PayStatusListener() {
            @Override
            public void onStatusChanged(PayStatus payStatus, String msg) {
                // The handler touches views and shows dialogs, so it is posted to the main thread
                // whichever thread delivers the status.
                LPayAC.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LPayAC.this.progressBar.setVisibility(View.INVISIBLE);

                        // Status and message are joined with underscores after the prefix, e.g. a
                        // status printing as S with message m logs "VIP_PayCallback_S_m".
                        Analytics.logEvent("VIP_PayCallback_" + payStatus + "_" + msg);

                        // Both failure kinds show the same message and keep the screen open; any
                        // other status only hides the progress bar and logs.
                        if (payStatus == PayStatus.Pay_Statue_Failed_Normal) {
                            AppUtils.showDialog("Subscription failed", LPayAC.this);
                        }

                        if (payStatus == PayStatus.Pay_Statue_Failed_UserCancel) {
                            AppUtils.showDialog("Subscription failed", LPayAC.this);
                        }

                        if (payStatus == PayStatus.Pay_Statue_Succeed) {

                            AppUtils.showDialog("Subscription succeeded", LPayAC.this);
                            // The screen is finished straight after showDialog is called with this
                            // activity.
                            LPayAC.this.finish();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_l_pay_a_c);
        AppUtils.applyStatusBarStyle(this);

        this.listView = findViewById(R.id.listview);
        this.listView.setAdapter(this.adapter);

        this.progressBar = findViewById(R.id.progressBar1);

        TextView lbFreeUse = findViewById(R.id.lbFreeUse);
        View btnBack = findViewById(R.id.st_btnBackList);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                LPayAC.this.finish();
            }
        });
        TextView lbTips = findViewById(R.id.lbVipDes);
        // VIP users see their expiry date and lose the free-use label; everyone else sees a fixed
        // heading.
        if (UserDataManager.getInstance().hasVipTime(this)) {
            // expire time is stored in seconds
            long val = UserDataManager.getInstance().getVipExpireTime(this) * 1000L;
            // Seconds times 1000 gives the milliseconds Date expects, e.g. a stored 1500 becomes
            // 1,500,000 ms.
            Date date = new Date(val);
            // The pattern uses the default locale and gives a short month name, the day and a
            // four-digit year joined by slashes.
            String sTmp = new SimpleDateFormat("MMM/dd/yyyy").format(date);
            lbTips.setText("VIP " + sTmp);

            lbFreeUse.setVisibility(View.INVISIBLE);
        } else {
            lbTips.setText("VIP Card");
        }

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows exist only once products is filled, so position always indexes the list the
                // adapter is showing.
                ProductInfo product = products.get(position);

                LPayAC.startSubscription(LPayAC.this, product.sku);

                Analytics.logEvent("VIP_tap_product+" + product.sku);
            }
        });


        // This order only shapes the query; display order comes from the list built in the
        // callback.
        ArrayList<String> skus = new ArrayList<>();
        skus.add(weekSkuId);
        skus.add(monthSkuId);
        skus.add(yearSkuId);

        BillingManager.getInstance().querySkuDetails(skus, this, new SkuDetailsCallback() {
            @Override
            public void onSkuDetails(final boolean success, final List<SkuDetails> details) {
                // Logged before the switch to the UI thread, with the flag in the name, e.g.
                // "VIP_get_products_false".
                Analytics.logEvent("VIP_get_products_" + success);

               LPayAC.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Hidden on success and failure alike; on failure products keeps its
                        // earlier value and the list does not change.
                        LPayAC.this.progressBar.setVisibility(View.INVISIBLE);
                        if (success && details != null) {
                            // The list is rebuilt from scratch on each successful reply, so rows
                            // always appear week, month, year whatever order the details come in.
                            LPayAC.this.products = new ArrayList();

                            ProductInfo weekly = new ProductInfo();
                            weekly.sku = weekSkuId;
                            weekly.category = "Weekly VIP";

                            ProductInfo monthly = new ProductInfo();
                            monthly.sku = monthSkuId;
                            monthly.category = "Monthly VIP";

                            ProductInfo yearly = new ProductInfo();
                            yearly.sku = yearSkuId;
                            yearly.category = "Yearly VIP";

                            products.add(weekly);
                            products.add(monthly);
                            products.add(yearly);


                            // Each detail's n() string is compared with every row's sku; a detail
                            // with no matching sku changes nothing, and a later duplicate
                            // overwrites an earlier one.
                            for (SkuDetails detail : details) {
                                String sku = detail.n();
                                for (int i = 0; i < LPayAC.this.products.size(); i++) {
                                    ProductInfo product = LPayAC.this.products.get(i);
                                    if (product.sku.equals(sku)) {
                                        String price = detail.k();
                                        // A k() string of one character or fewer is skipped,
                                        // leaving that row with no title and no badge text.
                                        if (price.length() > 1) {
                                            product.title = price;

                                            // Badge text depends only on which of the three ids
                                            // matched.
                                            if (product.sku.equals(weekSkuId)) {

                                                product.iconUrl = "SAVE 30%";
                                            }
                                            if (product.sku.equals(monthSkuId)) {
                                                product.iconUrl = "SAVE 50%";
                                            }
                                            if (product.sku.equals(yearSkuId)) {
                                                product.iconUrl = "SAVE 60%";
                                            }
                                        }
                                    }
                                }
                            }
                            // The adapter rereads the list only after this call, once every detail
                            // has been applied.
                            LPayAC.this.adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // replace the listener so no callbacks reach this finished screen
        BillingManager.getInstance().listener = new PayStatusListener() {
            @Override
            public void onStatusChanged(PayStatus payStatus, String msg) {
            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // the back key is swallowed on this screen
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        // Any key other than back gets the default handling.
        return super.onKeyDown(keyCode, event);
    }
}
