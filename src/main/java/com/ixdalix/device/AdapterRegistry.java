package com.ixdalix.device;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Deterministic capability resolution with no runtime override. */
public final class AdapterRegistry {
  /**
   * Insertion order is kept, so routes() lists capabilities in the order they were first bound.
   */
  private final Map<String, DeviceAdapter> adapters = new LinkedHashMap<>();
  private final Map<String, String> routes = new LinkedHashMap<>();
  private boolean frozen;

  public AdapterRegistry register(DeviceAdapter adapter) {
    // Ids must start with a lowercase letter and be at most 80 lowercase letters, digits, dots or
    // hyphens. Registering an id twice is rejected.
    if (frozen || adapter == null || adapter.id() == null || !adapter.id().matches("[a-z][a-z0-9.-]{0,79}") || adapters.containsKey(adapter.id()))
      throw new IllegalArgumentException("Invalid or duplicate adapter");
    adapters.put(adapter.id(), adapter);
    return this;
  }

  public AdapterRegistry bind(String capability, String adapterId) {
    DeviceAdapter adapter = adapters.get(adapterId);
    if (frozen || adapter == null || !adapter.capabilities().contains(capability))
      throw new IllegalArgumentException("Unsupported device capability");
    // Rebinding a capability before freeze() replaces its adapter.
    routes.put(capability, adapterId);
    return this;
  }

  public AdapterRegistry freeze() { frozen = true; return this; }

  public Map<String, String> routes() { return Collections.unmodifiableMap(new LinkedHashMap<>(routes)); }

  private DeviceAdapter selected(String capability) {
    if (!frozen) throw new IllegalStateException("Registry not finalized");
    String adapterId = routes.get(capability);
    if (adapterId == null) throw new IllegalArgumentException("Unconfigured device capability");
    // Never null, because bind only accepts registered ids and adapters are never removed.
    return adapters.get(adapterId);
  }

  public String read(String capability) throws Exception { return selected(capability).read(capability); }

  public String apply(String capability, String payload) throws Exception {
    return selected(capability).apply(capability, payload);
  }
}
