package com.ixdalix.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;

import panel.AdbDaemon;

/** The agent reaches the panel's own shell through wireless ADB. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccessTest {
    private AdbDaemon daemon;

    @Before public void setUp() throws Exception {
        Agent.reset();
    }

    @After public void tearDown() throws Exception { if (daemon != null) daemon.close(); }

    @Test public void anApprovedKeyReachesTheShellOverTls() throws Exception {
        daemon = Agent.shell();
        WirelessAdb wireless = WirelessAdb.get(Agent.context());
        assertEquals("ready", wireless.status().getString("state"));
        assertTrue(AdbWire.text("id").startsWith("uid=2000(shell)"));

        byte[] apk = "not really an apk".getBytes();
        AdbWire.push("/data/local/tmp/agent-test.bin", apk);
        StringBuilder hash = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(apk)) hash.append(String.format("%02x", value));
        assertTrue(AdbWire.text("sha256sum /data/local/tmp/agent-test.bin; rm /data/local/tmp/agent-test.bin")
                .startsWith(hash + " "));

        assertTrue(AdministrativeAccess.refresh(Agent.context()));
        assertTrue(AdministrativeAccess.canInstall());
        JSONObject probe = AccessDiagnostics.probeShell(Agent.context());
        assertEquals("available", probe.getJSONObject("system").getString("state"));
        assertEquals("available", probe.getJSONObject("capture").getString("state"));
        assertEquals("permission", probe.getJSONObject("input").getString("state"));
        assertEquals("permission", probe.getJSONObject("install").getString("state"));
        assertEquals("permission", probe.getJSONObject("playerControl").getString("state"));
        JSONObject check = AccessDiagnostics.get(Agent.context()).check();
        assertTrue(check.getBoolean("administrative"));
        assertEquals("Системная оболочка доступна", check.getString("platformAccess"));
    }

    @Test public void aKeyTheOwnerRefusesIsNotApproved() throws Exception {
        daemon = AdbDaemon.start(Agent.context());
        daemon.confirmKeys = false;
        shadowOf(Agent.context()).grantPermissions("android.permission.WRITE_SECURE_SETTINGS");
        WirelessAdb wireless = WirelessAdb.get(Agent.context());
        wireless.enable();
        IOException refused = assertThrows(IOException.class, wireless::approveIdentity);
        assertEquals("ADB: устройство не подтвердило ключ агента", refused.getMessage());
        assertEquals("approval", wireless.status().getString("state"));
        assertThrows(IOException.class, AdbWire::authorize);
    }

    @Test public void aServiceFoundAgainAfterARestartGivesItsNewPort() throws Exception {
        shadowOf(Agent.context()).grantPermissions("android.permission.WRITE_SECURE_SETTINGS");
        WirelessAdb wireless = WirelessAdb.get(Agent.context());
        wireless.enable();
        ShadowNsdManager nsd = Shadow.extract(Agent.context().getSystemService(android.net.nsd.NsdManager.class));
        for (int round = 0; round < 2; round++) {
            int port = 40001 + round, resolved = round;
            Agent.await(() -> nsd.getDiscoveryListeners("_adb-tls-connect._tcp.") != null);
            android.net.nsd.NsdServiceInfo found = new android.net.nsd.NsdServiceInfo();
            found.setServiceName("adb-panel");
            found.setServiceType("_adb-tls-connect._tcp");
            nsd.getDiscoveryListeners("_adb-tls-connect._tcp.").get(0).onServiceFound(found);
            Agent.await(() -> nsd.getResolveListeners(found) != null && nsd.getResolveListeners(found).size() > resolved);
            found.setHost(InetAddress.getLoopbackAddress());
            found.setPort(port);
            nsd.getResolveListeners(found).get(round).onServiceResolved(found);
            Agent.await(() -> wireless.status().getInt("port") == port);
            wireless.stop();
            wireless.start();
        }
    }

    @Test public void withoutTheDaemonEveryCheckReportsUnavailable() throws Exception {
        IOException error = assertThrows(IOException.class, () -> AdbWire.text("id"));
        assertEquals("ADB: системный доступ не подготовлен", error.getMessage());
        assertFalse(AdministrativeAccess.refresh(Agent.context()));
        assertThrows(IOException.class, PlatformAccess::diagnose);
        assertTrue(AgentState.platformAccess.startsWith("Системная оболочка недоступна"));
        JSONObject probe = AccessDiagnostics.probeShell(Agent.context());
        assertEquals("unavailable", probe.getJSONObject("system").getString("state"));
        assertEquals("unavailable", probe.getJSONObject("capture").getString("state"));
    }

    @Test public void messagesWithABadChecksumOrMagicAreRefused() throws Exception {
        java.io.ByteArrayOutputStream frame = new java.io.ByteArrayOutputStream();
        AdbHandshake.write(frame, AdbHandshake.WRTE, 1, 2, "ab".getBytes());
        byte[] good = frame.toByteArray();
        assertEquals("ab", new String(AdbHandshake.read(new java.io.ByteArrayInputStream(good)).data()));
        byte[] unchecked = good.clone();
        java.util.Arrays.fill(unchecked, 16, 20, (byte) 0);
        assertEquals(2, AdbHandshake.read(new java.io.ByteArrayInputStream(unchecked)).data().length);
        byte[] sum = good.clone();
        sum[16]++;
        assertEquals("ADB: неверная контрольная сумма", assertThrows(IOException.class,
                () -> AdbHandshake.read(new java.io.ByteArrayInputStream(sum))).getMessage());
        byte[] magic = good.clone();
        magic[20]++;
        assertEquals("ADB: повреждён заголовок сообщения", assertThrows(IOException.class,
                () -> AdbHandshake.read(new java.io.ByteArrayInputStream(magic))).getMessage());
        assertThrows(EOFException.class, () -> AdbHandshake.read(new java.io.ByteArrayInputStream(good, 0, 25)));
    }

    @Test public void aStreamThatEndsEarlyFailsTheExactRead() throws Exception {
        daemon = Agent.shell();
        AdbWire.Service service = AdbWire.open("shell:printf ab");
        assertThrows(EOFException.class, () -> service.exact(4));
        service.close();
        assertThrows(IOException.class, () -> AdbWire.open("localabstract:nothing"));
    }
}
