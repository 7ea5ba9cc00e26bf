package com.adsdk.oxadjustplugin

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAdRevenue
import com.adjust.sdk.AdjustEvent
import com.adsdk.android.ads.OxAdSdkManager

/**
 * Forwards SDK events and ad revenue to Adjust, and caches Adjust attribution values in
 * OxAdjustPreferenceManager.
 */
object OxAdjustPlugin {
    private const val PARAM_KEY_VALUE = "value"
    private const val PARAM_KEY_REVENUE = "revenue"
    private const val PARAM_KEY_CURRENCY = "currency"
    private const val PARAM_KEY_NETWORK = "networkName"
    private const val PARAM_KEY_UNIT = "adUnitIdentifier"
    private const val PARAM_KEY_PLACEMENT = "placement"
    private const val PARAM_KEY_AD_FORMAT = "ad_format"
    private const val PARAM_KEY_ADFORMAT = "adformat"
    private const val PARAM_KEY_AD_UNIT_ID = "ad_unit_id"
    private const val PARAM_KEY_AD_UNIT_IDENTIFIER = "adUnitIdentifier"

    private const val AD_MEDIATION = "mediation"
    private const val ADJUST_EVENT_TYPE = "event_type"


    var callback: Callback? = null

    /**
     * event_type picks the work: 1 sends the event, 2 sends ad revenue, 3 sends both. A missing
     * key, null params or any other value sends nothing. Mediation defaults to "Max".
     */
    fun trackEvent(event: String, params: Bundle?) {
        var type = 0
        var mediation = "Max"
        if (params != null) {
            type = params.getInt(ADJUST_EVENT_TYPE)
            mediation = params.getString(AD_MEDIATION, "Max")
        }
        when (type) {
            1 ->                 //只跟踪事件
                _trackEvent(event, params)

            2 ->                 //只跟踪广告收益
                _trackAdRevenue(mediation, params)

            3 -> {
                _trackEvent(event, params)
                _trackAdRevenue(mediation, params)
            }
        }
    }

    private fun _trackEvent(event: String, params: Bundle?) {
        // Nothing is sent when no token table is configured or it is empty.
        val adjustTokens = OxAdSdkManager.getInstance().getAdEventCallback().adjustTokens ?: return
        val map = adjustTokens.getAdjustTokenMap()
        if (map.isEmpty()) return
        // The SDK event name is the key into the token table. An event with no token is logged and
        // dropped.
        val eventToken = map[event]
        if (TextUtils.isEmpty(eventToken)) {
            Log.w(
                "OxAdSdk", "The token of event " + event +
                        " isn't provided.So it will not be tracked to Adjust"
            )
            return
        }
        val adjustEvent = AdjustEvent(eventToken)
        if (params != null) {
            for (s in params.keySet()) {
                // value and currency are not sent as callback parameters. Every other key is,
                // including event_type and mediation.
                if (PARAM_KEY_VALUE != s && PARAM_KEY_CURRENCY != s) {
                    // Each value is turned into a string, and only an empty result is skipped.
                    val key = "" + params.get(s)
                    if (!TextUtils.isEmpty(key)) {
                        adjustEvent.addCallbackParameter(s, key)
                    }
                }
            }
        }
        Adjust.trackEvent(adjustEvent)
    }

