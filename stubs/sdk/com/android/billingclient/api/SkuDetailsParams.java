// Stand-in for Play Billing's SkuDetailsParams (no registry serves it): which SKUs to describe.
// The stand-in sells nothing, so it keeps none of it.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Ignored here; Play Billing keeps the list for the query.
         */
        public Builder setSkusList(List<String> skus) {
            return this;
        }

        public Builder setType(String type) {
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams();
        }
    }
}
