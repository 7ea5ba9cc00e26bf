// Stand-in for the ad SDK host (com.adsdk.android.ads), which is not served. Not packaged in the plug-in's jar.
package com.adsdk.android.ads;

/** Implemented by the host app. */
public interface AdEventCallback {
    /** The app's Adjust token table, or null when it has none. */
    OxAdjustTokens getAdjustTokens();
}
