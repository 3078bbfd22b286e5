package com.ixdalix.remote;

import android.content.Context;
import android.os.SystemClock;

import com.ixdalix.system.SystemInformation;

import java.net.InetAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import org.json.JSONObject;

/**
 * The agent's connection to the relay server, through which a remote operator reaches the panel.
 * The relay sends a challenge; the agent answers with its identity and a signature over it. An
 * operator's session opens only with the permanent password. Messages are JSON text frames; the
 * screen goes out as binary frames. Incoming messages are handled in order on one worker thread.
 */
final class RelayConnection {
    private static RelayConnection instance;

    private final Context context;
    private final AgentSettings settings;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    final InputClock clock = new InputClock(System::currentTimeMillis, SystemClock::elapsedRealtime);
    private final RemoteScreen screen;
    private final RemoteInput input;
    private volatile WebSocket socket;
    private String connected = "";
    private int failures;

    private RelayConnection(Context context) {
        this.context = context.getApplicationContext();
        settings = new AgentSettings(this.context);
        screen = new RemoteScreen(this.context, this::send, this::send);
        input = new RemoteInput(this.context, clock, screen);
    }

    static synchronized RelayConnection get(Context context) {
        if (instance == null) instance = new RelayConnection(context);
        return instance;
    }

    /** The settings a connection was made with; a change of them starts a new connection. */
    private String key() { return settings.enabled() + " " + settings.url() + " " + settings.pin() + " " + settings.dns(); }

    /** Connects when the settings allow it, and reconnects when they changed since. */
    synchronized void start() {
        if (socket != null && connected.equals(key())) return;
        close("Настройки подключения изменены");
        failures = 0;
        connect();
    }

    synchronized void stop() {
        close("Агент остановлен");
        connected = "";
        AgentState.connection = "Остановлено";
    }

    private void close(String reason) {
        if (socket != null) socket.close(1000, reason);
        socket = null;
        endSession();
    }

    /**
     * The relay's host is resolved to dns() when that is set, and its certificate must carry the
     * pinned key when pin() is set; the platform's trust checks apply either way.
     */
    private void connect() {
        connected = key();
        if (!settings.enabled()) {
            AgentState.connection = "Не настроено: " + settings.connectionHint();
            return;
        }
        String host = URI.create(settings.url()).getHost();
        OkHttpClient.Builder client = new OkHttpClient.Builder().pingInterval(30, TimeUnit.SECONDS);
        if (!settings.pin().isEmpty())
            client.certificatePinner(new CertificatePinner.Builder().add(host, settings.pin()).build());
        String address = settings.dns();
        if (!address.isEmpty())
            client.dns(name -> name.equalsIgnoreCase(host) ? List.of(InetAddress.getByName(address)) : Dns.SYSTEM.lookup(name));
        AgentState.connection = "Подключение к серверу…";
        clock.reset();
        socket = client.build().newWebSocket(new Request.Builder().url(settings.url()).build(), new Listener());
    }

    /** Another attempt after 2, 4, 8 … up to 60 seconds. */
    private synchronized void retry(WebSocket failed, String reason) {
        if (failed != socket) return;
        socket = null;
        endSession();
        AgentState.connection = "Нет связи с сервером";
        AgentState.lastError = reason == null ? "" : reason;
        long delay = Math.min(60, 2L << Math.min(failures++, 5));
        timer.schedule(() -> { synchronized (this) { if (socket == null && connected.equals(key())) connect(); } },
                delay, TimeUnit.SECONDS);
    }

    /** Unlocked, so the screen's threads never wait for the connection's lock. */
    void send(JSONObject message) {
        WebSocket current = socket;
        if (current != null) current.send(message.toString());
    }

    void send(byte[] frame) {
        WebSocket current = socket;
        if (current != null) current.send(ByteString.of(frame));
    }

    private void endSession() {
        screen.stop();
        AgentState.sessionActive = false;
        AgentState.session = "";
    }

    private final class Listener extends WebSocketListener {
        @Override public void onOpen(WebSocket webSocket, Response response) {
            clock.httpDate(response.header("Date"));
        }

        @Override public void onMessage(WebSocket webSocket, String text) {
            worker.execute(() -> {
                try {
                    receive(webSocket, new JSONObject(text));
                } catch (Exception error) {
                    AgentState.lastError = String.valueOf(error.getMessage());
                }
            });
        }

