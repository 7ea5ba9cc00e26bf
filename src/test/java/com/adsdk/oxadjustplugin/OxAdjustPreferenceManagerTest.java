/*
 * Checks the network, campaign and adid that OxAdjustPreferenceManager stores. setUp and
 * newProcess clear its private static instance by reflection, so the next getInstance must build a
 * new object and read back what was stored before.
 */
package com.adsdk.oxadjustplugin;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OxAdjustPreferenceManagerTest {
  private final Context app = RuntimeEnvironment.getApplication();

  /** Drops the singleton, as a new process would: Robolectric keeps static state from test to test. */
  static void newProcess() throws ReflectiveOperationException {
    // Throws NoSuchFieldException if the field is renamed; the tests here and in
    // OxAdjustPluginTest depend on its name.
    Field instance = OxAdjustPreferenceManager.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
  }

  @Before
  public void setUp() throws ReflectiveOperationException {
    newProcess();
  }

  @Test
  public void storedValuesOutliveTheProcess() throws ReflectiveOperationException {
    OxAdjustPreferenceManager before = OxAdjustPreferenceManager.getInstance(app);
    before.setNetwork("Net");
    before.setCampaign("Camp");
    before.setAdid("adid-1");
    newProcess();
    OxAdjustPreferenceManager after = OxAdjustPreferenceManager.getInstance(app);
    assertEquals("Net", after.getNetwork());
    assertEquals("Camp", after.getCampaign());
    assertEquals("adid-1", after.getAdid());
  }

  /**
   * "  Net\n" is stored as "Net"; null, " " and "" each leave the earlier value in place instead
   * of clearing it.
   */
  @Test
  public void valuesAreStoredTrimmedAndNullOrBlankDoNotReplaceThem() {
    OxAdjustPreferenceManager prefs = OxAdjustPreferenceManager.getInstance(app);
    prefs.setNetwork("  Net\n");
    prefs.setCampaign(" Camp ");
    assertEquals("Net", prefs.getNetwork());
    assertEquals("Camp", prefs.getCampaign());
    prefs.setNetwork(null);
    prefs.setNetwork(" ");
    prefs.setCampaign(null);
    prefs.setCampaign("");
    assertEquals("Net", prefs.getNetwork());
    assertEquals("Camp", prefs.getCampaign());
  }
}
