package app.camera;

import android.media.MediaCodec;

import androidx.camera.core.impl.e_2;

import java.util.Comparator;

import app.camera.LegacyCameraUseCase;

public final class CameraInfoComparator implements Comparator {
    public final CameraQuirks quirks;

    public CameraInfoComparator(CameraQuirks cameraQuirks) {
        this.quirks = cameraQuirks;
    }

    // Orders entries LegacyCameraUseCase first, MediaCodec last, everything else in between.
    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        e_2 cameraInfo1 = (e_2) obj;
        e_2 cameraInfo2 = (e_2) obj2;
        this.quirks.getClass();
        Class<?> cls = cameraInfo1.a.j;
        // Ranks are LegacyCameraUseCase 0, other 1 and MediaCodec 2. The difference always lies in
        // -2..2, so the subtraction cannot overflow. For example, Legacy against MediaCodec gives
        // 0 - 2 = -2.
        int i = cls == MediaCodec.class ? 2 : cls == LegacyCameraUseCase.class ? 0 : 1;
        Class<?> cls2 = cameraInfo2.a.j;
        return i - (cls2 == MediaCodec.class ? 2 : cls2 == LegacyCameraUseCase.class ? 0 : 1);
    }
}
