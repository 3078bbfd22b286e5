package com.ixdalix.remote;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayDeque;

import org.json.JSONObject;

/**
 * Applies an operator's input through RemoteAccessibilityService on the main thread. Every input
 * must expire within the next five seconds of the relay-anchored clock, and pointer input must
 * name the layout id of the frames the operator sees; anything else is dropped. Coordinates are
 * frame pixels, scaled to the screen.
 */
final class RemoteInput {
    private final Context context;
    private final InputClock clock;
    private final RemoteScreen screen;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final HoverIndicator hover = new HoverIndicator();
    private final EditHistory history = new EditHistory();

    RemoteInput(Context context, InputClock clock, RemoteScreen screen) {
        this.context = context;
        this.clock = clock;
        this.screen = screen;
    }

    void apply(JSONObject input) {
        String action = input.optString("action");
        if (!clock.validExpiry(input.optDouble("expires", Double.NaN))) return;
        boolean pointer = action.equals("tap") || action.equals("swipe") || action.equals("scroll") || action.equals("hover");
        if (pointer && !screen.layout.accepts(input.optLong("layout", -1))) return;
        if (action.equals("scroll") && !PointerScroll.validSteps(input.optInt("steps"))) return;
        if (action.equals("clipboard") && !ClipboardText.valid(input.optString("text", null))) return;
        main.post(() -> {
            try {
                RemoteAccessibilityService.call(service -> { perform(service, action, input); return null; });
            } catch (Exception ignored) {
                // An input that no longer fits the screen or the field is dropped.
            }
        });
    }

    private float x(JSONObject input, String key) {
        return (float) input.optDouble(key) * AgentState.physicalWidth / Math.max(1, AgentState.frameWidth);
    }

    private float y(JSONObject input, String key) {
        return (float) input.optDouble(key) * AgentState.physicalHeight / Math.max(1, AgentState.frameHeight);
    }

    private void perform(RemoteAccessibilityService service, String action, JSONObject input) throws Exception {
        switch (action) {
            case "tap" -> gesture(service, x(input, "x"), y(input, "y"), x(input, "x"), y(input, "y"), 50);
            case "swipe" -> gesture(service, x(input, "x"), y(input, "y"), x(input, "toX"), y(input, "toY"),
                    Math.max(50, Math.min(5000, input.optInt("duration", 300))));
            // One step moves a twentieth of the screen; positive steps bring the content below into view.
            case "scroll" -> gesture(service, x(input, "x"), y(input, "y"), x(input, "x"),
                    Math.max(0, y(input, "y") - input.getInt("steps") * AgentState.physicalHeight / 20f), 300);
            case "hover" -> hover.show(service, Math.round(x(input, "x")), Math.round(y(input, "y")));
            case "hoverEnd" -> hover.hide();
            case "key" -> key(service, input);
            case "text" -> edit(service, input.getString("text"), 0, false);
            case "undo", "redo" -> restore(service, action.equals("redo"));
            case "clipboard" -> context.getSystemService(ClipboardManager.class)
                    .setPrimaryClip(ClipData.newPlainText("Display24", input.getString("text")));
            default -> throw new IllegalArgumentException("Неизвестное действие ввода");
        }
    }

    private static void gesture(AccessibilityService service, float x, float y, float toX, float toY, long duration) {
        Path path = new Path();
        path.moveTo(x, y);
        path.lineTo(toX, toY);
        service.dispatchGesture(new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(path, 0, duration)).build(), null, null);
    }

    private void key(AccessibilityService service, JSONObject input) throws Exception {
        switch (input.optString("key")) {
            case "back" -> service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
            case "home" -> service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME);
            case "recents" -> service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS);
            default -> edit(service, null, input.getInt("key"), input.optBoolean("shift"));
        }
    }

    /** The editable field that has input focus in the active window, or an error without one. */
    private static AccessibilityNodeInfo field(AccessibilityService service) {
        ArrayDeque<AccessibilityNodeInfo> nodes = new ArrayDeque<>();
        AccessibilityNodeInfo root = service.getRootInActiveWindow();
        if (root != null) nodes.add(root);
        while (!nodes.isEmpty()) {
            AccessibilityNodeInfo node = nodes.remove();
            if (node.isFocused() && node.isEditable()) return node;
            for (int index = 0; index < node.getChildCount(); index++) {
                AccessibilityNodeInfo child = node.getChild(index);
                if (child != null) nodes.add(child);
            }
        }
        throw new IllegalStateException("Нет поля ввода в фокусе");
    }

    private static EditHistory.State state(AccessibilityNodeInfo field) {
        CharSequence text = field.getText();
        return new EditHistory.State(text == null ? "" : text.toString(), field.getTextSelectionStart(), field.getTextSelectionEnd());
    }

    private void edit(AccessibilityService service, String commit, int key, boolean shift) {
        AccessibilityNodeInfo field = field(service);
        EditHistory.State before = state(field);
        EditableText.Edit edit = EditableText.edit(before.text(), before.start(), before.end(), commit, key, shift);
        EditHistory.State after = new EditHistory.State(edit.text(), edit.start(), edit.end());
        write(field, after);
        history.record(before, after);
    }

    private void restore(AccessibilityService service, boolean redo) {
        AccessibilityNodeInfo field = field(service);
        EditHistory.State target = history.target(state(field).text(), redo);
        if (target == null) return;
        write(field, target);
        history.applied(redo);
    }

    private static void write(AccessibilityNodeInfo field, EditHistory.State state) {
        Bundle text = new Bundle();
        text.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, state.text());
        if (!state(field).text().equals(state.text()) && !field.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, text))
            throw new IllegalStateException("Поле не приняло текст");
        Bundle selection = new Bundle();
        selection.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, state.start());
        selection.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, state.end());
        field.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, selection);
    }
}
