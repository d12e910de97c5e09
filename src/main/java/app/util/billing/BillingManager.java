/*
 * Runs in-app subscription purchases through the billingClient built in init: looking up product
 * details, starting a purchase for one product, restoring earlier purchases, and checking each
 * purchase with the app server before storing VIP time. querySkuDetails, pay and restorePurchases
 * each start by calling n on the client with an f_2 callback; the first two go on only when that
 * callback's b() is 0. Purchase results arrive at purchasesUpdatedListener, which passes each one
 * to handlePurchase. handlePurchase starts a thread that calls verifyPurchase and, where l() is
 * false, acknowledges after a successful check. pay stores the listener and product id that all
 * later status reports use.
 */
package app.util.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import c.b.j0;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import d.b.a.c.b_2;
import d.b.a.c.c_2;
import d.b.a.c.d_2;
import d.b.a.c.f_2;
import d.b.a.c.g_2;
import d.b.a.c.h;
import d.b.a.c.n;
import d.b.a.c.o;
import d.b.a.c.p;
import d.b.a.c.q;
import app.util.ServerManager;
import app.util.UserDataManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager {
 
    /**
     * Set only by init and null until then. querySkuDetails checks for null, but pay and
     * restorePurchases use it directly, so init must be called first.
     */
    private d_2 billingClient;
    public static BillingManager instance;
    /**
     * Product id from the last pay call. The purchase callbacks and verifyPurchase report this
     * value rather than the id on the purchase, and it is null until pay runs.
     */
    private String productId = null;

    /**
     * Stored by init and passed by verifyPurchase when saving the VIP expiry time.
     */
    public static Context appContext;

    /**
     * Receives true and the returned list on success, or false and null otherwise.
     */
    public interface SkuDetailsCallback {
        void onSkuDetails(boolean success,List<SkuDetails> skuDetails);
    }

    public enum PayStatus {
        Pay_Statue_Unknow,
        Pay_Statue_Succeed,
        Pay_Statue_Failed_Normal,
        Pay_Statue_Failed_UserCancel
    }

    public interface PayStatusListener {
        void onStatusChanged(PayStatus status,String productsId);
    }

    /**
     * No-op default, so status reports that arrive before the first pay call have a target; pay
     * replaces it.
     */
    public PayStatusListener listener = new PayStatusListener() {
        @Override
        public void onStatusChanged(PayStatus status, String productsId) {

        }
    };

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static BillingManager getInstance() {
        if (instance == null) {
            instance = new BillingManager();
        }
        return instance;
    }

    /**
     * Attaches purchasesUpdatedListener while building the client, so purchase results for this
     * instance arrive there.
     */
    public void init(Context context) {
        billingClient = d_2.i(context)
                .c(purchasesUpdatedListener).b().a();
        BillingManager.appContext = context;
    }

    /**
     * 查询订阅商品详情
     */
    public void querySkuDetails(final List<String> skus,final Activity context, final SkuDetailsCallback callback) {
        // An empty sku list or a missing client returns without calling callback, so the caller
        // gets no reply.
        if (skus.size() == 0) { return;}
        if(billingClient == null) { return;}

        billingClient.n(new f_2() {
            @Override
            public void f(h billingResult) {
                if (billingResult.b() == 0) {

                    // Looks up the given ids with the product type "subs".
                    p.a_2 params =
                            p.c().b(skus).c("subs");
                   BillingManager.getClient(BillingManager.this).m(params.a(), new q() {
                        @Override
                        public void b(h billingResult, List<SkuDetails> skuDetailsList) {
                            if (billingResult.b() == 0) {
                                if (callback != null) {
                                    callback.onSkuDetails(true,skuDetailsList);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onSkuDetails(false,null);
                                }
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onSkuDetails(false,null);
                    }
                }
            }

            // Left empty, so nothing is retried or reported from here.
            @Override
            public void h() {

            }
        });
    }

    /**
     * Acts only when purchase.f() is 1. Work runs on a new thread because verifyPurchase waits for
     * ServerManager.validatePurchase. Listener callbacks from it therefore arrive on that thread,
     * not the main thread.
     */
    public void handlePurchase(final Purchase purchase) {
        // 1: 已购买状态
        if (purchase.f() == 1) {

            if (!purchase.l()) {
                // 进行服务器校验
                // 校验成功后，让应用进行修改
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The acknowledgement is sent only after the server check returns true, so
                        // a failed check leaves the purchase unacknowledged.
                        if(verifyPurchase(purchase)) {
                            // 非消耗品的确认
                            b_2 acknowledgePurchaseParams  =
                                    b_2
                                            .b()
                                            .b(purchase.h())
                                            .a();

                            billingClient.a(acknowledgePurchaseParams, new c_2() {
                                @Override
                                public void d(@j0 h billingResult) {
                                    // Only a result of 0 is logged; any other result is ignored.
                                    if (billingResult.b() == 0) {
                                        Log.i("Pay","Pay Succeed!!!,Finished Pay transition");
                                    }
                                }
                            });

                        }
                    }
                }).start();
            } else {
                // Purchases where l() is true are checked again, which re-saves the VIP expiry and
                // notifies the listener, but no acknowledgement is sent.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // 已确认的订单只做服务器校验
                        verifyPurchase(purchase);
                    }
                }).start();
            }
        }

    }

    /**
     * 付款并且验证成功
     * @param sku
     * @param activity
     * @param listener
     */
    public void pay(final String sku, final Activity activity, PayStatusListener listener) {
        // Stored before the asynchronous steps start, so purchasesUpdatedListener and
        // verifyPurchase report to this listener.
        this.listener = listener;
        this.productId = sku;

        billingClient.n(new f_2() {
            @Override
            public void f(h billingResult) {
                // Only a result of 0 continues; otherwise no status is reported.
                if (billingResult.b() == 0) {

                    List<String> skuList = new ArrayList<>();
                    skuList.add(sku);
                    p.a_2 params =
                            p.c().b(skuList).c("subs");
                    BillingManager.getClient(BillingManager.this).m(params.a(), new q() {
                        @Override
                        public void b(h billingResult, List<SkuDetails> skuDetailsList) {

                            // Starts the flow with the first detail returned; a null or empty list
                            // reports Failed_Normal.
                            if (skuDetailsList != null && skuDetailsList.size()  > 0) {
                                // 开始支付流程
                                g_2 flowParams = g_2
                                        .b()
                                        .d(skuDetailsList.get(0)).a();
                                int responseCode = BillingManager.getClient(BillingManager.this).g(activity, flowParams)
                                        .b();

                                // A nonzero code reports Failed_Normal at once; on 0 the outcome
                                // arrives later through purchasesUpdatedListener.
                                if (responseCode != 0) {// 支付环境出问题
                                    BillingManager.this.listener.onStatusChanged(BillingManager.PayStatus.Pay_Statue_Failed_Normal,sku);
                                }
                            } else {
                                BillingManager.this.listener.onStatusChanged(BillingManager.PayStatus.Pay_Statue_Failed_Normal,sku);
                            }
                        }
                    });
                }
            }
            @Override
            public void h() {

            }
        });
    }
    /**
     * 购买结果回调
     */
    private o purchasesUpdatedListener = new o() {
        @Override
        public void c(h billingResult, List<Purchase> purchases) {
            // A result of 0 with a list sends each purchase to handlePurchase. A result of 1
            // reports UserCancel, and any other code reports Failed_Normal, both with the
            // productId stored by pay.
            if (billingResult.b() == 0 && purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            } else if (billingResult.b() == 1) {
                // Handle an error caused by a user cancelling the purchase flow.
                BillingManager.this.listener.onStatusChanged(PayStatus.Pay_Statue_Failed_UserCancel,BillingManager.this.productId);
            } else {
                // Handle any other error codes.
                BillingManager.this.listener.onStatusChanged(PayStatus.Pay_Statue_Failed_Normal,BillingManager.this.productId);
            }
        }
    };

    /**
     * Static accessors that the anonymous callbacks use to reach the private fields.
     */
    public static d_2 getClient(BillingManager manager) {
        return manager.billingClient;
    }

    public static String getProductId(BillingManager manager) {
        return manager.productId;
    }

    /**
     * 还原已买过的
     */
    public void restorePurchases() {
        // Unlike pay, the f callback's result is not checked before listing "subs" purchases. Each
        // purchase found with a result of 0 goes through handlePurchase, so every restore checks
        // them with the server again.
        billingClient.n(new f_2() {
            @Override
            public void f(@j0 h billingResult) {
                BillingManager.getClient(BillingManager.this).l("subs",
                        new n() {
                            @Override
                            public void a(@j0 h billingResult,
                                                     @j0 List<Purchase> list) {
                                if (billingResult.b() == 0) {
                                    for (Purchase purchase : list) {
                                        handlePurchase(purchase);
                                    }
                                }
                            }
                        });
            }
            @Override
            public void h() {

            }
        });
    }

    /**
     * 服务器验证并且更新vip时间
     */
    public boolean verifyPurchase(final Purchase purchase) {
        // 在此方法中将票肉原文通过网络发送到服务器
        String token = purchase.h();
        Log.i("Pay","verify purchase");
        // Only the first id in purchase.k() is sent; an empty list returns false without calling
        // the listener.
        List<String> list = purchase.k();

        boolean verify = false;

        if (list.size() > 0) {

            String productsId = list.get(0);
            String packageName = "com.zalvolio.lanlarex";
            ServerManager manager = ServerManager.getInstance(null);
            // Sends the token, the package name and the product id, and uses the returned string
            // as the server verdict.
            String jsonString = manager.validatePurchase(token,packageName,productsId);

           // A null reply reports Failed_Normal and returns false.
           if(jsonString == null) {
               listener.onStatusChanged(PayStatus.Pay_Statue_Failed_Normal,productId);
               return false;
           }

            if(jsonString.length() == 0) {// 空字符串视为服务器验证失败
                // This path returns false without notifying the listener.
                Log.e("Pay","服务器验证失败!!!!!!!!!!!!!!!!");
                verify = false;
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(jsonString);

                    // A code of 0 is success: expiryTimeMillis is saved in seconds, so
                    // 1700000000000 becomes 1700000000, and then Succeed is reported. Any other
                    // code reports Failed_Normal.
                    if(jsonObject.getInt("code") == 0) {
                        JSONObject content = jsonObject.getJSONObject("content");
                        String expiryTime = content.getString("expiryTimeMillis");

                        if(expiryTime != null) {
                            UserDataManager.getInstance().setVipExpireTime(BillingManager.appContext,(int)(Long.parseLong(expiryTime)/1000));
                            listener.onStatusChanged(PayStatus.Pay_Statue_Succeed,productId);
                            verify = true;
                        }
                    } else {
                        listener.onStatusChanged(PayStatus.Pay_Statue_Failed_Normal,productId);
                        verify = false;
                    }
                } catch (JSONException e) {
                    // Malformed or incomplete JSON leaves verify false and notifies no listener.
                    e.printStackTrace();
                }
            }
        }
        return verify;
    }
}
