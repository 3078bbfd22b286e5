/*
 * Connects the agent to a Relay test server and then acts as an operator through it: opening
 * sessions with a password, sending requests, streaming the screen and injecting input. connect()
 * saves the server address, pin, password and DNS address and starts RelayConnection. open(),
 * request() and input() build operator messages, and the first two return the agent's next reply
 * of a given type. screen() chains connection, session, a jpeg screen request and the capture
 * consent, and returns the format message. tearDown stops the connection before closing the relay.
 * Native graphics and the ScreenMirror shadows are configured so that capture can produce frames.
 */
package com.ixdalix.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.media.AudioManager;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import panel.Projection;
import panel.Relay;
import panel.ScreenMirror;

/** The agent's connection to the relay and an operator's session through it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ScreenMirror.Reader.class, ScreenMirror.Display.class})
public class SessionTest {
    private static final String PASSWORD = "correct horse battery";
    private Relay relay;
    // Request ids come from this counter, so the requests in each test are numbered from 1.
    private int requests;

    @Before public void setUp() throws Exception {
        Agent.reset();
        relay = Relay.start();
    }

    @After public void tearDown() {
        RelayConnection.get(Agent.context()).stop();
        relay.close();
    }

    private void connect(String pin) throws Exception {
        new AgentSettings(Agent.context()).save(new JSONObject().put("serverUrl", relay.url()).put("serverKey", pin)
                .put("password", PASSWORD).put("developmentDnsAddress", "127.0.0.1"));
        RelayConnection.get(Agent.context()).start();
    }

    private JSONObject open(String password) throws Exception {
        relay.operator(new JSONObject().put("type", "open").put("session", "operator-1").put("password", password));
        // Returns the agent's session reply, whose accepted flag tells whether the password
        // matched.
        return relay.next("session");
    }

    private JSONObject request(String method, JSONObject body) throws Exception {
        relay.operator(new JSONObject().put("type", "request").put("id", ++requests).put("method", method).put("body", body));
        return relay.next("response");
    }

    private JSONObject input(String action, JSONObject fields) throws Exception {
        // An input expires 2.5 s after it is built; the last test shows that the agent drops one
        // past its expiry.
        return fields.put("type", "input").put("action", action).put("expires", System.currentTimeMillis() + 2500);
    }

    /**
     * A connected agent, an open session and a JPEG stream the device consented to; the consent
     * dialog is launched through the accessibility service when one runs. Returns the format.
     */
    private JSONObject screen(RemoteAccessibilityService service) throws Exception {
        Robolectric.buildActivity(Activity.class).setup();
        connect(relay.pin());
        Agent.await(() -> AgentState.connection.equals("Подключено к серверу"));
        open(PASSWORD);
        relay.operator(new JSONObject().put("type", "screen").put("codec", "jpeg"));
        Intent[] permission = new Intent[1];
        // Without an accessibility service the consent screen is started from the application
        // context, with one it is started from the service; the array carries the intent out of
        // the lambda.
        Agent.await(() -> (permission[0] = service == null ? shadowOf(Agent.context()).getNextStartedActivity()
                : shadowOf(service).getNextStartedActivity()) != null);
        CaptureTest.consent(Robolectric.buildActivity(ProjectionPermissionActivity.class, permission[0]).setup(),
                Projection.consent(new Projection()));
        return relay.next("format");
    }

    private static long overlays(ShadowWindowManagerImpl windows) {
        // Counts only windows of TYPE_ACCESSIBILITY_OVERLAY, the windows that hover input adds and
        // hoverEnd removes.
        return windows.getViews().stream().filter(view -> ((WindowManager.LayoutParams) view.getLayoutParams()).type
                == WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY).count();
    }

    @Test public void theAgentIntroducesItselfAndServesAnOperatorWithThePassword() throws Exception {
        connect(relay.pin());
        Agent.await(() -> AgentState.connection.equals("Подключено к серверу"));
        AgentSettings settings = new AgentSettings(Agent.context());
        // The hello message carries the agent's id and public key from its settings.
        assertEquals(settings.id(), relay.hello.getString("id"));
        assertEquals(settings.publicKey(), relay.hello.getString("publicKey"));

        // A wrong password is not accepted, and requests are then answered with the
        // session-not-open error.
        assertFalse(open("wrong password").getBoolean("accepted"));
        assertFalse(AgentState.sessionActive);
        assertEquals("Сеанс оператора не открыт", request("panel.status", new JSONObject()).getString("error"));

        assertTrue(open(PASSWORD).getBoolean("accepted"));
        assertEquals("operator-1", AgentState.session);
        JSONObject volume = request("panel.screen", new JSONObject().put("volumePercent", 40)).getJSONObject("result");
        assertEquals(40, volume.getJSONObject("volume").getInt("percent"));
        AudioManager audio = Agent.context().getSystemService(AudioManager.class);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0);
        JSONObject info = request("system.info", new JSONObject()).getJSONObject("result");
        assertEquals(android.os.Build.MODEL, info.getJSONObject("system").getString("model"));
        // The unknown method device.erase is answered with an error instead of being run.
        assertEquals("Неизвестный запрос", request("device.erase", new JSONObject()).getString("error"));

        relay.operator(new JSONObject().put("type", "close"));
        Agent.await(() -> !AgentState.sessionActive);
    }

    @Test public void aPartialSaveIsAnsweredAndTheConnectionComesBackThroughTheSameAddress() throws Exception {
        connect(relay.pin());
        Agent.await(() -> AgentState.connection.equals("Подключено к серверу"));
        open(PASSWORD);
        // A partial save changes the delay and sends an empty serverKey, while the DNS address
        // stays; the agent reconnects, as the new hello shows.
        JSONObject saved = request("settings.save", new JSONObject().put("launchDelaySeconds", 12).put("serverKey", ""))
                .getJSONObject("result");
        assertEquals(12, saved.getInt("launchDelaySeconds"));
        assertEquals("127.0.0.1", saved.getString("developmentDnsAddress"));
        assertNotNull(relay.next("hello"));
        Agent.await(() -> AgentState.connection.equals("Подключено к серверу"));
    }

    @Test public void aWrongPinFailsTheConnection() throws Exception {
        // A pin that does not match the relay's certificate fails the TLS pinning check, so no
        // hello arrives and the state is "no connection".
        connect("sha256/" + Base64.getEncoder().encodeToString(new byte[32]));
        Agent.await(() -> AgentState.lastError.contains("Certificate pinning failure"));
        assertEquals("Нет связи с сервером", AgentState.connection);
        assertNull(relay.hello);
    }

    @Test public void theScreenStreamsAndFollowsAcknowledgementsUntilTheSessionCloses() throws Exception {
        assertEquals("jpeg", screen(null).getString("codec"));
        for (int frame = 0; frame < 4; frame++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(1100));
            // Each frame starts with type byte 0 and a 4-byte frame number; byte 5, the first
            // payload byte, is 0xff, as at the start of a JPEG.
            byte[] message = relay.frame();
            ByteBuffer header = ByteBuffer.wrap(message);
            assertEquals(0, header.get());
            int number = header.getInt();
            assertEquals((byte) 0xff, message[5]);
            // Each frame is acknowledged 600 ms after it arrives, and after four such frames
            // AgentState.videoLevel must settle at 0.
            ShadowSystemClock.advanceBy(Duration.ofMillis(600));
            relay.operator(new JSONObject().put("type", "ack").put("frame", number));
        }
        Agent.await(() -> AgentState.videoLevel == 0);

        relay.operator(new JSONObject().put("type", "close"));
        // Closing the session also leaves no projection capture pending.
        Agent.await(() -> !AgentState.sessionActive && !ProjectionCapture.pending(1));
    }

    @Test public void inputReachesTheAccessibilityServiceUnlessItExpired() throws Exception {
        RemoteAccessibilityService service = Robolectric.setupService(RemoteAccessibilityService.class);
        // The service is connected and given a focused, editable node with its cursor at the end
        // as the active root, so text input lands there.
        service.onServiceConnected();
        AccessibilityNodeInfo field = AccessibilityNodeInfo.obtain();
        field.setEditable(true);
        field.setFocused(true);
        field.setText("abc");
        field.setTextSelection(3, 3);
        // The listener applies set-text and selection actions to the node, so text, undo and their
        // results can be observed.
        shadowOf(field).setOnPerformActionListener((action, arguments) -> {
            if (action == AccessibilityNodeInfo.ACTION_SET_TEXT)
                field.setText(arguments.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE));
            else field.setTextSelection(arguments.getInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT),
                    arguments.getInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT));
            return true;
        });
        shadowOf(service).setRootInActiveWindow(field);
        long layout = screen(service).getLong("layout");

        // A tap carrying the current layout dispatches exactly one gesture.
        relay.operator(input("tap", new JSONObject().put("x", 10).put("y", 20).put("layout", layout)));
        Agent.await(() -> shadowOf(service).getGesturesDispatched().size() == 1);
        relay.operator(input("text", new JSONObject().put("text", "d")));
        Agent.await(() -> field.getText().toString().equals("abcd"));
        relay.operator(input("undo", new JSONObject()));
        Agent.await(() -> field.getText().toString().equals("abc"));
        relay.operator(input("clipboard", new JSONObject().put("text", "Привет")));
        ClipboardManager clipboard = Agent.context().getSystemService(ClipboardManager.class);
        Agent.await(() -> clipboard.hasPrimaryClip() && clipboard.getPrimaryClip().getItemAt(0).getText().toString().equals("Привет"));
        // Hover adds one accessibility overlay window.
        relay.operator(input("hover", new JSONObject().put("x", 5).put("y", 5).put("layout", layout)));
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(WindowManager.class));
        Agent.await(() -> overlays(windows) == 1);

        // A tap that expired 10 s ago and a tap with layout + 1 are both dropped, so the gesture
        // count stays at 1 while hoverEnd removes the overlay.
        relay.operator(input("tap", new JSONObject().put("x", 10).put("y", 20).put("layout", layout))
                .put("expires", System.currentTimeMillis() - 10_000));
        relay.operator(input("tap", new JSONObject().put("x", 10).put("y", 20).put("layout", layout + 1)));
        relay.operator(input("hoverEnd", new JSONObject()));
        Agent.await(() -> overlays(windows) == 0);
        assertEquals(1, shadowOf(service).getGesturesDispatched().size());
    }
}
