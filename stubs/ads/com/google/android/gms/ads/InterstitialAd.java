// Stand-in for the AdMob SDK, which no registry serves: no network, no UI. A requested ad is
// loaded at once, unless a test sets no fill; showing it uses it up and closes it at once (onAdClosed).
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private static boolean noFill;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    /** For tests: while set, requested ads don't load. */
    public static void setNoFill(boolean noFill) {
        InterstitialAd.noFill = noFill;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        loaded = !noFill;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (loaded) {
            loaded = false;
            if (adListener != null) {
                adListener.onAdClosed();
            }
        }
    }
}
