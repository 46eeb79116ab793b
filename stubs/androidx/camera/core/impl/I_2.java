// Stand-in for CameraX's CaptureConfig.Builder.
package androidx.camera.core.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public final class I_2 {
    public int G;
    public final Set I = new HashSet();
    private final e0_2 options = e0_2.g();

    public void c(j0_2 config) {
        for (Object option : config.c()) options.m((c) option, config.a((c) option));
    }

    /**
     * Tags and the capture result stay null here, whereas CameraX's builder builds both from its
     * own state.
     */
    public J_2 d() {
        return new J_2(new ArrayList(I), j0_2.e(options), G, null, null);
    }
}
