// Stand-in for the ad SDK host (com.adsdk.android.ads), which is not served. Not packaged in the plug-in's jar.
package com.adsdk.android.ads;

import java.util.Map;

/** The host app's Adjust token table: SDK event name to Adjust event token. */
public class OxAdjustTokens {
    private final Map<String, String> adjustTokenMap;

    public OxAdjustTokens(Map<String, String> adjustTokenMap) {
        this.adjustTokenMap = adjustTokenMap;
    }

    public Map<String, String> getAdjustTokenMap() {
        return adjustTokenMap;
    }
}
