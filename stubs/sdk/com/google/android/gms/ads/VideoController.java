// Stand-in for Google Mobile Ads' VideoController (the ad service is not rebuilt): test ads have
// no video.
package com.google.android.gms.ads;

public class VideoController {

    public boolean hasVideoContent() {
        return false;
    }
}
