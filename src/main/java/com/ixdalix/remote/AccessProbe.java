/*
 * Probes a device through a shell transport and builds a JSON report of remote-control
 * capabilities. It first checks the uid reported by "id" and then lists which shell tools exist
 * and whether /data/local/tmp is writable. It then decodes a test screenshot, and derives the
 * input, install and player-stop states from root or the granted flags plus the tools found. Any
 * failure in the identity step marks every capability unavailable. Both paths stamp the report
 * with a check time.
 */
package com.ixdalix.remote;

import android.graphics.BitmapFactory;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Проверяет через системную оболочку, какие возможности удалённого управления
 * доступны на устройстве: системный доступ, снимок экрана, ввод, установка и
 * остановка плеера.
 */
final class AccessProbe {
    /**
     * Callers chain further put calls onto the returned object to attach fields such as error,
     * width or height.
     */
    static JSONObject result(String state, String detail) throws Exception {
        return new JSONObject().put("state", state).put("detail", detail);
    }

    /**
     * Выполняет все проверки через системную оболочку и возвращает понятную
     * для сотрудника диагностику возможностей устройства.
     *
     * @param transport доступ к оболочке и снимку экрана
     * @param inputTool право ввода подтверждено без root
     * @param install право установки подтверждено без root
     * @param playerControl право остановки приложений подтверждено без root
     */
    static JSONObject run(Transport transport, boolean inputTool, boolean install, boolean playerControl) throws Exception {
        JSONObject report = new JSONObject();
        try {
            String identity = transport.text("id");
            // The group must start the text or follow whitespace, so only a standalone uid= field
            // matches, for example "uid=2000(shell) gid=2000".
            Matcher who = Pattern.compile("(?:^|\\s)uid=(\\d+)").matcher(identity);
            // Only uid 0 (root) or 2000 (the Android shell user) count as system access; any other
            // uid aborts to the outer catch.
            if (!who.find() || !Set.of("0", "2000").contains(who.group(1))) {
                throw new IllegalStateException("Локальный доступ не предоставил системную оболочку");
            }
            boolean isRoot = who.group(1).equals("0");
            report.put("system", result("available", isRoot ? "Подтверждён системный доступ root" : "Подтверждён локальный ADB / shell"));

            Set<String> commands = new HashSet<>();
            boolean appDirectoryWritable = false;
            try {
                // Each tool found on PATH is echoed by name, so the output is a
                // whitespace-separated list of the available tools plus an optional marker.
                String names = transport.text("for d24_tool in screencap input pm am app_process nohup setsid sha256sum; do command -v \"$d24_tool\" >/dev/null 2>&1 && echo \"$d24_tool\"; done; if [ -w /data/local/tmp ]; then echo D24_WRITABLE; fi");
                commands.addAll(Arrays.asList(names.split("\\s+")));
                // Removing the marker both records writability, because remove returns true only
                // if it was present, and keeps it out of the tool set.
                appDirectoryWritable = commands.remove("D24_WRITABLE");
            } catch (Exception e) {
                // A listing failure leaves the tool set empty, so every tool-dependent capability
                // below reports unavailable.
                report.put("commandsError", e.getMessage());
            }

            if (commands.contains("screencap")) {
                try {
                    byte[] image = transport.screenshot();
                    // Поиск начала JPEG или PNG в первых байтах вывода.
                    int start = -1;
                    // Only the first 4096 bytes are scanned. Stopping 8 bytes short keeps index
                    // offset+3 in range, and output under 9 bytes yields no match.
                    for (int offset = 0; offset < Math.min(image.length - 8, 4096); offset++) {
                        // The first clause matches the JPEG start bytes FF D8 FF and the second
                        // the PNG signature 0x89 "PNG". This skips any text the shell prints
                        // before the image.
                        if ((image[offset] & 0xff) == 0xff && (image[offset + 1] & 0xff) == 0xd8 && (image[offset + 2] & 0xff) == 0xff
                                || (image[offset] & 0xff) == 0x89 && image[offset + 1] == 'P' && image[offset + 2] == 'N' && image[offset + 3] == 'G') {
                            start = offset;
                            break;
                        }
                    }
                    if (start < 0) throw new IllegalStateException("Захват не вернул изображение");
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // With inJustDecodeBounds only the header is parsed, filling outWidth and
                    // outHeight without allocating a bitmap.
                    BitmapFactory.decodeByteArray(image, start, image.length - start, options);
                    // A width or height below 1 means the header could not be read from the found
                    // offset.
                    if (options.outWidth < 1 || options.outHeight < 1) throw new IllegalStateException("Размеры снимка не определены");
                    report.put("capture", result("available", "Снимок экрана получен. Видеопоток проверяется при подключении оператора.")
                            .put("width", options.outWidth).put("height", options.outHeight));
                } catch (Exception e) {
                    report.put("capture", result("unavailable", "Не удалось получить снимок экрана").put("error", e.getMessage()));
                }
            } else {
                report.put("capture", result("unavailable", "Команда захвата отсутствует или недоступна"));
            }
            boolean canControl = isRoot || inputTool;
            // Input needs root or the confirmed input right, and both the input and app_process
            // tools must have been listed.
            report.put("input", result(canControl && commands.containsAll(Set.of("input", "app_process")) ? "permission" : "unavailable",
                    canControl && commands.containsAll(Set.of("input", "app_process"))
                            ? "Системное право ввода подтверждено. Действия проверяются в удалённом сеансе."
                            : "Нет системного права ввода или необходимых компонентов"));
            boolean canUpdate = isRoot || install;
            // Silent install additionally requires the writable /data/local/tmp directory and all
            // five installer tools.
            report.put("install", result(canUpdate && appDirectoryWritable && commands.containsAll(Set.of("pm", "am", "nohup", "setsid", "sha256sum"))
                            ? "permission" : "unavailable",
                    canUpdate && appDirectoryWritable && commands.containsAll(Set.of("pm", "am", "nohup", "setsid", "sha256sum"))
                            ? "Права и компоненты установщика доступны. Итог проверяется при установке."
                            : "Для тихой установки не хватает прав или компонентов прошивки"));
            // Stopping the player needs only am beyond root or the granted right.
            boolean canStop = (isRoot || playerControl) && commands.contains("am");
            report.put("playerControl", result(canStop ? "permission" : "unavailable",
                    canStop ? "Системное право остановки приложений подтверждено" : "Принудительное закрытие плеера недоступно"));
        } catch (Exception e) {
            // String.valueOf turns a null message into "null", so the contains check below cannot
            // throw.
            String detail = String.valueOf(e.getMessage());
            report.put("system", result("unavailable", detail.contains("авторизац")
                    ? "Требуется первичная авторизация системного доступа на устройстве"
                    : "Системный доступ недоступен. Требуется подготовка этой модели устройства.").put("error", detail));
            // These entries overwrite anything already written for these keys, so the report never
            // mixes confirmed and failed states.
            for (String name : List.of("capture", "input", "install", "playerControl")) {
                report.put(name, result("unavailable", "Недоступно без подготовленного системного доступа"));
            }
        }
        // The timestamp is added on both the success and failure paths.
        return report.put("checkedAt", System.currentTimeMillis());
    }

    /** Доступ к системной оболочке устройства. */
    interface Transport {
        /** Вывод команды оболочки. */
        String text(String command) throws Exception;

        /** Снимок экрана в виде байтов изображения. */
        byte[] screenshot() throws Exception;
    }
}
