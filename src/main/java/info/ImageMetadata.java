/*
 * Immutable record of one captured frame's result object, its tags and its timestamp;
 * ImageInfoHolder reads the timestamp from it.
 */
package info;

import androidx.camera.core.impl.E0_2;

/** Capture metadata of an image: its capture result, tags and timestamp. */
public final class ImageMetadata {
    public final Object captureResult;
    public final E0_2 tags;
    public final long timestamp;

    public ImageMetadata(Object captureResult, E0_2 tags, long timestamp) {
        this.captureResult = captureResult;
        this.tags = tags;
        this.timestamp = timestamp;
    }
}
