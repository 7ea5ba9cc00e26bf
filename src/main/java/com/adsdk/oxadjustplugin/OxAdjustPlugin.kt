/*
 * Bridges an ad SDK to Adjust: trackEvent reads event_type from the Bundle and routes to
 * _trackEvent, _trackAdRevenue or both. _trackEvent looks up the event's token in OxAdSdkManager's
 * token map. _trackAdRevenue builds an AdjustAdRevenue whose source depends on the mediation name.
 * Attribution reads return whatever OxAdjustPreferenceManager has stored and never wait for
 * Adjust; fetches run in Adjust callbacks that write the store for later calls. The network and
 * campaign functions also start requestAttributionRefresh, which runs only while a listener is set
 * and uses an atomic flag so one refresh is pending at a time.
 */
package com.adsdk.oxadjustplugin

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAdRevenue
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustEvent
import com.adsdk.android.ads.OxAdSdkManager
import com.adsdk.android.ads.plugin.AdjustService
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Forwards SDK events and ad revenue to Adjust, and caches Adjust attribution values in
 * OxAdjustPreferenceManager.
 *
 * Singleton, so the listener and the refresh flag are shared by every caller and every
 * OxAdjustPluginAdjustService instance.
 */
object OxAdjustPlugin {
    var callback: Callback? = null

    /**
     * Volatile so a listener set on one thread is seen by requestAttributionRefresh and by the
     * Adjust callback on another; null turns refreshes off.
     */
    @Volatile
    private var attributionChangedListener: AdjustService.AttributionChangedListener? = null
    /**
     * True while a refresh is pending, and stays true after a refresh that got both a network and
     * a campaign, so later reads start no new request; each failure path sets it back to false.
     */
    private val attributionRefreshRequested = AtomicBoolean(false)

    private const val PARAM_KEY_VALUE = "value"
    private const val PARAM_KEY_REVENUE = "revenue"
    private const val PARAM_KEY_CURRENCY = "currency"
    private const val PARAM_KEY_NETWORK = "networkName"
    private const val PARAM_KEY_UNIT = "adUnitIdentifier"
    private const val PARAM_KEY_PLACEMENT = "placement"
    private const val PARAM_KEY_AD_FORMAT = "ad_format"// max广告format
    /**
     * The key read from the Bundle; its value is sent under PARAM_KEY_AD_FORMAT as a partner
     * parameter.
     */
    private const val PARAM_KEY_ADFORMAT = "adformat"
    private const val PARAM_KEY_AD_UNIT_ID = "ad_unit_id"// max广告Id
    /**
     * Same text as PARAM_KEY_UNIT, so in the Max branch one key feeds both the revenue unit and
     * the ad_unit_id partner parameter.
     */
    private const val PARAM_KEY_AD_UNIT_IDENTIFIER = "adUnitIdentifier"
    private const val AD_MEDIATION = "mediation"
    private const val ADJUST_EVENT_TYPE = "event_type"

    /**
     * event_type picks the work: 1 sends the event, 2 sends ad revenue, 3 sends both. A missing
     * key, null params or any other value sends nothing. Mediation defaults to "Max".
     */
    //app调用入口
    fun trackEvent(event: String, params: Bundle?) {
        // 1: 事件, 2: 广告收益, 3: 两者都上报; 其他值不上报
        var event_type = 0
        var mediation = "Max"
        if (params != null) {
            // getInt yields 0 when the key is absent or holds a non-Int value, so a String "1"
            // sends nothing.
            event_type = params.getInt(ADJUST_EVENT_TYPE)

            mediation = params.getString(AD_MEDIATION, "Max")
        }
        when (event_type) {
            1 -> _trackEvent(event, params)
            2 -> _trackAdRevenue(mediation, params)
            3 -> {
                // Both calls get the same Bundle, so event_type and mediation also go out as
                // callback parameters of the event.
                _trackEvent(event, params)
                _trackAdRevenue(mediation, params)
            }
        }
    }

