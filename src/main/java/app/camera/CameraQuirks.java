/*
 * Captures whether one camera quirk is present when constructed, then uses that single flag to
 * gate checks over lists of CaptureRequests. The int constructor picks the quirk from the mode,
 * and the QuirkLookup constructor tests for Preview3AThreadCrashQuirk. The flag never changes
 * afterwards. withFlashOffDefaults is static and does not use it.
 */
package app.camera;

import app.licence.QuirkLookup;

import corequirks.SurfaceQuirkRegistry;

import camera2quirks.QuirkRegistry;

import interop.CaptureOptions;

import android.hardware.camera2.CaptureRequest;

import androidx.camera.camera2.internal.compat.quirk.Preview3AThreadCrashQuirk;
import androidx.camera.camera2.internal.compat.quirk.StillCaptureFlashStopRepeatingQuirk;
import androidx.camera.camera2.internal.compat.quirk.TorchIsClosedAfterImageCapturingQuirk;
import androidx.camera.core.impl.I_2;
import androidx.camera.core.impl.J_2;
import androidx.camera.core.impl.P_2;
import androidx.camera.core.impl.e0_2;
import androidx.camera.core.impl.j0_2;
import androidx.camera.core.internal.compat.quirk.SurfaceOrderQuirk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

public final class CameraQuirks {
    public final boolean quirkDetected;

    /**
     * Mode 2 looks up StillCaptureFlashStopRepeatingQuirk and mode 3
     * TorchIsClosedAfterImageCapturingQuirk in QuirkRegistry; any other mode checks
     * SurfaceOrderQuirk in SurfaceQuirkRegistry, and a non-null lookup means present.
     */
    public CameraQuirks(int mode) {
        switch (mode) {
            case 2:
                this.quirkDetected = QuirkRegistry.INSTANCE.get(StillCaptureFlashStopRepeatingQuirk.class) != null;
                break;
            case 3:
                this.quirkDetected = QuirkRegistry.INSTANCE.get(TorchIsClosedAfterImageCapturingQuirk.class) != null;
                break;
            default:
                this.quirkDetected = SurfaceQuirkRegistry.INSTANCE.get(SurfaceOrderQuirk.class) != null;
                break;
        }
    }

    public CameraQuirks(QuirkLookup quirkSettings) {
        this.quirkDetected = quirkSettings.contains(Preview3AThreadCrashQuirk.class);
    }

    // Copies the capture config and forces FLASH_MODE to off.
    public static J_2 withFlashOffDefaults(J_2 captureConfig) {
        I_2 builder = new I_2();
        builder.G = captureConfig.c;
        // Entries of captureConfig.a are added to builder.I as a HashSet, so equal entries
        // collapse to one.
        Iterator it = Collections.unmodifiableList(captureConfig.a).iterator();
        while (it.hasNext()) {
            ((HashSet) builder.I).add((P_2) it.next());
        }
        builder.c(captureConfig.b);
        // The FLASH_MODE_OFF option is built in its own fresh bundle and passed to builder.c after
        // captureConfig.b.
        e0_2 bundle = e0_2.g();
        CaptureRequest.Key<Integer> key = CaptureRequest.FLASH_MODE;
        Integer num = CaptureRequest.FLASH_MODE_OFF;
        bundle.m(CaptureOptions.optionFor(key), num);
        builder.c(new CaptureOptions(9, j0_2.e(bundle)));
        return builder.d();
    }

    /**
     * This returns true only if the quirk is present, isStillCapture is set and some request has
     * FLASH_MODE_TORCH. Requests without FLASH_MODE are skipped.
     */
    public boolean isTorchRequested(ArrayList requests, boolean isStillCapture) {
        // With the flag or isStillCapture false the list is never read, so the result is false
        // whatever the list holds; otherwise the first TORCH match ends the scan.
        if (this.quirkDetected && isStillCapture) {
            Iterator<CaptureRequest> it = requests.iterator();
            while (it.hasNext()) {
                Integer flashMode = it.next().get(CaptureRequest.FLASH_MODE);
                if (flashMode != null && flashMode.intValue() == CaptureRequest.FLASH_MODE_TORCH) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the quirk is present, isStillCapture is set and some request has the AE mode
     * ON_AUTO_FLASH or ON_ALWAYS_FLASH.
     */
    public boolean hasAutoFlashAeMode(ArrayList requests, boolean isStillCapture) {
        if (this.quirkDetected && isStillCapture) {
            Iterator<CaptureRequest> it = requests.iterator();
            while (it.hasNext()) {
                // Every request must carry CONTROL_AE_MODE here, since its value is unboxed with
                // intValue; an empty list gives false.
                int aeMode = it.next().get(CaptureRequest.CONTROL_AE_MODE).intValue();
                if (aeMode == CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH || aeMode == CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH) {
                    return true;
                }
            }
        }
        return false;
    }
}
