// Stand-in for Play Billing's SkuDetailsResponseListener (no registry serves it).
package com.android.billingclient.api;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(int responseCode, java.util.List<SkuDetails> skuDetailsList);
}
