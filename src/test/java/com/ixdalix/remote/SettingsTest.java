/*
 * Tests AgentSettings and LaunchDelay under Robolectric, and each test starts from Agent.reset().
 * One test saves a server URL, pin, password, delay and DNS address. It then checks that the
 * settings turn on, that the public view leaves out the password, that the credentials version
 * changes, and that sign() output verifies against publicKey() as SHA256withECDSA. Another test
 * makes saves with invalid fields and checks that each one throws and leaves the settings and the
 * password as they were. The last test fixes which values LaunchDelay.valid accepts.
 */
package com.ixdalix.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The agent's settings, its password and its signing key. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * A pin in the sha256/ form with a 32-byte Base64 body; the second test shows that a shorter
     * body such as sha256/short is refused.
     */
    private static final String PIN = "sha256/" + Base64.getEncoder().encodeToString(new byte[32]);

    @Before public void setUp() throws Exception { Agent.reset(); }

    @Test public void savedSettingsEnableTheConnectionAndSignWithTheAgentKey() throws Exception {
        AgentSettings settings = new AgentSettings(Agent.context());
        // The id is nine digits and never starts with 0.
        assertTrue(settings.id().matches("[1-9][0-9]{8}"));
        String version = settings.credentialsVersion();
        assertEquals(version, settings.credentialsVersion());
        // Fresh settings are off; the save below turns them on even though it has no enabled
        // field.
        assertFalse(settings.enabled());

        settings.save(new JSONObject().put("serverUrl", "wss://relay.example:8443/agent").put("serverKey", PIN)
                .put("password", "correct horse battery").put("launchDelaySeconds", 0)
                .put("developmentDnsAddress", "127.0.0.1"));
        JSONObject shown = settings.publicSettings();
        assertTrue(shown.getBoolean("enabled"));
        assertEquals(PIN, shown.getString("serverKey"));
        assertEquals(0, shown.getInt("launchDelaySeconds"));
        // The DNS address comes back through dns(), not through the public view.
        assertEquals("127.0.0.1", settings.dns());
        assertFalse(shown.has("password"));
        assertTrue(settings.verify("correct horse battery"));
        assertFalse(settings.verify("correct horse batterY"));
        // Two reads before the save gave the same version; saving a password changes it.
        assertNotEquals(version, settings.credentialsVersion());

        PublicKey key = KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(settings.publicKey())));
        Signature check = Signature.getInstance("SHA256withECDSA");
        check.initVerify(key);
        check.update("hello".getBytes(StandardCharsets.UTF_8));
        assertTrue(check.verify(Base64.getDecoder().decode(settings.sign("hello"))));
    }

    @Test public void aRefusedFieldLeavesEverySettingAsItWas() throws Exception {
        AgentSettings settings = new AgentSettings(Agent.context());
        settings.save(new JSONObject().put("serverUrl", "wss://relay.example/agent").put("password", "first password"));
        String before = settings.publicSettings().toString();
        // Each save holds a refused value. The first two also carry fields that would be valid on
        // their own, such as a delay of 9, and those must not be kept either.
        for (JSONObject bad : new JSONObject[] {
                new JSONObject().put("serverUrl", "wss://10.0.0.1/agent").put("password", "second password"),
                new JSONObject().put("serverKey", "sha256/short").put("launchDelaySeconds", 9),
                new JSONObject().put("password", "seven77"),
                new JSONObject().put("password", "x".repeat(257)),
                new JSONObject().put("developmentDnsAddress", "relay.local"),
                new JSONObject().put("launchDelaySeconds", 61)}) {
            assertThrows(IllegalArgumentException.class, () -> settings.save(bad));
        }
        assertEquals(before, settings.publicSettings().toString());
        assertTrue(settings.verify("first password"));
        // 256 characters is the longest password accepted; the 257-character one failed above.
        settings.save(new JSONObject().put("password", "x".repeat(256)));
        assertTrue(settings.verify("x".repeat(256)));
        assertFalse(settings.verify("x".repeat(257)));
    }

    @Test public void theLaunchDelayIsAWholeNumberOfSecondsUpToAMinute() {
        // valid takes any object. Only whole numbers from 0 to 60 pass, so 5.0 does, while 2.5,
        // NaN, the string 5, a Boolean and null do not.
        assertTrue(LaunchDelay.valid(0));
        assertTrue(LaunchDelay.valid(60));
        assertTrue(LaunchDelay.valid(5.0));
        assertFalse(LaunchDelay.valid(-1));
        assertFalse(LaunchDelay.valid(61));
        assertFalse(LaunchDelay.valid(2.5));
        assertFalse(LaunchDelay.valid(Double.NaN));
        assertFalse(LaunchDelay.valid("5"));
        assertFalse(LaunchDelay.valid(true));
        assertFalse(LaunchDelay.valid(null));
    }
}
