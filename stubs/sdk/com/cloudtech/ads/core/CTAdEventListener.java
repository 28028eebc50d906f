// Stand-in for CloudTech's native ad events (no registry serves its SDK).
package com.cloudtech.ads.core;

public interface CTAdEventListener {
    void onAdviewGotAdSucceed(CTNative ad);

    void onAdviewGotAdFail(String error);

    void onAdviewClicked(CTNative ad);
}
