// Stand-in for Play Billing's PurchasesUpdatedListener (no registry serves it).
package com.android.billingclient.api;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, java.util.List<Purchase> purchases);
}
