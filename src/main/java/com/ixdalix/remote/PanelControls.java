/*
 * Keeps one process-wide set of panel controls for the chosen hardware profile, with a registry
 * that routes capability names such as brightness, awake, rotation, clock and scale to device
 * adapters and is frozen once built. get builds that instance from the stored profile. select
 * replaces it with another profile, reusing the Android adapter when the OEM standby mode is
 * unchanged and closing the old one otherwise. status builds a JSON snapshot from the Android
 * adapter and registry reads, and screen checks every requested key against that snapshot before
 * applying any of them. The static methods lock the class, and select also locks the current
 * instance while it swaps.
 */
package com.ixdalix.remote;

import android.content.Context;

import com.ixdalix.device.AdapterRegistry;
import com.ixdalix.system.DeviceOrientation;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

final class PanelControls {
  /**
   * Shared instance, assigned only by get and select while the class lock is held.
   */
  private static PanelControls instance;

  private final HardwareProfiles profile;
  private final Context context;
  /**
   * Bindings are added only in the constructor, because freeze is called at its end.
   */
  private final AdapterRegistry registry = new AdapterRegistry();
  private final AndroidDeviceAdapter android;
  private final boolean externalDisplay;

  /**
   * Uses the application context so the singleton holds no shorter-lived context. Any construction
   * failure becomes an IllegalStateException, which select catches as the sign that the stored
   * profile cannot be built. After a failure instance stays null, so the next call tries again.
   */
  static synchronized PanelControls get(Context context) {
    if (instance == null) {
      try {
        instance = new PanelControls(context.getApplicationContext());
      } catch (Exception e) {
        throw new IllegalStateException(
            "Не удалось загрузить профиль устройства", e);
      }
    }
    return instance;
  }

  /**
   * Registration order is fixed: the Android adapter binds all of its capabilities, then adapters
   * chosen by profile.brightness bind brightness, then plugins register. When reusedAndroid is
   * null, a new Android adapter is created with standby targets derived from profile.oemStandby.
   */
  private PanelControls(Context context, HardwareProfiles profile,
                        AndroidDeviceAdapter reusedAndroid) throws Exception {
    this.profile = profile;
    this.context = context;
    // The display counts as external if either the given profile or the one HardwareProfiles.load
    // returns says external-player.
    externalDisplay = "external-player".equals(
        profile.source.optString("deviceClass", ""))
        || "external-player".equals(
        HardwareProfiles.load(context).source.optString("deviceClass", ""));
    android = reusedAndroid != null ? reusedAndroid : new AndroidDeviceAdapter(context,
        XbhStandbyPolicy.targets(profile.oemStandby),
        new XbhStandbyAccess(context));
    registry.register(android);
    for (String capability : android.capabilities()) {
      registry.bind(capability, android.id());
    }
    if (this.profile.brightness.equals("xbh")) {
      XbhDeviceAdapter adapter = new XbhDeviceAdapter(
          context, android, this.profile.oemStandby);
      registry.register(adapter);
      for (String capability : adapter.capabilities()) {
        registry.bind(capability, adapter.id());
      }
    }
    if (this.profile.brightness.equals("samsung-integer")) {
      SamsungDeviceAdapter adapter = new SamsungDeviceAdapter(context);
      registry.register(adapter).bind("brightness", adapter.id());
    }
    // This check is independent of the earlier ones, so an "xbh" or "samsung-integer" profile on
    // an external display binds brightness a second time.
    if (externalDisplay || this.profile.brightness.equals("none")) {
      ExternalDisplayAdapter adapter = new ExternalDisplayAdapter();
      registry.register(adapter).bind("brightness", adapter.id());
    }
    PluginDeviceAdapter.register(context, this.profile, registry);
    // Called last so that plugin registration can still add bindings.
    registry.freeze();
  }

  private PanelControls(Context context) throws Exception {
    this(context, DeviceCompatibility.controls(context), null);
  }

