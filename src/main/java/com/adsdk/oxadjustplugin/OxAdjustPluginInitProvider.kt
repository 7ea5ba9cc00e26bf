/*
 * Supplies a plugin initializer whose registerPlugins hook hands a new OxAdjustPluginAdjustService
 * instance to PluginRegistry.
 */
package com.adsdk.oxadjustplugin

import com.adsdk.android.ads.plugin.PluginInitializerProvider
import com.adsdk.android.ads.plugin.PluginRegistry

class OxAdjustPluginInitProvider : PluginInitializerProvider() {
    override fun registerPlugins() {
        PluginRegistry.registerAdjustService(OxAdjustPluginAdjustService())
    }

}
