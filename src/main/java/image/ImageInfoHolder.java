/*
 * Wraps capture metadata and exposes its timestamp.
 */
package image;

import info.ImageMetadata;

/** The info of an image, read from its capture metadata. */
public final class ImageInfoHolder {
    public final ImageMetadata metadata;

    public ImageInfoHolder(ImageMetadata metadata) {
        this.metadata = metadata;
    }

    /**
     * Reads through to the metadata on each call, so a null metadata fails here, not at
     * construction.
     */
    public long getTimestamp() {
        return metadata.timestamp;
    }
}
