// Stand-in for Unity Ads 3.x, which no registry serves: the finish states of an ad.
package com.unity3d.ads;

public class UnityAds {
    public enum FinishState {
        ERROR, SKIPPED, COMPLETED
    }
}