    private fun _trackEvent(event: String, params: Bundle?) {
        // A missing token object or an empty map sends nothing and logs nothing; only a missing
        // entry for this event logs a warning.
        val oxAdjustTokens = OxAdSdkManager.getInstance().adEventCallback.adjustTokens
            ?: //Can't track the event if the adjust token hasn't been provided
            return
        val tokenMap = oxAdjustTokens.adjustTokenMap
        if (tokenMap.isEmpty()) {
            return
        }
        // Keyed by the event name exactly as passed to trackEvent.
        val token = tokenMap[event]
        if (TextUtils.isEmpty(token)) {
            Log.w(
                "OxAdSdk", "The token of event " + event + " isn't provided." +
                        "So it will not be tracked to Adjust"
            )
            return
        }
        val adjustEvent = AdjustEvent(token)
        if (params != null) {
            val keySet = params.keySet()
            for (s in keySet) {
                // value and currency are left out; every other key, event_type included, is sent
                // as text, e.g. event_type 3 becomes "3".
                if (PARAM_KEY_VALUE == s || PARAM_KEY_CURRENCY == s) {
                    continue
                }
                // Concatenation turns any Bundle value into text, so only an empty string value is
                // skipped.
                val value = "" + params[s]
                if (!TextUtils.isEmpty(value)) {
                    adjustEvent.addCallbackParameter(s, value)
                }
            }
        }
        Adjust.trackEvent(adjustEvent)
    }

