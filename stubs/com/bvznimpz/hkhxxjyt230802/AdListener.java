// Stand-in for the ad SDK's listener interface: the callbacks MainActivity implements.
package com.bvznimpz.hkhxxjyt230802;

public interface AdListener {
    void onAdCached(AdConfig.AdType adType);

    void onIntegrationError(String error);

    void onAdError(String error);

    void noAdListener();

    void onAdShowing();

    void onAdClosed();

    void onAdLoadingListener();

    void onAdLoadedListener();

    void onCloseListener();

    void onAdExpandedListner();

    void onAdClickedListener();
}
