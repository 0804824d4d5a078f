// Stand-in for the ad SDK's entry point. No ad network is behind it, so each call has no ad to give
// and says so to the AdListener set in AdConfig through onAdError.
package com.bvznimpz.hkhxxjyt230802;

import android.app.Activity;

public class Main {

    public Main(Activity activity) {
    }

    public void start360BannerAd(Activity activity) {
        noAd("banner");
    }

    public void startInterstitialAd(AdConfig.AdType adType) {
        noAd(adType.name());
    }

    public void showCachedAd(AdConfig.AdType adType) {
        noAd(adType.name());
    }

    private void noAd(String what) {
        if (AdConfig.adListener != null) AdConfig.adListener.onAdError("no ad network: no " + what + " ad");
    }
}