    /**
     * adjust收集广告收益
     */
    private fun _trackAdRevenue(mediation: String, params: Bundle?) {
        var adjustAdRevenue: AdjustAdRevenue
        // Exact, case-sensitive match: "Max" picks the applovin_max_sdk source, anything else,
        // including "max" or "", picks admob_sdk. Null params still send a revenue record with
        // only the source set.
        if (mediation == "Max") {
            adjustAdRevenue = AdjustAdRevenue("applovin_max_sdk")
            if (params != null) {
                // Revenue is set only when both keys exist; getDouble gives 0.0 for a non-Double
                // value, so an Int revenue of 1 is sent as 0.0.
                if (params.containsKey(PARAM_KEY_REVENUE)
                    && params.containsKey(PARAM_KEY_CURRENCY)
                ) {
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
                // adformat goes out as partner parameter ad_format and, not being excluded in the
                // loop below, also as a callback parameter.
                if (params.containsKey(PARAM_KEY_ADFORMAT) && mediation == "Max") {
                    adjustAdRevenue.addPartnerParameter(
                        PARAM_KEY_AD_FORMAT,
                        params.getString(PARAM_KEY_ADFORMAT)
                    )
                }
                //max adjust参数传递ad_unit_id
                if (params.containsKey(PARAM_KEY_AD_UNIT_IDENTIFIER) && mediation == "Max") {
                    adjustAdRevenue.addPartnerParameter(
                        PARAM_KEY_AD_UNIT_ID,
                        params.getString(PARAM_KEY_AD_UNIT_IDENTIFIER)
                    )
                }
                val keySet = params.keySet()
                for (s in keySet) {
                    // Keys already mapped to revenue fields are skipped; mediation, event_type,
                    // adformat and any other key become callback parameters as text.
                    if (PARAM_KEY_REVENUE == s || PARAM_KEY_CURRENCY == s
                        || PARAM_KEY_UNIT == s || PARAM_KEY_NETWORK == s
                        || PARAM_KEY_PLACEMENT == s
                    ) {
                        continue
                    }
                    val value = "" + params[s]
                    if (!TextUtils.isEmpty(value)) {
                        adjustAdRevenue.addCallbackParameter(s, value)
                    }
                }
            }
        } else {
            // Reads the unit from the same adUnitIdentifier key as the Max branch but adds no
            // partner parameters.
            adjustAdRevenue = AdjustAdRevenue("admob_sdk")
            if (params != null) {
                if (params.containsKey(PARAM_KEY_REVENUE)
                    && params.containsKey(PARAM_KEY_CURRENCY)
                ) {
                    val revenue = params.getDouble(PARAM_KEY_REVENUE)
                    val currency = params.getString(PARAM_KEY_CURRENCY)
                    adjustAdRevenue.setRevenue(revenue, currency)
                }
                if (params.containsKey(PARAM_KEY_AD_UNIT_IDENTIFIER)) {
                    adjustAdRevenue.setAdRevenueUnit(params.getString(PARAM_KEY_AD_UNIT_IDENTIFIER))
                }
                if (params.containsKey(PARAM_KEY_NETWORK)) {
                    adjustAdRevenue.setAdRevenueNetwork(params.getString(PARAM_KEY_NETWORK))
                }
                if (params.containsKey(PARAM_KEY_PLACEMENT)) {
                    adjustAdRevenue.setAdRevenuePlacement(params.getString(PARAM_KEY_PLACEMENT))
                }

                val keySet = params.keySet()
                for (s in keySet) {
                    if (PARAM_KEY_REVENUE == s ||
                        PARAM_KEY_CURRENCY == s ||
                        PARAM_KEY_AD_UNIT_IDENTIFIER == s ||
                        PARAM_KEY_NETWORK == s ||
                        PARAM_KEY_PLACEMENT == s
                    ) {
                        continue
                    }
                    val value = "" + params[s]
                    if (!TextUtils.isEmpty(value)) {
                        adjustAdRevenue.addCallbackParameter(s, value)
                    }
                }
            }
        }
        Adjust.trackAdRevenue(adjustAdRevenue)
    }

    /**
     * Public entry that skips the event_type check in trackEvent, so revenue is sent whatever
     * event_type holds.
     */
    fun trackAdRevenue(mediation: String, params: Bundle?) {
        _trackAdRevenue(mediation, params)
    }

    /**
     * Returns the network stored before this call; the refresh it starts can only update the store
     * for later calls. A null context returns "" without starting a refresh, and any exception
     * also yields "".
     */
    fun getNetworkByAttribution(): String {
        try {
            val ctx = OxAdSdkManager.getInstance().context
            if (ctx == null) {
                return ""
            }
            val adjustPreferenceManager = OxAdjustPreferenceManager.getInstance(ctx)
            val network = adjustPreferenceManager.network
            // Called even when a value is stored, so a listener can learn of later attribution
            // changes; without a listener it returns at once.
            requestAttributionRefresh()
            if (!TextUtils.isEmpty(network)) {
                return network!!
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * Same flow as getNetworkByAttribution, reading the stored campaign.
     */
    fun getCampaignByAttribution(): String {
        try {
            val ctx = OxAdSdkManager.getInstance().context
            if (ctx == null) {
                return ""
            }
            val adjustPreferenceManager = OxAdjustPreferenceManager.getInstance(ctx)
            val campaign = adjustPreferenceManager.campaign
            requestAttributionRefresh()
            if (!TextUtils.isEmpty(campaign)) {
                return campaign!!
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * Setting a listener starts a refresh at once; passing null stops later refreshes, and a
     * callback already pending then skips the notification.
     */
    fun setAttributionChangedListener(listener: AdjustService.AttributionChangedListener?) {
        attributionChangedListener = listener
        requestAttributionRefresh()
    }

    private fun requestAttributionRefresh() {
        if (attributionChangedListener == null) {
            return
        }
        // Only the caller that flips false to true goes on; concurrent calls return until the flag
        // is reset.
        if (!attributionRefreshRequested.compareAndSet(false, true)) {
            return
        }
        try {
            val ctx = OxAdSdkManager.getInstance().context
            if (ctx == null) {
                // Reset so a later call can retry once a context exists.
                attributionRefreshRequested.set(false)
                return
            }
            //刷新 Adjust Attribution 信息，有变化时写入本地存储。
            Adjust.getAttribution { attribution: AdjustAttribution ->
                try {
                    val adjustPreferenceManager =
                        OxAdjustPreferenceManager.getInstance(ctx)
                    val normalizedNetwork =
                        AttributionValue.normalize(attribution.network)
                    val normalizedCampaign =
                        AttributionValue.normalize(attribution.campaign)
                    var changed = false
                    // A null normalized value never overwrites the store; a value equal to the
                    // stored one is not counted as a change.
                    if (normalizedNetwork != null && normalizedNetwork != adjustPreferenceManager.network) {
                        adjustPreferenceManager.network = normalizedNetwork
                        changed = true
                    }
                    if (normalizedCampaign != null && normalizedCampaign != adjustPreferenceManager.campaign) {
                        adjustPreferenceManager.campaign = normalizedCampaign
                        changed = true
                    }
                    if (changed) {
                        // 通知监听者最新归因信息（network/campaign）。
                        val listener = attributionChangedListener
                        if (listener != null) {
                            // Passes the stored values, so when only the campaign changed the
                            // listener still gets the earlier network too.
                            listener.onAttributionChanged(
                                AttributionValue.normalize(adjustPreferenceManager.network),
                                AttributionValue.normalize(adjustPreferenceManager.campaign)
                            )
                        }
                    }
                    // E.g. network present but campaign null: the network may still be stored and
                    // reported, yet the flag is cleared so the next read asks Adjust again.
                    if (normalizedNetwork == null || normalizedCampaign == null) {
                        // 只有在网络与 Campaign 都成功获取后才保持去重状态
                        attributionRefreshRequested.set(false)
                    }
                } catch (e: Exception) {
                    // Any failure clears the flag so the next read can retry.
                    attributionRefreshRequested.set(false)
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            attributionRefreshRequested.set(false)
            e.printStackTrace()
        }
    }

    /**
     * Returns the stored adid. If none is stored, it asks Adjust asynchronously and returns ""
     * this time. Later calls see the value once the callback has stored it.
     * An empty or null adid is never stored.
     */
    fun getAdidByAttribution(): String {
        try {
            val ctx = OxAdSdkManager.getInstance().context
            val adjustPreferenceManager = OxAdjustPreferenceManager.getInstance(ctx)
            val adid = adjustPreferenceManager.adid
            if (!TextUtils.isEmpty(adid)) {
                return adid!!
            }
            // 获取 Adjust SDK 分配的 adid，并在非空时写入本地存储供后续读取。
            Adjust.getAdid { adid: String? ->
                if (adid != null && !TextUtils.isEmpty(adid)) {
                    OxAdjustPreferenceManager.getInstance(ctx).adid = adid
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    // The property forms of the reads. They fetch when nothing is stored, with no listener needed.
    // The SDK calls the get...ByAttribution() functions.
    val networkByAttribution: String
        /**
         * Without this name the getter would compile to getNetworkByAttribution(), clashing with
         * the function of that name on the JVM.
         */
        @JvmName("networkByAttribution")
        get() {
            try {
                val context = OxAdSdkManager.getInstance().getContext()
                val preferenceManager = OxAdjustPreferenceManager.getInstance(context)
                val network = preferenceManager.getNetwork()
                if (!TextUtils.isEmpty(network)) return network!!
                // Stores the raw Adjust value without AttributionValue.normalize, never notifies
                // the listener and ignores the refresh flag; the caller gets "" this time.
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
     * Same pattern as networkByAttribution, for the campaign.
     */
    val campaignByAttribution: String
        @JvmName("campaignByAttribution")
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
     * Same fetch-and-store pattern, for the adid.
     */
    val adidByAttribution: String
        @JvmName("adidByAttribution")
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
