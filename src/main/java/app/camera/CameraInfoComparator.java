/*
 * Comparator that sorts e_2 entries by the Class stored in their a.j, using a three-level rank.
 */
package app.camera;

import android.media.MediaCodec;

import androidx.camera.core.impl.e_2;

import java.util.Comparator;

public final class CameraInfoComparator implements Comparator {
    public final CameraQuirks quirks;

    public CameraInfoComparator(CameraQuirks quirks) {
        this.quirks = quirks;
    }

    // Orders entries LegacyCameraUseCase first, MediaCodec last, everything else in between.
    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        e_2 firstOutput = (e_2) first;
        e_2 secondOutput = (e_2) second;
        this.quirks.getClass();
        Class<?> firstClass = firstOutput.a.j;
        // Ranks are 0, 1 or 2, so the result lies between -2 and 2, for example a
        // LegacyCameraUseCase entry against a MediaCodec one gives 0 - 2 = -2; quirks is only
        // null-checked, never consulted.
        int firstRank = firstClass == MediaCodec.class ? 2 : firstClass == LegacyCameraUseCase.class ? 0 : 1;
        Class<?> secondClass = secondOutput.a.j;
        return firstRank - (secondClass == MediaCodec.class ? 2 : secondClass == LegacyCameraUseCase.class ? 0 : 1);
    }
}
