// Stand-in for Unity Ads 3.x, which no registry serves: no network, no UI. Once initialised,
// the "video" placement is ready and holds an ad of type SHOW_AD, or of the type a test sets.
package com.unity3d.services.monetization;

import android.app.Activity;

import com.unity3d.services.monetization.placementcontent.ads.ShowAdPlacementContent;
import com.unity3d.services.monetization.placementcontent.core.PlacementContent;

public class UnityMonetization {
    private static boolean initialized;
    private static String videoType = "SHOW_AD";

    /** For tests: the type of content that the "video" placement holds from now on, such as "NO_FILL". */
    public static void setVideoType(String type) {
        videoType = type;
    }

    public static void initialize(Activity activity, String gameId, Object listener, boolean testMode) {
        initialized = true;
    }

    public static boolean isReady(String placementId) {
        return initialized && "video".equals(placementId);
    }

    public static PlacementContent getPlacementContent(String placementId) {
        if (!isReady(placementId)) {
            return null;
        }
        return "SHOW_AD".equals(videoType) ? new ShowAdPlacementContent(placementId)
                : new PlacementContent(placementId, videoType);
    }
}
