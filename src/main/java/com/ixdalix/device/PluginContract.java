package com.ixdalix.device;

import java.nio.charset.StandardCharsets;

public final class PluginContract {
  public static final String ACTION = "com.ixdalix.remote.DEVICE_CONTROL_PLUGIN";
  public static final String PERMISSION = "com.ixdalix.remote.permission.DEVICE_PLUGIN";
  public static final int MAX_JSON_BYTES = 16 * 1024;
  private PluginContract() {}
  public static String bounded(String json) {
    // The limit counts UTF-8 bytes, not chars. For example, 6,000 three-byte characters are 18,000
    // bytes, which exceeds 16,384.
    if (json == null || json.getBytes(StandardCharsets.UTF_8).length > MAX_JSON_BYTES)
      throw new IllegalArgumentException("Invalid plugin payload size");
    return json;
  }
  /** True when the configured SHA-256 digest is well-formed lowercase hex and equals the package digest. */
  public static boolean trusted(String configuredSha256, String packageSha256) {
    // An uppercase or malformed configured digest never matches, even when packageSha256 is
    // identical.
    return configuredSha256 != null && configuredSha256.matches("[a-f0-9]{64}") && configuredSha256.equals(packageSha256);
  }
}
