/*
 * A static helper with no instances: "  Net\n" gives "Net", while null, "" and " " all give null.
 */
package com.adsdk.oxadjustplugin;

/** The form in which attribution values (network, campaign) are stored and reported. */
public final class AttributionValue {
  private AttributionValue() {}

  /** Null or blank gives null, else the trimmed value. */
  public static String normalize(String value) {
    if (value == null) return null;
    String trimmed = value.trim();
    return trimmed.isEmpty() ? null : trimmed;
  }
}
