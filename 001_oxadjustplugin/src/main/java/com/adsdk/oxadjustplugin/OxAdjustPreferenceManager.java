package com.adsdk.oxadjustplugin;

import android.content.Context;
import android.content.SharedPreferences;

public class OxAdjustPreferenceManager {

    private static final String PREF_NAME_COMMON_KEY_VALUES = "OxSDK_Adjust_key_values";

    private final SharedPreferences commonKeyValuesSp;

    private static final String PREF_KEY_ATTRIBUTION_NETWORK = "attribution_network";
    private String attributionNetwork;
    private static final String PREF_KEY_ATTRIBUTION_CAMPAIGN = "attribution_campaign";
    private String attributionCampaign;
    private static final String PREF_KEY_ATTRIBUTION_ADID = "attribution_adid";
    private String attributionAdid;

    /**
     * volatile is needed for the double-checked locking in getInstance, so no thread sees a partly
     * built instance.
     */
    private static volatile OxAdjustPreferenceManager instance = null;

    private OxAdjustPreferenceManager(Context context) {

        // Only the first caller's context is used. Later getInstance calls ignore theirs.
        commonKeyValuesSp = context.getSharedPreferences(PREF_NAME_COMMON_KEY_VALUES, Context.MODE_PRIVATE);
        readPreferences();
    }

    public static OxAdjustPreferenceManager getInstance(Context context) {
        if (instance == null) {
            synchronized (OxAdjustPreferenceManager.class) {
                if (instance == null) {
                    instance = new OxAdjustPreferenceManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Missing keys read as empty strings, so getters never return null. Later reads use these
     * cached fields.
     */
    private void readPreferences() {
        attributionNetwork = commonKeyValuesSp.getString(PREF_KEY_ATTRIBUTION_NETWORK, "");
        attributionCampaign = commonKeyValuesSp.getString(PREF_KEY_ATTRIBUTION_CAMPAIGN, "");
        attributionAdid = commonKeyValuesSp.getString(PREF_KEY_ATTRIBUTION_ADID, "");
    }

    public void setNetwork(String network) {
        // The argument must be non-null, since equals is called on it. An unchanged value skips
        // the disk write.
        if(network.equals(this.attributionNetwork)) return;
        this.attributionNetwork = network;
        // apply() writes asynchronously. The cached field is set first, so getters see the new
        // value at once.
        commonKeyValuesSp.edit().putString(PREF_KEY_ATTRIBUTION_NETWORK, network).apply();
    }

    public String getNetwork() {
        return this.attributionNetwork;
    }

    public void setCampaign(String campaign) {
        if(campaign.equals(this.attributionCampaign)) return;
        this.attributionCampaign = campaign;
        commonKeyValuesSp.edit().putString(PREF_KEY_ATTRIBUTION_CAMPAIGN, campaign).apply();
    }

    public String getCampaign() {
        return this.attributionCampaign;
    }

    public void setAdid(String adid) {
        if(adid.equals(this.attributionAdid)) return;
        this.attributionAdid = adid;
        commonKeyValuesSp.edit().putString(PREF_KEY_ATTRIBUTION_ADID, adid).apply();
    }

    public String getAdid() {
        return this.attributionAdid;
    }
}
