/*
 * A mutable holder with no ordering of its own. Whoever sorts the list applies the order.
 */
package com.garvitro.monoeye;

/** A camera in the probe list, ordered by rank and then score. */
public final class ScoredCandidate {
    public String cameraId;
    public int rank;
    public float score;
}
