/*
 * Wraps an image but reports the size and info given at construction instead of the wrapped
 * image's own.
 */
package proxy;

import android.util.Size;

import image.ImageInfoHolder;

/** An image shown with another size and info (CameraX's SettableImageProxy). */
public final class SettableImageProxy implements ImageProxy {
    public final ImageProxy image;
    public final Size size;
    public final ImageInfoHolder info;

    public SettableImageProxy(ImageProxy image, Size size, ImageInfoHolder info) {
        this.image = image;
        this.size = size;
        this.info = info;
    }

    @Override
    public int getWidth() {
        // Width and height come from size, never from the wrapped image, so a 640x480 size is
        // reported even if the image is 1920x1080.
        return size.getWidth();
    }

    @Override
    public int getHeight() {
        return size.getHeight();
    }

    @Override
    public ImageInfoHolder getImageInfo() {
        return info;
    }
}
