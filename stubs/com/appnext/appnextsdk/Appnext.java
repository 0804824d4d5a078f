// Stand-in for the Appnext ad SDK (no ad network here): it keeps whether its bubble is shown and
// draws nothing.
package com.appnext.appnextsdk;

import android.content.Context;

public class Appnext {

    private boolean bubbleVisible;

    public Appnext(Context context) {
    }

    public void setAppID(String appId) {
    }

    public void showBubble() {
        bubbleVisible = true;
    }

    public boolean isBubbleVisible() {
        return bubbleVisible;
    }

    public void hideBubble() {
        bubbleVisible = false;
    }
}
