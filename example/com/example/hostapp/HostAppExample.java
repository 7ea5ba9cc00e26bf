// The example: a host app's part (the app, the ad SDK and Android) and the plug-in's jobs run through it, against
// the real Adjust SDK and the stand-in for Adjust's server. Run: mvn -B -ntp test -Dtest=HostAppExample
package com.example.hostapp;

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
import com.adsdk.oxadjustplugin.OxAdjustPluginInitProvider;
import com.adsdk.oxadjustplugin.stubs.AdjustServerStub;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HostAppExample {
  /**
   * Only these request fields are printed; Adjust's other fields, such as the device id, are left
   * out of the output.
   */
  private static final List<String> SHOWN = List.of("event_token", "source", "revenue", "currency",
      "ad_revenue_unit", "ad_revenue_network", "ad_revenue_placement", "partner_params", "callback_params");

  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Adjust sends over the network, so the app is given INTERNET as a real app would be given it
    // from its manifest.
    shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
    try (AdjustServerStub server = new AdjustServerStub("ExampleNetwork", "ExampleCampaign")) {
      server.pointAdjustAt(app);
      Adjust.initSdk(new AdjustConfig(app, "abc123def456", AdjustConfig.ENVIRONMENT_SANDBOX));
      Adjust.onResume();
      OxAdSdkManager.getInstance().init(app,
          () -> new OxAdjustTokens(Map.of("level_up", "lvl123", "purchase", "pur456")));
      // Robolectric creates the provider and runs its onCreate, as Android does at start;
      // PluginRegistry holds the service only after this.
      Robolectric.setupContentProvider(OxAdjustPluginInitProvider.class);
      AdjustService adjust = PluginRegistry.getAdjustService();

      // A one-element array lets the lambda set it; a non-null value means the listener fired, and
      // that ends the wait below.
      String[] heard = new String[1];
      System.out.println("setAttributionChangedListener");
      adjust.setAttributionChangedListener((network, campaign) ->
          System.out.println(heard[0] = "  listener: network=" + network + ", campaign=" + campaign));

      Bundle event = new Bundle();
      // Type 1 is a plain event, sent to /event with level_up's token lvl123.
      event.putInt("event_type", 1);
      event.putString("level", "5");
      System.out.println("trackEvent(level_up, " + event + ")");
      adjust.trackEvent("level_up", event);
      show(server.await("/event"));

      Bundle revenue = new Bundle();
      // Type 2 with mediation Max goes to /ad_revenue as AppLovin MAX revenue.
      revenue.putInt("event_type", 2);
      revenue.putString("mediation", "Max");
      revenue.putDouble("revenue", 0.0125);
      revenue.putString("currency", "USD");
      revenue.putString("adUnitIdentifier", "unit-1");
      revenue.putString("networkName", "AppLovin");
      revenue.putString("placement", "home");
      revenue.putString("adformat", "BANNER");
      System.out.println("trackEvent(ad_shown, " + revenue + ")");
      adjust.trackEvent("ad_shown", revenue);
      show(server.await("/ad_revenue"));

      // The first read may show empty strings, because Adjust's replies wait on the main looper;
      // the pump between reads lets the listener fire, so the second read shows the stub's values.
      for (int read = 1; read <= 2; read++) {
        System.out.println("read " + read + ": network=\"" + adjust.getNetworkByAttribution()
            + "\", campaign=\"" + adjust.getCampaignByAttribution()
            + "\", adid=\"" + adjust.getAdidByAttribution() + "\"");
        // Adjust answers on the main thread, which Robolectric runs only when asked.
        for (long end = System.currentTimeMillis() + 10_000; heard[0] == null && System.currentTimeMillis() < end; ) {
          Thread.sleep(10);
          shadowOf(Looper.getMainLooper()).idle();
        }
      }
    }
  }

  private static void show(AdjustServerStub.Request request) {
    // The copy is sorted by key, so trimming it to SHOWN leaves the stub's own map untouched.
    Map<String, String> fields = new TreeMap<>(request.fields());
    fields.keySet().retainAll(SHOWN);
    System.out.println("  server got " + request.path() + " " + fields);
  }
}
