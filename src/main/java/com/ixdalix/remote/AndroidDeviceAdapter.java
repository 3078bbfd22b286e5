/*
 * Exposes the Android panel controls as a device adapter addressed by capability name. read
 * returns the current JSON status of one capability. apply parses a JSON request and routes it to
 * the panel controls or to the display scale or rotation helpers, then returns the resulting
 * status as text. Both methods throw IllegalArgumentException for any name outside the listed
 * capabilities.
 */
package com.ixdalix.remote;

import android.content.Context;

import com.ixdalix.device.DeviceAdapter;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class AndroidDeviceAdapter implements DeviceAdapter {
  final AndroidPanelControls controls;
  private final Context context;

  AndroidDeviceAdapter(Context context, Map<String,String> process,
      AlwaysOnController.Backend alwaysOnBackend) {
    this.context = context;
    this.controls = new AndroidPanelControls(context, process, alwaysOnBackend);
  }

  @Override public String id() { return "android"; }
  @Override public Set<String> capabilities() {
    return Set.of("volume", "brightness", "awake", "clock", "reboot", "scale", "timezones", "rotation");
  }

  @Override public String read(String name) throws Exception {
    switch(name) {
      case "reboot":
      case "volume":
      case "brightness":
      case "awake":
      case "clock":
        // The "awake" capability is served by the "screen" section of the combined status object;
        // the other four names match their section keys directly.
        return controls.status().getJSONObject(name.equals("awake") ? "screen" : name).toString();
      case "timezones": return controls.timeZones().toString();
      case "scale": return DisplayScale.get(context).status().toString();
      case "rotation": return DeviceRotation.get(context).status().toString();
      default: throw new IllegalArgumentException("Unsupported Android capability");
    }
  }

  @Override public String apply(String name, String request) throws Exception {
    JSONObject body = new JSONObject(request);
    switch(name) {
      case "volume":
      case "brightness":
      case "awake":
        // Volume, brightness and awake changes all pass the whole body to controls.screen, and the
        // reply section is chosen the same way as in read.
        return controls.screen(body).getJSONObject(name.equals("awake") ? "screen" : name).toString();
      case "clock":
        return controls.clock(body).getJSONObject("clock").toString();
      case "scale":
        String action = body.getString("action");
        // The confirm and cancel actions each need a "token" field in the request body; any other
        // action is rejected.
        switch(action) {
          case "change":
            return DisplayScale.get(context).change(body.getInt("step"), body.getBoolean("reset")).toString();
          case "confirm":
            return DisplayScale.get(context).confirm(body.getString("token")).toString();
          case "cancel":
            return DisplayScale.get(context).cancel(body.getString("token")).toString();
          default: throw new IllegalArgumentException("Unknown scale action");
        }
      case "rotation":
        // The reply is the status read after set, so it shows what the device reports rather than
        // echoing the requested angle.
        DeviceRotation.get(context).set(body.getInt("rotationAngle"));
        return DeviceRotation.get(context).status().toString();
      case "reboot":
        controls.reboot(body.getBoolean("confirmed"));
        // Reboot has no status to report, so an empty JSON object is returned once controls.reboot
        // returns.
        return "{}";
      default: throw new IllegalArgumentException("Unsupported Android capability");
    }
  }
}