    private fun _trackAdRevenue(mediation: String, params: Bundle?) {
        // "Max" selects the AppLovin MAX source. Any other mediation string is reported as AdMob.
        val adjustAdRevenue = AdjustAdRevenue(
            if (mediation == "Max")
                "applovin_max_sdk"
            else
                "admob_sdk"
        )

        if (params != null) {
            // Revenue is set only when both revenue and currency are present.
            if (params.containsKey(PARAM_KEY_REVENUE) && params.containsKey(PARAM_KEY_CURRENCY)) {
                val revenue = params.getDouble(PARAM_KEY_REVENUE)
                val currency = params.getString(PARAM_KEY_CURRENCY)
                adjustAdRevenue.setRevenue(revenue, currency)
            }

            if (params.containsKey(PARAM_KEY_UNIT)) {
                adjustAdRevenue.setAdRevenueUnit(params.getString(PARAM_KEY_UNIT))
            }

            if (params.containsKey(PARAM_KEY_NETWORK)) {
                adjustAdRevenue.setAdRevenueNetwork(params.getString(PARAM_KEY_NETWORK))
            }

            if (params.containsKey(PARAM_KEY_PLACEMENT)) {
                adjustAdRevenue.setAdRevenuePlacement(params.getString(PARAM_KEY_PLACEMENT))
            }

            // Partner parameters are added only for "Max". The incoming "adformat" is renamed to
            // "ad_format", and the unit to "ad_unit_id".
            if (params.containsKey(PARAM_KEY_ADFORMAT) && mediation == "Max") {
                adjustAdRevenue.addPartnerParameter(
                    PARAM_KEY_AD_FORMAT,
                    params.getString(PARAM_KEY_ADFORMAT)
                )
            }

            if (params.containsKey(PARAM_KEY_UNIT) && mediation == "Max") {
                adjustAdRevenue.addPartnerParameter(
                    PARAM_KEY_AD_UNIT_ID,
                    params.getString(PARAM_KEY_UNIT)
                )
            }


            // Keys already mapped to fields above are left out. "adformat" is not, so under Max it
            // is also sent as a callback parameter.
            for (str in params.keySet()) {
                if (PARAM_KEY_REVENUE == str) continue
                if (PARAM_KEY_CURRENCY == str) continue
                if (PARAM_KEY_UNIT == str) continue
                if (PARAM_KEY_NETWORK == str) continue
                if (PARAM_KEY_PLACEMENT == str) continue
                val value = "" + params.get(str)
                if (TextUtils.isEmpty(value)) continue
                adjustAdRevenue.addCallbackParameter(str, value)
            }
        }
        Adjust.trackAdRevenue(adjustAdRevenue)
    }

    fun trackAdRevenue(mediation: String, params: Bundle?) {
    }

    /**
     * Returns the cached network. If none is cached, this asks Adjust in the background and
     * returns "" now; later reads return the value once the callback has stored it. Errors also
     * give "".
     */
    val networkByAttribution: String
        get() {
            try {
                val context = OxAdSdkManager.getInstance().getContext()
                val preferenceManager = OxAdjustPreferenceManager.getInstance(context)
                val network = preferenceManager.getNetwork()
                if (!TextUtils.isEmpty(network)) return network!!
                Adjust.getAttribution { attribution ->
                    val network = attribution.network
                    if (network == null || TextUtils.isEmpty(network)) return@getAttribution
                    OxAdjustPreferenceManager.getInstance(context).setNetwork(network)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return ""
        }


    /**
     * Same cache-then-fetch rule as networkByAttribution, for the campaign.
     */
    val campaignByAttribution: String
        get() {
            try {
                val context = OxAdSdkManager.getInstance().getContext()
                val preferenceManager = OxAdjustPreferenceManager.getInstance(context)
                val campaign = preferenceManager.getCampaign()
                if (!TextUtils.isEmpty(campaign)) return campaign!!
                Adjust.getAttribution { attribution ->
                    val campaign = attribution.campaign
                    if (campaign == null || TextUtils.isEmpty(campaign)) return@getAttribution
                    OxAdjustPreferenceManager.getInstance(context).setCampaign(campaign)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return ""
        }

    /**
     * Same cache-then-fetch rule for the Adjust adid. An empty or null adid is never stored.
     */
    val adidByAttribution: String
        get() {
            try {
                val context = OxAdSdkManager.getInstance().getContext()
                val preferenceManager = OxAdjustPreferenceManager.getInstance(context)
                val adid = preferenceManager.getAdid()
                if (!TextUtils.isEmpty(adid)) return adid!!
                Adjust.getAdid { adid ->
                    if (adid == null || TextUtils.isEmpty(adid)) return@getAdid
                    OxAdjustPreferenceManager.getInstance(context).setAdid(adid)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return ""
        }
}
