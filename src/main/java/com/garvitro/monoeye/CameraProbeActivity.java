package com.garvitro.monoeye;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import androidx.camera.lifecycle.d_2;
import preview.PreviewLayout;

/** Debug screen that binds a CameraX preview to the camera chosen in its list. */
public class CameraProbeActivity extends Activity {
    public d_2 cameraProvider;
    public PreviewLayout previewView;
    public final List cameras = new ArrayList();
    public int cameraIndex;

    public static void showStatus(CameraProbeActivity activity, String status) {
        activity.setTitle(status);
    }
}
