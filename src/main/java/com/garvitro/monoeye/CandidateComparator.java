/*
 * Compares either ScoredCandidate objects by rank then score (kind 0) or, for any other kind, any
 * objects by their natural Comparable order.
 */
package com.garvitro.monoeye;

import java.util.Comparator;

public final class CandidateComparator implements Comparator {
    public final int kind;

    public CandidateComparator(final int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(final Object o1, final Object o2) {
        switch (this.kind) {
            case 0: {
                // Lower rank first, ties broken by score.
                ScoredCandidate left = (ScoredCandidate) o1;
                ScoredCandidate right = (ScoredCandidate) o2;
                int leftRank = left.rank;
                int rightRank = right.rank;
                if (leftRank != rightRank) {
                    // Example: ranks 2 and 5 give -3, so the rank 2 candidate sorts first.
                    return leftRank - rightRank;
                }
                // With equal ranks, the lower score sorts first.
                return Float.compare(left.score, right.score);
            }
            default: {
                Comparable comparable = (Comparable) o1;
                return comparable.compareTo((Comparable) o2);
            }
        }
    }
}
