// Stand-in for the ad SDK's interstitial ad (not served here, and ad services are not rebuilt).
// It loads no ad: isLoaded() is false, and show(), as in the SDK for an ad not loaded, shows
// nothing and calls no listener.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String sAdUnitId) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    public void setAdListener(AdListener adListener) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