        @Override public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            retry(webSocket, reason);
        }

        @Override public void onFailure(WebSocket webSocket, Throwable error, Response response) {
            retry(webSocket, error.getMessage());
        }
    }

    private void receive(WebSocket from, JSONObject message) throws Exception {
        if (from != socket) return;
        switch (message.getString("type")) {
            case "challenge" -> {
                clock.relayTime(message.optLong("time"));
                String signed = message.getString("nonce") + "\n" + settings.id() + "\n" + settings.uid() + "\n" + settings.credentialsVersion();
                send(new JSONObject().put("type", "hello").put("id", settings.id()).put("uid", settings.uid())
                        .put("publicKey", settings.publicKey()).put("credentialsVersion", settings.credentialsVersion())
                        .put("version", BuildConfig.VERSION_NAME).put("signature", settings.sign(signed)));
            }
            case "welcome" -> {
                failures = 0;
                AgentState.connection = "Подключено к серверу";
                AgentState.lastError = "";
            }
            case "refused" -> AgentState.lastError = message.optString("message");
            case "open" -> {
                String session = message.getString("session");
                boolean accepted = settings.verify(message.optString("password", null));
                if (accepted) {
                    endSession();
                    AgentState.session = session;
                    AgentState.sessionActive = true;
                }
                send(new JSONObject().put("type", "session").put("session", session).put("accepted", accepted)
                        .put("error", accepted ? "" : "Неверный пароль"));
            }
            case "close" -> endSession();
            case "request" -> {
                JSONObject reply = new JSONObject().put("type", "response").put("id", message.get("id"));
                try {
                    if (!AgentState.sessionActive) throw new IllegalStateException("Сеанс оператора не открыт");
                    reply.put("result", answer(message.getString("method"), message.optJSONObject("body")));
                } catch (Exception error) {
                    reply.put("error", error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage());
                }
                send(reply);
                // Saved settings may change the connection, so it restarts once the reply is sent.
                if (message.getString("method").equals("settings.save")) timer.execute(this::start);
            }
            case "screen" -> {
                if (!AgentState.sessionActive) return;
                if (message.optString("codec").equals("off")) screen.stop();
                else screen.start(message.optString("codec", "jpeg"));
            }
            case "ack" -> screen.ack(message.getInt("frame"));
            case "input" -> { if (AgentState.sessionActive) input.apply(message); }
            default -> { }
        }
    }

    /** The operator's requests, each answered with the JSON of the part that serves it. */
    private JSONObject answer(String method, JSONObject body) throws Exception {
        if (body == null) body = new JSONObject();
        PanelControls panel = PanelControls.get(context);
        switch (method) {
            case "panel.status": return panel.status();
            case "panel.screen": return panel.screen(body);
            case "panel.clock": return panel.clock(body);
            case "panel.timeZones": return panel.timeZones();
            case "panel.reboot": panel.reboot(body.optBoolean("confirmed")); return new JSONObject();
            case "scale.status": return panel.scale();
            case "scale.change": return panel.scaleChange(body.getInt("step"), body.optBoolean("reset"));
            case "scale.confirm": return panel.scaleConfirm(body.getString("token"));
            case "scale.cancel": return panel.scaleCancel(body.getString("token"));
            case "compatibility.status": return DeviceCompatibility.status(context);
            case "compatibility.apply":
                return DeviceCompatibility.apply(context, body.getString("profileId"), body.getString("selectedProfileId"));
            case "updates.status": return ReleaseRepository.get(context).status("operator");
            case "updates.start": UpdateCoordinator.get(context).start(body.getString("kind")); return UpdateCoordinator.get(context).status();
            case "updates.cancel": UpdateCoordinator.get(context).cancelManual(); return UpdateCoordinator.get(context).status();
            case "settings.get": return settings.publicSettings();
            case "settings.save":
                settings.save(body);
                return settings.publicSettings();
            case "system.info": return SystemInformation.info(context, null);
            case "system.state": return SystemInformation.state(context, null);
            case "access.check": return AccessDiagnostics.get(context).check();
            case "access.enable":
                WirelessAdb.get(context).enable();
                WirelessAdb.get(context).approveIdentity();
                return WirelessAdb.get(context).status();
            case "player.status": return PlayerSupervisor.get(context).status();
            default: throw new IllegalArgumentException("Неизвестный запрос");
        }
    }
}
