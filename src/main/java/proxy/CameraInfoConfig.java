package proxy;

import image.ImageInfoHolder;

/** One camera image (CameraX's ImageProxy). */
public interface CameraInfoConfig {
    int getWidth();

    int getHeight();

    ImageInfoHolder getImageInfo();
}