  /**
   * Runs the policy check, then swaps the instance. Any exception before the instance is assigned
   * leaves the old instance in place.
   */
  static synchronized void select(Context context, HardwareProfiles selected,
      String expected, boolean updateActive, boolean scalePending)
      throws Exception {
    PanelControls current = instance;
    if (current == null) {
      // With no instance, the stored selection acts as the current profile, and both
      // standby-related flags are passed as false.
      CompatibilityPolicy.change(expected,
          DeviceCompatibility.selected(context), updateActive,
          scalePending, false, false);
      try {
        current = get(context);
      } catch (IllegalStateException e) {
        // If saved sleep settings from the old scheme exist, the fallback build is refused so
        // those settings are not lost.
        if (DeviceCompatibility.sleepState(context)) {
          throw new IOException("Сохранены настройки сна прежней схемы."
              + " Для их восстановления требуется совместимая прошивка;"
              + " журнал не удалён.");
        }
        PanelControls candidate = new PanelControls(
            context.getApplicationContext(), selected, null);
        try {
          // The profile is saved before the instance is published. If saving fails, the new
          // adapter is closed and instance stays null.
          DeviceCompatibility.save(context, selected.id);
        } catch (Exception saveError) {
          candidate.android.controls.close();
          throw saveError;
        }
        instance = candidate;
        // The new adapter missed the earlier start call, so the start is replayed only if the
        // agent is running.
        if (AgentState.running) {
          candidate.serviceStarted();
        }
        return;
      }
    }
    // Holding the current instance's lock lets a running status, screen, clock or reboot call on
    // it finish before the swap.
    synchronized (current) {
      // A pending reboot request counts as updateActive. A change of standby mode and the saved
      // sleep state are passed so the policy can refuse the change.
      CompatibilityPolicy.change(expected, current.profile.id,
          updateActive
              || current.android.controls.rebootRequested(),
          scalePending,
          current.profile.oemStandby != selected.oemStandby,
          DeviceCompatibility.sleepState(context));
      // Selecting the active profile does nothing beyond the policy check.
      if (current.profile.id.equals(selected.id)) {
        return;
      }
      // The Android adapter is kept when the OEM standby mode stays the same.
      boolean standbyUnchanged = current.profile.oemStandby
          == selected.oemStandby;
      AndroidDeviceAdapter retained = standbyUnchanged
          ? current.android : null;
      PanelControls candidate = new PanelControls(
          context.getApplicationContext(), selected, retained);
      try {
        DeviceCompatibility.save(context, selected.id);
      } catch (Exception saveError) {
        // A retained adapter is still used by current, so it is closed only if it was created new.
        if (retained == null) candidate.android.controls.close();
        throw saveError;
      }
      instance = candidate;
      // When the adapter is shared it keeps its running state, so neither close nor a start replay
      // is needed.
      if (retained == null) {
        current.android.controls.close();
        if (AgentState.running) {
          candidate.serviceStarted();
        }
      }
    }
  }

  /**
   * Does nothing before get has first succeeded.
   */
  static synchronized void stopIfReady() {
    if (instance != null) {
      instance.serviceStopped();
    }
  }

  void systemAccessChanged() {
    android.controls.systemAccessChanged();
  }

  void serviceStarted() {
    android.controls.serviceStarted();
  }

  void serviceStopped() {
    android.controls.serviceStopped();
  }

  synchronized JSONObject status() throws Exception {
    // The Android status must contain a "screen" object, because later lines call getJSONObject on
    // it.
    JSONObject status = android.controls.status();
    try {
      status.put("brightness", new JSONObject(registry.read("brightness")));
    } catch (Exception e) {
      status.put("brightness", new JSONObject()
          .put("available", false)
          .put("detail", "Выбранный адаптер подсветки недоступен. "
              + "Проверьте доступ и совместимость прошивки."));
    }
    status.getJSONObject("screen")
        .put("backend", registry.routes().get("awake"))
        .put("detail", "Служба агента удерживает экран включённым, "
            + "пока она работает. Выключение кнопкой питания не блокируется.")
        .put("timersDetail", profile.oemStandby
            ? "При системном доступе дополнительно отключаются таймеры "
            + "Android и ожидание без сигнала/действий Hisense."
            : "При системном доступе дополнительно отключаются стандартные "
            + "таймеры сна и заставка Android.");
    if (externalDisplay) {
      status.getJSONObject("screen")
          .put("detail", "Служба агента не даёт Android-плееру заснуть. "
              + "Питание внешнего экрана управляется отдельно.")
          .put("timersDetail", "При системном доступе отключаются таймеры "
              + "сна и заставка Android-плеера. Автовыключение внешнего "
              + "экрана настраивается отдельно.");
    }
    status.put("rotation", new JSONObject(registry.read("rotation")));
    status.put("hardware", profile.status(context, registry.routes())
        .put("deviceClass", externalDisplay ? "external-player" : "android"));
    return status;
  }

