/*
 * Computes the text and selection that result from committing a string, or from pressing one of
 * the supported keys, without touching the field itself. Committed text replaces the selection,
 * delete keys remove the selection or one code point, and movement keys only move or extend the
 * selection.
 */
package com.ixdalix.remote;

final class EditableText {
    record Edit(String text, int start, int end) {}

    // Key codes: 67 DEL, 112 FORWARD_DEL, 21 DPAD_LEFT, 22 DPAD_RIGHT, 122 MOVE_HOME, 123 MOVE_END.
    static Edit edit(String text, int collapsedStart, int collapsedEnd, String commit, int basicKey, boolean shift) {
        // Negative positions and positions past the end of the text are rejected.
        if (collapsedStart < 0 || collapsedEnd < 0 || collapsedStart > text.length() || collapsedEnd > text.length())
            throw new IllegalArgumentException("Поле не сообщает положение курсора");
        // The selection may arrive reversed, so it is normalized here. The raw collapsedStart and
        // collapsedEnd are kept as the anchor and the active end.
        int start = Math.min(collapsedStart, collapsedEnd);
        int end = Math.max(collapsedStart, collapsedEnd);
        if (commit != null) {
            // Example: text "abc" with selection 1..2 and commit "XY" gives "aXYc" with the caret
            // at 3.
            return new Edit(text.substring(0, start) + commit + text.substring(end),
                    start + commit.length(), start + commit.length());
        }
        if (basicKey == 67 || basicKey == 112) {
            // With a collapsed caret, one code point is removed backward or forward, so a
            // surrogate pair goes as a whole. At the text edges nothing is removed.
            if (start == end) {
                if (basicKey == 67 && start > 0) start = text.offsetByCodePoints(start, -1);
                if (basicKey == 112 && end < text.length()) end = text.offsetByCodePoints(end, 1);
            }
            return new Edit(text.substring(0, start) + text.substring(end), start, start);
        }
        int caret;
        if (basicKey == 21) {
            // Without shift, left on a selection collapses it to its start. Otherwise the caret
            // steps one code point back from the active end.
            caret = shift || collapsedStart == collapsedEnd
                    ? (collapsedEnd > 0 ? text.offsetByCodePoints(collapsedEnd, -1) : 0) : start;
        } else if (basicKey == 22) {
            caret = shift || collapsedStart == collapsedEnd
                    ? (collapsedEnd < text.length() ? text.offsetByCodePoints(collapsedEnd, 1) : collapsedEnd) : end;
        } else if (basicKey == 122) {
            caret = 0;
        } else if (basicKey == 123) {
            caret = text.length();
        } else throw new IllegalArgumentException("Клавиша не поддерживается этим полем");
        // With shift, collapsedStart stays as the anchor and the caret becomes the moving end,
        // which extends the selection.
        return new Edit(text, shift ? collapsedStart : caret, caret);
    }
}
