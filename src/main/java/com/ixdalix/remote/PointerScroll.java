/*
 * Records screen geometry under a layout id that increases whenever any dimension or rotation
 * changes, so scrolls observed under an older layout are rejected.
 */
package com.ixdalix.remote;

final class PointerScroll {
    private final record Geometry(int width, int height, int rotation, int displayRotation, int physicalWidth, int physicalHeight) {}
    private Geometry geometry;
    private long layoutId;

    // Returns an id that changes whenever the reported geometry changes.
    synchronized long layout(int width, int height, int rotation, int displayRotation,
                             int physicalWidth, int physicalHeight) {
        Geometry next = new Geometry(width, height, rotation, displayRotation, physicalWidth, physicalHeight);
        // Identical geometry keeps the id, e.g. reporting the same values twice returns the same
        // id.
        if (!next.equals(geometry)) { geometry = next; layoutId++; }
        return layoutId;
    }
    synchronized boolean accepts(long observedLayoutId) {
        return geometry != null && layoutId == observedLayoutId;
    }
    /**
     * Clears only the geometry, so accepts stays false until layout runs again, which then gets a
     * new id.
     */
    synchronized void reset() { geometry = null; }

    static boolean validSteps(int steps) {
        return steps != 0 && steps >= -12
                && steps <= 12;
    }
}
