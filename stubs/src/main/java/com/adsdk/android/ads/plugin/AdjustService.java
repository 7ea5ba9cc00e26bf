// Stand-in for the ad SDK host (com.adsdk.android.ads), which is not served. Not packaged in the plug-in's jar.
package com.adsdk.android.ads.plugin;

import android.os.Bundle;

/** What the SDK calls on its Adjust plug-in. */
public interface AdjustService {
    void trackEvent(String eventName, Bundle params);

    void trackAdRevenue(String mediation, Bundle params);

    String getNetworkByAttribution();

    String getCampaignByAttribution();

    String getAdidByAttribution();

    void setAttributionChangedListener(AttributionChangedListener listener);

    interface AttributionChangedListener {
        void onAttributionChanged(String network, String campaign);
    }
}
