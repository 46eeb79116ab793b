/*
 * The two choices of view for drawing frames; PreviewLayout starts with SURFACE.
 */
package preview;

/** Which view shows a preview's frames: a SurfaceView or a TextureView. */
public enum PreviewMode {
    SURFACE, TEXTURE
}
