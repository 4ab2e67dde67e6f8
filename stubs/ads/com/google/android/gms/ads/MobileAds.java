// Stand-in for the AdMob SDK, which no registry serves: no network, no UI.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
