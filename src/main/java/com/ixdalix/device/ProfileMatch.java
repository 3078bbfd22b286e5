package com.ixdalix.device;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Device profile matched against manufacturer, model, SDK range, fingerprint and system package versions. */
public final record ProfileMatch(String manufacturer, String model, int sdk, String fingerprint,
  Map<String, Long> systemPackages) {
  public ProfileMatch {
    // Defensive copy, so later changes to the caller's map are not seen. A null map throws
    // NullPointerException.
    systemPackages = Collections.unmodifiableMap(new HashMap<>(systemPackages));
  }

  public boolean matches(String manufacturer, String model, int sdk, int apiLevel, String fingerprint,
      String servicePackage, Long serviceVersion) {
    // Null arguments act as wildcards. The stored sdk must lie in [sdk, apiLevel] inclusive, so 30
    // matches 28..33. serviceVersion is checked only when servicePackage is given.
    return (manufacturer == null || manufacturer.equalsIgnoreCase(this.manufacturer)) &&
      (model == null || model.equals(this.model)) &&
      this.sdk >= sdk && this.sdk <= apiLevel &&
      (fingerprint == null || fingerprint.equals(this.fingerprint)) &&
      (servicePackage == null || systemPackages.containsKey(servicePackage) &&
        (serviceVersion == null || serviceVersion.equals(systemPackages.get(servicePackage))));
  }
}
