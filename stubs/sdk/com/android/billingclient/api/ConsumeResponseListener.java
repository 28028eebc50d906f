// Stand-in for Play Billing's ConsumeResponseListener (no registry serves it).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(int responseCode, String purchaseToken);
}
