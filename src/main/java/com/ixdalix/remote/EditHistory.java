/*
 * Keeps a bounded undo/redo history of text edits, each stored as a before/after pair of text and
 * selection. record adds a new change and drops any redo entries. target returns the state to
 * restore only when the current text matches the expected side of the top change, and applied then
 * moves that change to the opposite stack, so each successful target call should be followed by
 * applied. Whenever the recorded and actual text disagree, both stacks are cleared.
 */
package com.ixdalix.remote;

import java.util.ArrayDeque;

final class EditHistory {
    private static final int MAX_CHARACTERS = 32_768;
    private static final int MAX_LIMIT = 20;
    private final ArrayDeque<Change> undo = new ArrayDeque<>();
    private final ArrayDeque<Change> redo = new ArrayDeque<>();
    private int units;

    void clear() {
        undo.clear();
        redo.clear();
        units = 0;
    }

    void record(State before, State after) {
        // Edits that leave the text unchanged, such as a selection-only move, are not recorded.
        if (before.text().equals(after.text())) return;
        if (before.text().length() > MAX_CHARACTERS || after.text().length() > MAX_CHARACTERS) {
            clear();
            return;
        }
        // If the new edit does not start from the text the last change produced, the chain is
        // broken, so the history restarts from this edit.
        if (!undo.isEmpty() && !undo.peekLast().after().text().equals(before.text())) clear();
        // units counts the characters of changes on both stacks, so redo entries must be
        // subtracted before they are dropped.
        for (Change change : redo) units -= size(change);
        redo.clear();
        Change change = new Change(before, after);
        undo.addLast(change);
        // The oldest changes are trimmed until at most 20 remain and units is at most 65,536.
        // units still includes changes that applied moved to redo. For example, a change from a
        // 10-character text to a 12-character text counts 22.
        units += size(change);
        while (undo.size() > MAX_LIMIT || units > MAX_CHARACTERS * 2) units -= size(undo.removeFirst());
    }

    State target(String currentText, boolean redoDirection) {
        ArrayDeque<Change> stack = redoDirection ? redo : undo;
        Change change = stack.peekLast();
        if (change == null) return null;
        String expected = redoDirection ? change.before().text() : change.after().text();
        if (!currentText.equals(expected)) {
            clear();
            return null;
        }
        return redoDirection ? change.after() : change.before();
    }

    void applied(boolean redoDirection) {
        ArrayDeque<Change> from = redoDirection ? redo : undo;
        ArrayDeque<Change> to = redoDirection ? undo : redo;
        if (!from.isEmpty()) to.addLast(from.removeLast());
    }

    /**
     * Both sides of a change count toward the budget.
     */
    private static int size(Change change) {
        return change.before().text().length() + change.after().text().length();
    }

    record State(String text, int start, int end) {}

    private record Change(State before, State after) {}
}
