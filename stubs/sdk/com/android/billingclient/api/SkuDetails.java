// Stand-in for Play Billing's SkuDetails (no registry serves it); the stand-in sells nothing, so
// none is ever made.
package com.android.billingclient.api;

/**
 * Has none of Play Billing's getters, such as getSku or getPrice.
 */
public class SkuDetails {
}
