package com.adsdk.oxadjustplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.OxAdjustTokens;
import com.adsdk.android.ads.plugin.AdjustService;
import com.adsdk.android.ads.plugin.PluginRegistry;
import com.adsdk.oxadjustplugin.stubs.AdjustServerStub;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The jobs, run as the host runs them: Adjust started against the server stand-in, the plug-in by its provider. */
@RunWith(RobolectricTestRunner.class)
public class OxAdjustPluginTest {
  private static final Map<String, String> TOKENS = Map.of("level_up", "lvl123", "purchase", "pur456");

  private final Application app = RuntimeEnvironment.getApplication();
  private AdjustServerStub server;
  private AdjustService adjust;

  @Before
  public void setUp() throws Exception {
    // Static fields survive between Robolectric tests, so the preference singleton and the
    // plug-in's private attributionRefreshRequested flag are reset by reflection, and each test
    // starts as a new process would.
    OxAdjustPreferenceManagerTest.newProcess();
    Field refresh = OxAdjustPlugin.class.getDeclaredField("attributionRefreshRequested");
    refresh.setAccessible(true);
    ((AtomicBoolean) refresh.get(null)).set(false);

    shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
    // The whitespace around both names lets the listener test prove that the plug-in trims them:
    // it expects "StubNetwork" and "StubCampaign".
    server = new AdjustServerStub(" StubNetwork ", "StubCampaign\n");
    server.pointAdjustAt(app);
    Adjust.initSdk(new AdjustConfig(app, "abc123def456", AdjustConfig.ENVIRONMENT_SANDBOX));
    Adjust.onResume();
    tokens(TOKENS);
    Robolectric.setupContentProvider(OxAdjustPluginInitProvider.class);
    adjust = PluginRegistry.getAdjustService();
  }

  @After
  public void tearDown() {
    adjust.setAttributionChangedListener(null);
    server.close();
  }

  /**
   * Replaces the host's callback; with null the callback returns no table, as for a host that has
   * none.
   */
  private void tokens(Map<String, String> table) {
    OxAdSdkManager.getInstance().init(app, () -> table == null ? null : new OxAdjustTokens(table));
  }

