package com.adsdk.oxadjustplugin

import android.os.Bundle
import com.adsdk.android.ads.plugin.AdjustService
import com.adsdk.android.ads.plugin.PluginInitializerProvider
import com.adsdk.android.ads.plugin.PluginRegistry

class OxAdjustPluginInitProvider : PluginInitializerProvider() {
    override fun registerPlugins() {
        // Exposes OxAdjustPlugin to the SDK through PluginRegistry, so the SDK needs no
        // compile-time link to Adjust.
        PluginRegistry.registerAdjustService(object : AdjustService {
            override fun trackEvent(eventName: String, params: Bundle?) {
                OxAdjustPlugin.trackEvent(eventName, params)
            }
            override fun trackAdRevenue(mediation: String, params: Bundle?) {
                OxAdjustPlugin.trackAdRevenue(mediation, params)
            }

            // Never returns null. "" means no value is cached yet or the read failed.
            override fun getNetworkByAttribution(): String? {
                return OxAdjustPlugin.networkByAttribution
            }

            override fun getCampaignByAttribution(): String? {
                return OxAdjustPlugin.campaignByAttribution
            }

            override fun getAdidByAttribution(): String? {
                return OxAdjustPlugin.adidByAttribution
            }

        })
    }

}
