package com.obbenex.weather.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

/**
 * Connects to the store when built, then tells the listener that setup finished and hands it the
 * purchases already owned. Results of a purchase flow reach onPurchasesUpdated.
 */
public class BillingManager implements PurchasesUpdatedListener {

    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onConsumeFinished(String token, int result);

        void onPurchasesUpdated(List<Purchase> purchases);
    }

    private final Activity activity;
    private final BillingUpdatesListener listener;
    private final BillingClient billingClient;

    public BillingManager(Activity activity, BillingUpdatesListener listener) {
        this.activity = activity;
        this.listener = listener;
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode != BillingClient.BillingResponse.OK) return;
                listener.onBillingClientSetupFinished();
                Purchase.PurchasesResult owned = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                if (owned.getResponseCode() == BillingClient.BillingResponse.OK) {
                    listener.onPurchasesUpdated(owned.getPurchasesList());
                }
            }
        });
    }

    public void initiatePurchaseFlow(String skuId, String skuType) {
        BillingFlowParams params = BillingFlowParams.newBuilder().setSku(skuId).setType(skuType).build();
        billingClient.launchBillingFlow(activity, params);
    }

    public void querySkuDetailsAsync(String itemType, List<String> skuList, SkuDetailsResponseListener responseListener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build();
        billingClient.querySkuDetailsAsync(params, responseListener);
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        if (responseCode == BillingClient.BillingResponse.OK) {
            listener.onPurchasesUpdated(purchases);
        }
    }
}
