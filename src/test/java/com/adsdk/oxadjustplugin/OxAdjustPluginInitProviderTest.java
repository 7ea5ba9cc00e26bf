/*
 * Checks that creating the provider, as Android does at app start, puts an
 * OxAdjustPluginAdjustService into PluginRegistry.
 */
package com.adsdk.oxadjustplugin;

import static org.junit.Assert.assertTrue;

import com.adsdk.android.ads.plugin.PluginRegistry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OxAdjustPluginInitProviderTest {
  @Test
  public void startRegistersTheAdjustService() {
    // The registry is emptied first so that a service left by an earlier test cannot pass the
    // check.
    PluginRegistry.registerAdjustService(null);
    Robolectric.setupContentProvider(OxAdjustPluginInitProvider.class);
    assertTrue(PluginRegistry.getAdjustService() instanceof OxAdjustPluginAdjustService);
  }
}
