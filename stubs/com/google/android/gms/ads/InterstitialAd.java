/*
 * Stand-in for the ad service's interstitial ad: no ad network is ever reached here, so no ad is ever loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdListener(AdListener adListener) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Always false here, unlike the real ad once one has loaded.
     */
    public boolean isLoaded() {
        return false;
    }
}
