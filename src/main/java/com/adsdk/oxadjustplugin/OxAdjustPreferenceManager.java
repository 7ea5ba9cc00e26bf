/*
 * Keeps three attribution strings (network, campaign and adid) in a private SharedPreferences
 * file, caching them in fields loaded once when the single process-wide instance is built. Setters
 * skip a value equal to the cached one, update the field, then queue a disk write, so getters
 * return only the cached values. Network and campaign pass through AttributionValue.normalize
 * first.
 */
package com.adsdk.oxadjustplugin;

import android.content.Context;
import android.content.SharedPreferences;

public class OxAdjustPreferenceManager {
  private final SharedPreferences commonKeyValuesSp;

  private static final String PREF_NAME_COMMON_KEY_VALUES = "OxSDK_Adjust_key_values";

  private static final String PREF_KEY_ATTRIBUTION_NETWORK = "attribution_network";
  private static final String PREF_KEY_ATTRIBUTION_CAMPAIGN = "attribution_campaign";
  private static final String PREF_KEY_ATTRIBUTION_ADID = "attribution_adid";

  private String attributionNetwork;
  private String attributionCampaign;
  private String attributionAdid;

  // ############# singleton #############

  private OxAdjustPreferenceManager(Context context) {
    commonKeyValuesSp =
        context.getSharedPreferences(PREF_NAME_COMMON_KEY_VALUES, Context.MODE_PRIVATE);
    readPreferences();
  }

  /**
   * volatile ensures a thread that sees a non-null instance also sees its fully constructed
   * fields, which the unlocked first check in getInstance depends on.
   */
  private static volatile OxAdjustPreferenceManager instance = null;

  /**
   * Only the first call's context is used to open the preferences; later calls return the existing
   * instance and ignore their argument.
   */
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

  // ############# 공통 preferences #############

  private void readPreferences() {
    // An unset key reads as "", so the getters never return null.
    // Later reads use these cached fields.
    attributionNetwork = commonKeyValuesSp.getString(PREF_KEY_ATTRIBUTION_NETWORK, "");
    attributionCampaign = commonKeyValuesSp.getString(PREF_KEY_ATTRIBUTION_CAMPAIGN, "");
    attributionAdid = commonKeyValuesSp.getString(PREF_KEY_ATTRIBUTION_ADID, "");
  }

  public void setNetwork(String network) {
    network = AttributionValue.normalize(network);
    // A null result from normalize leaves both the cache and the stored value untouched.
    if (network == null) return;
    // Returning early on an equal value avoids a redundant write; apply() persists asynchronously
    // while the field changes at once.
    if (network.equals(attributionNetwork)) return;
    attributionNetwork = network;
    commonKeyValuesSp.edit().putString(PREF_KEY_ATTRIBUTION_NETWORK, network).apply();
  }

  public String getNetwork() {
    return attributionNetwork;
  }

  public void setCampaign(String campaign) {
    campaign = AttributionValue.normalize(campaign);
    if (campaign == null) return;
    if (campaign.equals(attributionCampaign)) return;
    attributionCampaign = campaign;
    commonKeyValuesSp.edit().putString(PREF_KEY_ATTRIBUTION_CAMPAIGN, campaign).apply();
  }

  public String getCampaign() {
    return attributionCampaign;
  }

  public void setAdid(String adid) {
    // Unlike network and campaign, the adid is stored as given, without normalization.
    if (adid.equals(attributionAdid)) return;
    attributionAdid = adid;
    commonKeyValuesSp.edit().putString(PREF_KEY_ATTRIBUTION_ADID, adid).apply();
  }

  public String getAdid() {
    return attributionAdid;
  }
}
