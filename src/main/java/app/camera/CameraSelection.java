/*
 * Keeps its filters in a LinkedHashSet, so they stay in insertion order without duplicates. The
 * caller's set itself is stored, not a copy.
 */
package app.camera;

import java.util.LinkedHashSet;

/** Chooses a camera through its filters (CameraX's CameraSelector). */
public final class CameraSelection {
    public final LinkedHashSet filters;

    public CameraSelection(LinkedHashSet filters) {
        this.filters = filters;
    }
}
