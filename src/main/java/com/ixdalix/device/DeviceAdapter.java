package com.ixdalix.device;

import java.util.Set;

/**
 * Interface fields are implicitly public static final, so API_VERSION is constant.
 */
public interface DeviceAdapter {
  int API_VERSION = 1;

  String id();
  Set<String> capabilities();
  String read(String capability) throws Exception;
  String apply(String capability, String jsonPayload) throws Exception;
}
