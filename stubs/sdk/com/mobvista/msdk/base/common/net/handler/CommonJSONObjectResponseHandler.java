// Stand-in for Mobvista's JSON response handler base (no registry serves its SDK): hears a
// request start, its JSON answer or its failure code.
package com.mobvista.msdk.base.common.net.handler;

import org.apache.http.Header;

public abstract class CommonJSONObjectResponseHandler {

    public static final int ERROR_NO_NETWORK = -1;

    public void onStart() {
    }

    public abstract void onSuccess(Header[] headers, Object response);

    public abstract void onFailed(int code);

    public String getErrorMessage(int code) {
        return code == ERROR_NO_NETWORK ? "no network" : "request failed: " + code;
    }
}
