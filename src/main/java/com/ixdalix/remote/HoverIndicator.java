/*
 * Draws a pointer at given screen coordinates in a full-screen accessibility overlay window
 * belonging to RemoteAccessibilityService. The first show adds the window; later calls only move
 * the pointer and redraw it. hide removes the window and clears both fields, so the next show adds
 * a new one.
 */
package com.ixdalix.remote;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.WindowManager;

final class HoverIndicator {
    private WindowManager windowManager;
    private Cursor cursor;

    void show(RemoteAccessibilityService service, int x, int y) {
        if (cursor == null) {
            WindowManager manager = service.getSystemService(WindowManager.class);
            Cursor view = new Cursor(service);
            // The window covers the whole screen but is neither touchable nor focusable, so input
            // still reaches whatever lies beneath the pointer.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(-1, -1,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
            // No insets are fitted, so view coordinates match screen coordinates, including under
            // the system bars.
            params.setFitInsetsTypes(0);
            manager.addView(view, params);
            windowManager = manager;
            cursor = view;
        }
        cursor.x = x;
        cursor.y = y;
        cursor.invalidate();
    }

    void hide() {
        if (cursor == null) return;
        // A view that is already detached throws IllegalArgumentException, which is ignored; the
        // fields are cleared either way.
        try { windowManager.removeViewImmediate(cursor); }
        catch (IllegalArgumentException ignored) {}
        cursor = null;
        windowManager = null;
    }

    private static final class Cursor extends View {
        private final CursorArrow arrow;
        int x;
        int y;

        Cursor(Context context) {
            super(context);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            arrow = new CursorArrow(getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            arrow.draw(canvas, x, y);
        }
    }
}
