// Stand-in for the AdMob SDK, which no registry serves: the one callback the app listens to.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
