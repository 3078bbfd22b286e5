package com.ixdalix.remote;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * The agent's own content: the connection state, the settings form that the connection hint asks
 * for, and the ways back to the player and on to the updates.
 */
final class AgentScreen extends ScrollView {
    private final AgentSettings settings;
    private final TextView state;
    private final TextView status;
    private final EditText server, key, password, delay, dns;
    private final CheckBox autoLaunch, autoRecover;
    private final Runnable refresh = this::refresh;

    AgentScreen(Context context, AgentSettings settings, Runnable openPlayer, Runnable openUpdates) {
        super(context);
        this.settings = settings;
        setBackgroundColor(Color.BLACK);
        setFillViewport(true);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(24 * getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        addView(content, new LayoutParams(-1, -2));

        TextView title = new TextView(context);
        title.setText("Display24 Agent · обслуживание");
        title.setTextSize(22);
        content.addView(title);
        state = new TextView(context);
        state.setTextSize(15);
        content.addView(state);

        JSONObject values;
        try { values = settings.publicSettings(); } catch (Exception error) { values = new JSONObject(); }
        server = field(content, "Адрес сервера (wss://домен/agent)", values.optString("serverUrl"));
        key = field(content, "Ключ сервера (sha256/…), можно оставить пустым", values.optString("serverKey"));
        password = field(content, "Постоянный пароль (пусто — без изменений)", "");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        delay = field(content, "Задержка запуска плеера, сек.", values.optString("launchDelaySeconds"));
        dns = field(content, "Локальный адрес сервера (IPv4, необязательно)", values.optString("developmentDnsAddress"));
        autoLaunch = check(content, "Запускать плеер автоматически", values.optBoolean("autoLaunchPlayer", true));
        autoRecover = check(content, "Восстанавливать плеер после сбоя", values.optBoolean("autoRecoverPlayer", true));

        status = new TextView(context);
        status.setTextSize(15);
        content.addView(status);
        LinearLayout actions = new LinearLayout(context);
        content.addView(actions);
        button(actions, "Сохранить", this::save);
        button(actions, "Открыть плеер", openPlayer);
        button(actions, "Обновления", openUpdates);
        refresh();
    }

    private EditText field(LinearLayout content, String label, String value) {
        TextView caption = new TextView(getContext());
        caption.setText(label);
        content.addView(caption);
        EditText field = new EditText(getContext());
        field.setSingleLine(true);
        field.setText(value);
        content.addView(field, new LinearLayout.LayoutParams(-1, -2));
        return field;
    }

    private CheckBox check(LinearLayout content, String label, boolean value) {
        CheckBox box = new CheckBox(getContext());
        box.setText(label);
        box.setChecked(value);
        content.addView(box);
        return box;
    }

    private void button(LinearLayout actions, String label, Runnable action) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(ignored -> action.run());
        actions.addView(button);
    }

    /** The delay goes to save() as a number when it is one, so save() gives its own error otherwise. */
    private void save() {
        try {
            String seconds = delay.getText().toString().trim();
            settings.save(new JSONObject()
                    .put("serverUrl", server.getText().toString())
                    .put("serverKey", key.getText().toString())
                    .put("password", password.getText().toString())
                    .put("launchDelaySeconds", seconds.matches("-?[0-9]{1,9}") ? (Object) Integer.parseInt(seconds) : seconds)
                    .put("developmentDnsAddress", dns.getText().toString())
                    .put("autoLaunchPlayer", autoLaunch.isChecked())
                    .put("autoRecoverPlayer", autoRecover.isChecked()));
            password.setText("");
            message("Настройки сохранены.");
            if (AgentState.running) RelayConnection.get(getContext()).start();
        } catch (Exception error) {
            message(error.getMessage());
        }
        refresh();
    }

    void message(String text) { status.setText(text); }

    /** The state lines follow the connection once a second while the screen is attached. */
    private void refresh() {
        removeCallbacks(refresh);
        String error = AgentState.lastError;
        state.setText("Подключение: " + AgentState.connection
                + (error == null || error.isEmpty() ? "" : "\nОшибка: " + error)
                + "\nСистемный доступ: " + AgentState.platformAccess
                + "\n" + settings.connectionHint());
        postDelayed(refresh, 1000);
    }

    @Override protected void onDetachedFromWindow() {
        removeCallbacks(refresh);
        super.onDetachedFromWindow();
    }
}
