// Stand-in for the ad SDK's interstitial ad (not served here, and ad services are not rebuilt).
// It loads no ad; show() closes at once through the listener's onAdClosed().
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private AdListener m_adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String sAdUnitId) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    public void setAdListener(AdListener adListener) {
        m_adListener = adListener;
    }

    public void show() {
        if( m_adListener != null ) {
            m_adListener.onAdClosed();
        }
    }
}
