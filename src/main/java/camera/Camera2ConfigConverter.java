/*
 * Builder that gathers camera config options into a mutable option set. from copies every option
 * and its value from an existing config into a new builder of kind 0. build hands the gathered
 * options to j0_2.e and wraps the result in p0_2.
 */
package camera;

import androidx.camera.core.impl.c;
import androidx.camera.core.impl.e0_2;
import androidx.camera.core.impl.j0_2;
import androidx.camera.core.impl.p0_2;

/** A CameraX config builder (Preview.Builder, CaptureRequestOptions.Builder): options by kind. */
public final class Camera2ConfigConverter {
    public final int kind;
    public final e0_2 options = e0_2.g();

    public Camera2ConfigConverter(int kind) {
        this.kind = kind;
    }

    public static Camera2ConfigConverter from(j0_2 config) {
        Camera2ConfigConverter builder = new Camera2ConfigConverter(0);
        // Each option is read from config under the same key it is written under, so the copy
        // keeps every value of the source.
        for (Object option : config.c()) builder.options.m((c) option, config.a((c) option));
        return builder;
    }

    public p0_2 build() {
        return new p0_2(j0_2.e(options));
    }
}
