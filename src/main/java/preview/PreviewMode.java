package preview;

/** How a preview shows its frames (CameraX's ImplementationMode). */
public enum PreviewMode {
    PERFORMANCE, COMPATIBLE
}
