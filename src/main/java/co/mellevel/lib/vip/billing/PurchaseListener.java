package co.mellevel.lib.vip.billing;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Hears the owned purchases whenever billing reports them; null before the first report.
 */
public interface PurchaseListener {
    /**
     * purchases may be null before the first report, so check before iterating.
     */
    void onPurchasesUpdated(List<Purchase> purchases);
}
