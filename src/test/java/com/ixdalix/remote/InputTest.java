package com.ixdalix.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixdalix.system.SystemInformation;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules behind an operator's input, and the system report. */
@RunWith(RobolectricTestRunner.class)
public class InputTest {
    @Test public void editsWorkOnWholeCodePointsAndSelections() {
        String smile = "a\uD83D\uDE00b";
        assertEquals(new EditableText.Edit("ab", 1, 1), EditableText.edit(smile, 3, 3, null, 67, false));
        assertEquals(new EditableText.Edit("a\uD83D\uDE00", 3, 3), EditableText.edit(smile, 3, 3, null, 112, false));
        assertEquals(new EditableText.Edit("aXb", 2, 2), EditableText.edit(smile, 3, 1, "X", 0, false));
        assertEquals(new EditableText.Edit(smile, 1, 1), EditableText.edit(smile, 1, 3, null, 21, false));
        assertEquals(new EditableText.Edit(smile, 1, 4), EditableText.edit(smile, 1, 3, null, 22, true));
        assertEquals(new EditableText.Edit(smile, 0, 0), EditableText.edit(smile, 2, 2, null, 122, false));
        assertThrows(IllegalArgumentException.class, () -> EditableText.edit(smile, 9, 9, null, 67, false));
        assertThrows(IllegalArgumentException.class, () -> EditableText.edit(smile, 1, 1, null, 66, false));
    }

    @Test public void historyUndoesAndRedoesOnlyAnUnbrokenChain() {
        EditHistory history = new EditHistory();
        EditHistory.State empty = new EditHistory.State("", 0, 0), a = new EditHistory.State("a", 1, 1), ab = new EditHistory.State("ab", 2, 2);
        history.record(empty, a);
        history.record(a, ab);
        assertEquals(a, history.target("ab", false));
        history.applied(false);
        assertEquals(ab, history.target("a", true));
        assertNull(history.target("changed elsewhere", false));
        assertNull(history.target("a", false));
        history.record(empty, a);
        history.record(new EditHistory.State("x", 1, 1), ab);
        assertEquals(new EditHistory.State("x", 1, 1), history.target("ab", false));
        history.applied(false);
        assertNull(history.target("x", false));
    }

    @Test public void clipboardTextAndScrollStepsAreChecked() {
        assertTrue(ClipboardText.valid("Строка\tс табуляцией\r\n"));
        assertFalse(ClipboardText.valid("bell\u0007"));
        assertFalse(ClipboardText.valid("\uD83D"));
        assertFalse(ClipboardText.valid("x".repeat(ClipboardText.LIMIT + 1)));
        assertTrue(PointerScroll.validSteps(-12) && PointerScroll.validSteps(12));
        assertFalse(PointerScroll.validSteps(0) || PointerScroll.validSteps(13));
        PointerScroll scroll = new PointerScroll();
        assertFalse(scroll.accepts(0));
        long first = scroll.layout(640, 360, 0, 0, 1920, 1080);
        assertEquals(first, scroll.layout(640, 360, 0, 0, 1920, 1080));
        long rotated = scroll.layout(360, 640, 0, 1, 1080, 1920);
        assertFalse(scroll.accepts(first));
        assertTrue(scroll.accepts(rotated));
        scroll.reset();
        assertFalse(scroll.accepts(rotated));
        long again = scroll.layout(360, 640, 0, 1, 1080, 1920);
        assertTrue(again != rotated && scroll.accepts(again));
    }

    @Test public void theClockAnchorsToTheRelayAndLimitsExpiry() {
        long[] wall = {1_000_000}, tick = {0};
        InputClock clock = new InputClock(() -> wall[0], () -> tick[0]);
        assertTrue(clock.validExpiry(1_002_000));
        assertFalse(clock.validExpiry(1_005_001));
        assertFalse(clock.validExpiry(999_999));
        assertFalse(clock.validExpiry(1_002_000.5));
        tick[0] = 200;
        assertTrue(clock.relayTime(5_000_000));
        assertEquals("relay", clock.source());
        tick[0] = 1_200;
        assertEquals(5_001_200, clock.now());
        assertTrue(clock.validExpiry(5_003_000));
        assertFalse(clock.validExpiry(1_002_000));
        clock.reset();
        tick[0] = 3_000;
        assertFalse(clock.httpDate("Wed, 16 Dec 2026 20:00:00 GMT"));
        clock.reset();
        assertFalse(clock.httpDate("Wednesday, 16-Dec-26 20:00:00 GMT"));
        assertTrue(clock.httpDate("Wed, 16 Dec 2026 20:00:00 GMT"));
        assertEquals(1000, clock.uncertaintyMs());
    }

    @Test public void theSystemReportDescribesThisPanel() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JSONObject report = SystemInformation.info(activity, null);
        assertEquals(1, report.getInt("schemaVersion"));
        assertEquals(report.getJSONObject("errors").toString(), 0, report.getJSONObject("errors").length());
        assertEquals(android.os.Build.VERSION.SDK_INT, report.getJSONObject("system").getInt("apiLevel"));
        JSONObject display = report.getJSONObject("display");
        assertEquals(display.getInt("renderWidthPixels"), display.getInt("windowWidthPixels"));
        assertTrue(report.getJSONObject("storage").getLong("totalBytes") >= 0);
        assertFalse(SystemInformation.state(activity, null).has("system"));
    }
}