  /**
   * Reads alternating keys and values: an Integer goes in with putInt, a Double with putDouble,
   * and anything else is cast to String, so another type throws ClassCastException and an odd
   * count throws ArrayIndexOutOfBoundsException. For example, params("event_type", 1, "level",
   * "5") gives the int 1 and the string "5".
   */
  private static Bundle params(Object... keysAndValues) {
    Bundle bundle = new Bundle();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      String key = (String) keysAndValues[i];
      Object value = keysAndValues[i + 1];
      if (value instanceof Integer) bundle.putInt(key, (Integer) value);
      else if (value instanceof Double) bundle.putDouble(key, (Double) value);
      else bundle.putString(key, (String) value);
    }
    return bundle;
  }

  /**
   * A Max-style revenue Bundle with no mediation key; the tests expect that absence to give the
   * source applovin_max_sdk, while setting mediation to AdMob gives admob_sdk.
   */
  private static Bundle maxRevenue(int eventType) {
    return params("event_type", eventType, "revenue", 0.5, "currency", "USD", "adUnitIdentifier", "unit-1",
        "networkName", "AppLovin", "placement", "home", "adformat", "BANNER");
  }

  /** Adjust answers on the main thread, which Robolectric runs only when asked. */
  private static void idleMainUntil(BooleanSupplier done) throws InterruptedException {
    // done is checked before each pass, so a condition that is already true returns at once;
    // otherwise the loop runs the queued main-looper tasks, sleeps 10 ms, and fails with "timed
    // out" after ten seconds.
    for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(10)) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  @Test
  public void eventIsSentWithItsTokenAndParamsButValueAndCurrency() throws Exception {
    // value and currency are expected to be dropped and event_type kept as the string "1", so
    // callback_params holds exactly level and event_type, which the length of 2 checks.
    adjust.trackEvent("level_up", params("event_type", 1, "level", "5", "value", 2.0, "currency", "USD"));
    Map<String, String> event = server.await("/event").fields();
    assertEquals("lvl123", event.get("event_token"));
    JSONObject callbackParams = new JSONObject(event.get("callback_params"));
    assertEquals("5", callbackParams.getString("level"));
    assertEquals("1", callbackParams.getString("event_type"));
    assertEquals(2, callbackParams.length());
  }

  @Test
  public void eventIsNotSentWithoutTokenOrEventType() throws Exception {
    // Each of the first four calls lacks one thing (a table, an entry in it, a token for the name,
    // or event_type) and must send nothing; any of them that was sent would arrive before purchase
    // and fail the token check.
    tokens(null);
    adjust.trackEvent("level_up", params("event_type", 1, "try", "no table"));
    tokens(Map.of());
    adjust.trackEvent("level_up", params("event_type", 1, "try", "empty table"));
    tokens(TOKENS);
    adjust.trackEvent("unknown", params("event_type", 1, "try", "no token"));
    adjust.trackEvent("level_up", params("try", "no event_type"));
    adjust.trackEvent("purchase", params("event_type", 1, "try", "sent"));
    // Adjust sends in order, so the first event to arrive is the first one that was sent.
    Map<String, String> event = server.await("/event").fields();
    assertEquals("pur456", event.get("event_token"));
    assertEquals("sent", new JSONObject(event.get("callback_params")).getString("try"));
  }

  @Test
  public void maxAdRevenueIsSentThroughTrackEvent() throws Exception {
    // event_type 2 sends ad revenue, with adformat and adUnitIdentifier echoed into partner_params
    // as ad_format and ad_unit_id.
    adjust.trackEvent("ad_shown", maxRevenue(2));
    Map<String, String> revenue = server.await("/ad_revenue").fields();
    assertEquals("applovin_max_sdk", revenue.get("source"));
    assertEquals("0.5", revenue.get("revenue"));
    assertEquals("USD", revenue.get("currency"));
    assertEquals("unit-1", revenue.get("ad_revenue_unit"));
    assertEquals("AppLovin", revenue.get("ad_revenue_network"));
    assertEquals("home", revenue.get("ad_revenue_placement"));
    JSONObject partnerParams = new JSONObject(revenue.get("partner_params"));
    assertEquals("BANNER", partnerParams.getString("ad_format"));
    assertEquals("unit-1", partnerParams.getString("ad_unit_id"));
  }

  @Test
  public void otherMediationIsAdMobAndEventTypeThreeSendsBoth() throws Exception {
    Bundle adMob = maxRevenue(2);
    adMob.putString("mediation", "AdMob");
    adjust.trackEvent("ad_shown", adMob);
    Map<String, String> revenue = server.await("/ad_revenue").fields();
    assertEquals("admob_sdk", revenue.get("source"));
    assertEquals("unit-1", revenue.get("ad_revenue_unit"));
    assertFalse(revenue.containsKey("partner_params"));

    // event_type 3 sends both the event, with level_up's token, and the ad revenue, which falls
    // back to Max because maxRevenue sets no mediation.
    adjust.trackEvent("level_up", maxRevenue(3));
    assertEquals("lvl123", server.await("/event").fields().get("event_token"));
    assertEquals("applovin_max_sdk", server.await("/ad_revenue").fields().get("source"));
  }

  @Test
  public void trackAdRevenueSendsAdRevenue() throws Exception {
    // Here the mediation comes as an argument, and event_type 0 in the bundle does not stop the
    // revenue from being sent.
    adjust.trackAdRevenue("Max", maxRevenue(0));
    Map<String, String> revenue = server.await("/ad_revenue").fields();
    assertEquals("applovin_max_sdk", revenue.get("source"));
    assertEquals("0.5", revenue.get("revenue"));
  }

  @Test
  public void listenerGetsTheAttributionThatReadsThenReturn() throws Exception {
    // Before Adjust's attribution is handled, the reads give empty strings, not null.
    assertEquals("", adjust.getNetworkByAttribution());
    assertEquals("", adjust.getCampaignByAttribution());
    String[] heard = new String[2];
    adjust.setAttributionChangedListener((network, campaign) -> {
      heard[0] = network;
      heard[1] = campaign;
    });
    // Adjust delivers the attribution only when the main looper is pumped; the listener then sees
    // trimmed values, and the getters return the same ones.
    idleMainUntil(() -> heard[0] != null);
    assertEquals("StubNetwork", heard[0]);
    assertEquals("StubCampaign", heard[1]);
    assertEquals("StubNetwork", adjust.getNetworkByAttribution());
    assertEquals("StubCampaign", adjust.getCampaignByAttribution());
  }

  @Test
  public void adidIsEmptyAtFirstThenAdjusts() throws Exception {
    String adid = AdjustServerStub.adidFor(server.await("/session").fields().get("android_uuid"));
    assertEquals("", adjust.getAdidByAttribution());
    idleMainUntil(() -> !adjust.getAdidByAttribution().isEmpty());
    assertEquals(adid, adjust.getAdidByAttribution());
  }
}
