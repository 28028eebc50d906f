// Stand-in for Google Mobile Ads' AdRequest (no registry serves the ads SDK): a request for one
// ad; it carries nothing the stand-in needs.
package com.google.android.gms.ads;

public class AdRequest {

    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private AdRequest() {
    }

    public static class Builder {
        /** Test devices only matter to the real service. */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
