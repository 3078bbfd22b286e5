package com.ixdalix.remote;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The updates screen, which the player also opens through the provider: the offered releases,
 * the current operation, and the install and cancel actions. Network and shell work runs on one
 * background thread; errors are shown as their text.
 */
public final class UpdatesEntryActivity extends Activity {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Runnable refresh = this::refresh;
    private TextView releases, operation, error;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        MainActivity.administrativeUi = true;
        AgentState.updatesRequested = true;
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.BLACK);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(24 * getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        scroll.addView(content);
        TextView title = new TextView(this);
        title.setText("Обновления");
        title.setTextSize(22);
        content.addView(title);
        releases = text(content);
        operation = text(content);
        error = text(content);
        LinearLayout actions = new LinearLayout(this);
        content.addView(actions);
        button(actions, "Установить агент", () -> UpdateCoordinator.get(this).start("agent"));
        button(actions, "Установить плеер", () -> UpdateCoordinator.get(this).start("player"));
        button(actions, "Отменить установку", () -> UpdateCoordinator.get(this).cancelManual());
        setContentView(scroll);
        refresh();
    }

    private TextView text(LinearLayout content) {
        TextView view = new TextView(this);
        view.setTextSize(15);
        content.addView(view);
        return view;
    }

    private interface Action { void run() throws Exception; }

    private void button(LinearLayout actions, String label, Action action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(ignored -> {
            error.setText("");
            worker.execute(() -> {
                try { action.run(); }
                catch (Exception failure) { runOnUiThread(() -> error.setText(failure.getMessage())); }
            });
        });
        actions.addView(button);
    }

    /** Reads the status on the worker and shows it; repeats every second while the screen exists. */
    private void refresh() {
        worker.execute(() -> {
            try {
                JSONObject status = ReleaseRepository.get(this).status("com.ixdalix.remote");
                String text = product("Агент", status.getJSONObject("agent")) + "\n" + product("Плеер", status.getJSONObject("player"));
                JSONObject current = status.getJSONObject("operation");
                String phase = current.optString("phase");
                String progress = phase.isEmpty() ? "Обновление не выполняется."
                        : (current.optString("kind").equals("agent") ? "Агент " : "Плеер ") + current.optString("version")
                        + ": " + current.optString("message") + (phase.equals("downloading") ? " ("
                        + current.optLong("downloadedBytes") + " из " + current.optLong("totalBytes") + " байт)" : "");
                runOnUiThread(() -> { releases.setText(text); operation.setText(progress); });
            } catch (Exception failure) {
                runOnUiThread(() -> error.setText(failure.getMessage()));
            }
        });
        releases.removeCallbacks(refresh);
        releases.postDelayed(refresh, 1000);
    }

    private static String product(String name, JSONObject product) {
        String installed = product.has("installedVersion")
                ? product.optString("installedVersion") + " (" + product.optLong("installedBuild") + ")" : "не установлен";
        String offer = !product.has("version") ? "нет данных о выпуске"
                : product.optBoolean("missing") ? "файл выпуска отсутствует на сервере"
                : product.optBoolean("updateAvailable") ? "доступна " + product.optString("version") + " (" + product.optLong("build") + ")"
                : "обновлений нет";
        String failure = product.optString("error");
        return name + ": " + installed + ", " + offer + (failure.isEmpty() ? "" : " · " + failure);
    }

    @Override protected void onDestroy() {
        releases.removeCallbacks(refresh);
        worker.shutdownNow();
        super.onDestroy();
    }
}
