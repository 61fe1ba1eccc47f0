/* Stand-in for Play Billing's BillingClientStateListener (see BillingClient.java). */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);
}
