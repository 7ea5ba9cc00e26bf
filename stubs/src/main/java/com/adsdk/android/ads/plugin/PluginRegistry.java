// Stand-in for the ad SDK host (com.adsdk.android.ads), which is not served. Not packaged in the plug-in's jar.
package com.adsdk.android.ads.plugin;

/** Where plug-ins put their services for the SDK to find. */
public final class PluginRegistry {
    private static volatile AdjustService adjustService;

    private PluginRegistry() {
    }

    public static void registerAdjustService(AdjustService service) {
        adjustService = service;
    }

    public static AdjustService getAdjustService() {
        return adjustService;
    }
}
