/*
 * Implements AdjustService by forwarding every call unchanged to the OxAdjustPlugin singleton.
 * Instances hold no state, so all of them share that object's listener, refresh flag and stored
 * attribution, and the internal constructor limits creation to this module.
 */
package com.adsdk.oxadjustplugin

import android.os.Bundle
import com.adsdk.android.ads.plugin.AdjustService

class OxAdjustPluginAdjustService internal constructor() : AdjustService {
    /**
     * Routes by the Bundle's event_type, so a null Bundle sends nothing.
     */
    override fun trackEvent(eventName: String, params: Bundle?) {
        OxAdjustPlugin.trackEvent(eventName, params)
    }

    /**
     * Sends the ad revenue to Adjust, as trackEvent does when event_type is 2 or 3.
     */
    override fun trackAdRevenue(mediation: String, params: Bundle?) {
        OxAdjustPlugin.trackAdRevenue(mediation, params)
    }

    override fun getNetworkByAttribution(): String {
        return OxAdjustPlugin.getNetworkByAttribution()
    }

    override fun getCampaignByAttribution(): String {
        return OxAdjustPlugin.getCampaignByAttribution()
    }

    override fun getAdidByAttribution(): String {
        return OxAdjustPlugin.getAdidByAttribution()
    }

    override fun setAttributionChangedListener(listener: AdjustService.AttributionChangedListener?) {
        OxAdjustPlugin.setAttributionChangedListener(listener)
    }
}
