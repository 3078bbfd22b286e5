/*
 * Validates and converts panel settings requested remotely. Percentages become brightness or
 * volume levels, and a local date and time in a named zone becomes epoch milliseconds. command
 * builds a settings shell command from an allow-list of keys that includes the AWAKE entries.
 * Invalid input throws IllegalArgumentException with a user-facing message.
 */
package com.ixdalix.remote;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class PanelControlPolicy {
  /**
   * Keys are namespace/name pairs for the settings tool; command splits them on the slash.
   */
  static final Map<String, String> AWAKE = Collections.unmodifiableMap(new LinkedHashMap<String, String>() {{
    put("system/screen_off_timeout", String.valueOf(Integer.MAX_VALUE));
    put("secure/screensaver_enabled", "0");
    put("secure/sleep_timeout", "-1");
    put("global/stay_on_while_plugged_in", "7");
  }});

  static int percent(int value, int minimum) {
    if (value < minimum || value > 100) throw new IllegalArgumentException("Значение должно быть от " + minimum + " до 100%");
    return value;
  }

  /**
   * Maps 5–100% onto 13–255, e.g. 50% gives Math.round(127.5) = 128.
   */
  static int brightness(int percent) { return Math.max(1, (int) Math.round(percent(percent, 5) * 255d / 100)); }

  static int volume(int percent, int minimum, int maximum) {
    percent(percent, 0); if (minimum < 0 || maximum <= minimum) throw new IllegalArgumentException("Громкость устройства не регулируется");
    // Scales linearly into the device range, e.g. 40% of 0–15 gives 0 + round(6.0) = 6.
    return minimum + (int) Math.round((maximum - minimum) * percent / 100d);
  }

  /**
   * The character pattern rejects spaces and other symbols before the id is looked up among the
   * JDK's known zone ids.
   */
  static boolean zone(String value) { return value != null && value.matches("[A-Za-z0-9_+\\-/]+") && (value.equals("UTC") || value.equals("GMT") || ZoneId.getAvailableZoneIds().contains(value)); }

  static long manualTime(String local, String zone) {
    if (!zone(zone)) throw new IllegalArgumentException("Выберите корректный часовой пояс");
    final LocalDateTime parsed;
    try { parsed = LocalDateTime.parse(local, DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm").withResolverStyle(ResolverStyle.STRICT)); }
    catch (Exception e) { throw new IllegalArgumentException("Укажите дату и время в формате ГГГГ-ММ-ДД ЧЧ:ММ"); }
    if (parsed.getYear() < 2000 || parsed.getYear() > 2099) throw new IllegalArgumentException("Год должен быть от 2000 до 2099");
    List<ZoneOffset> offsets = ZoneId.of(zone).getRules().getValidOffsets(parsed);
    // A time in a transition gap has no valid offset and one in an overlap has two, so only times
    // with exactly one offset are converted.
    if (offsets.size() != 1) throw new IllegalArgumentException("Это время пропущено или неоднозначно при переходе часового пояса. Выберите другое время.");
    return parsed.toInstant(offsets.get(0)).toEpochMilli();
  }

  static String command(String key, String value) {
    Set<String> allowed = new HashSet<>(AWAKE.keySet()); allowed.addAll(Arrays.asList("system/screen_brightness", "system/screen_brightness_float", "system/screen_brightness_mode", "global/auto_time", "global/auto_time_zone"));
    if (!allowed.contains(key) || value != null && (key.equals("system/screen_brightness_float") ? !BrightnessPolicy.unit(value) : !value.matches("-?[0-9]{1,10}"))) throw new IllegalArgumentException("Неизвестный параметр устройства");
    String[] parts = key.split("/");
    // A null value deletes the key, e.g. ("global/auto_time", null) gives "settings --user current
    // delete global auto_time".
    return "settings --user current " + (value == null ? "delete " : "put ") + parts[0] + " " + parts[1] + (value == null ? "" : " " + value);
  }
}