  /**
   * Works in two passes. Every key is validated against one snapshot before anything is applied,
   * so an unknown or invalid key rejects the whole request. If an apply fails partway, earlier
   * keys stay applied.
   */
  synchronized JSONObject screen(JSONObject request) throws Exception {
    JSONObject status = status();
    for (Iterator<String> keys = request.keys(); keys.hasNext();) {
      String key = keys.next();
      Object value = request.get(key);
      if (key.equals("keepAwake")) {
        if (!(value instanceof Boolean)) {
          throw new IllegalArgumentException("Некорректный режим экрана");
        }
        if (request.getBoolean(key)
            && !status.getJSONObject("screen").getBoolean("available")) {
          throw new IOException("Android не предоставил удержание экрана");
        }
      } else if (key.equals("rotationAngle")) {
        if (!(value instanceof Integer)
            || !DeviceOrientation.valid((Integer) value)) {
          throw new IllegalArgumentException("Выберите угол 0°, 90°, "
              + "180° или 270°");
        }
        if (!status.getJSONObject("rotation").getBoolean("available")) {
          throw new IOException(
              status.getJSONObject("rotation").getString("detail"));
        }
      } else if (key.equals("volumePercent") || key.equals("brightnessPercent")) {
        // Accepts only whole numbers: 50.0 passes because intValue gives 50, 50.5 fails, and 3e10
        // fails because intValue clamps it to Integer.MAX_VALUE.
        if (!(value instanceof Number)
            || ((Number) value).doubleValue() != ((Number) value).intValue()) {
          throw new IllegalArgumentException("Укажите целый процент");
        }
        // The result is discarded. The second argument is 5 for brightness and 0 for volume.
        PanelControlPolicy.percent(((Number) value).intValue(),
            key.equals("brightnessPercent") ? 5 : 0);
        if (!status.getJSONObject(key.equals("brightnessPercent")
            ? "brightness" : "volume").optBoolean("available")) {
          throw new IOException("Регулятор недоступен на устройстве");
        }
      } else {
        throw new IllegalArgumentException("Неизвестный параметр устройства");
      }
    }
    // Applies keys in a fixed order whatever order the request uses.
    for (String key : List.of("volumePercent", "brightnessPercent",
                              "keepAwake", "rotationAngle")) {
      if (request.has(key)) {
        // Sends a one-key JSON under the original key to the mapped capability; for example,
        // {"rotationAngle":90} goes to "rotation".
        registry.apply(
            key.equals("rotationAngle") ? "rotation"
                : key.equals("keepAwake") ? "awake"
                : key.equals("brightnessPercent") ? "brightness" : "volume",
            new JSONObject().put(key, request.get(key)).toString());
      }
    }
    // Reads status again so the reply shows the applied values.
    return status();
  }

  synchronized JSONObject clock(JSONObject request) throws Exception {
    // Passes the request to the clock adapter unchanged, with no validation here.
    registry.apply("clock", request.toString());
    return status();
  }

  /**
   * Not synchronized; reads go straight to the frozen registry.
   */
  JSONObject timeZones() throws Exception {
    return new JSONObject(registry.read("timezones"));
  }

  synchronized void reboot(boolean confirmed) throws Exception {
    registry.apply("reboot", new JSONObject().put("confirmed", confirmed)
        .toString());
  }

  JSONObject scale() throws Exception {
    return new JSONObject(registry.read("scale"));
  }

  JSONObject scaleChange(int step, boolean reset) throws Exception {
    return scaleAction(new JSONObject().put("action", "change")
        .put("step", step).put("reset", reset));
  }

  JSONObject scaleConfirm(String token) throws Exception {
    return scaleAction(new JSONObject().put("action", "confirm")
        .put("token", token));
  }

  JSONObject scaleCancel(String token) throws Exception {
    return scaleAction(new JSONObject().put("action", "cancel")
        .put("token", token));
  }

  /**
   * Every scale action goes to the "scale" capability, and the adapter's reply string is parsed as
   * JSON.
   */
  private JSONObject scaleAction(JSONObject request) throws Exception {
    return new JSONObject(registry.apply("scale", request.toString()));
  }

}
