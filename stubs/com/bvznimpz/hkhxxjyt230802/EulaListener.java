// Stand-in for the ad SDK's EULA listener interface: the callbacks MainActivity implements.
package com.bvznimpz.hkhxxjyt230802;

public interface EulaListener {
    void showingEula();

    void optinResult(boolean optedIn);
}
