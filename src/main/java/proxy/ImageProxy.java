/*
 * Contract for one camera image: its size and its info.
 */
package proxy;

import image.ImageInfoHolder;

/** One camera image (CameraX's ImageProxy). */
public interface ImageProxy {
    int getWidth();

    int getHeight();

    ImageInfoHolder getImageInfo();
}
