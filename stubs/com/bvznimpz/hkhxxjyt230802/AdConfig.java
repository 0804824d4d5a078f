// Stand-in for the ad SDK's settings (the ad network is not rebuilt and can't be reached here):
// it keeps what MainActivity sets, so that Main can report to the AdListener.
package com.bvznimpz.hkhxxjyt230802;

public class AdConfig {

    public enum AdType { smartwall }

    public enum EulaLanguage { ENGLISH }

    static AdListener adListener;

    public static void setAppId(int appId) {
    }

    public static void setApiKey(String apiKey) {
    }

    public static void setEulaListener(EulaListener eulaListener) {
    }

    public static void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public static void setCachingEnabled(boolean cachingEnabled) {
    }

    public static void setPlacementId(int placementId) {
    }

    public static void setEulaLanguage(EulaLanguage language) {
    }
}
