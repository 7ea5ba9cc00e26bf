// Stand-in for the ad SDK host (com.adsdk.android.ads), which is not served: only the members that the
// plug-in and a host app call. Not packaged in the plug-in's jar.
package com.adsdk.android.ads;

import android.content.Context;

public final class OxAdSdkManager {
    private static final OxAdSdkManager INSTANCE = new OxAdSdkManager();

    private Context context;
    private AdEventCallback adEventCallback;

    public static OxAdSdkManager getInstance() {
        return INSTANCE;
    }

    /** Called by the host app at start-up with its context and its Adjust token table. */
    public void init(Context context, AdEventCallback adEventCallback) {
        this.context = context.getApplicationContext();
        this.adEventCallback = adEventCallback;
    }

    public Context getContext() {
        return context;
    }

    public AdEventCallback getAdEventCallback() {
        return adEventCallback;
    }
}
