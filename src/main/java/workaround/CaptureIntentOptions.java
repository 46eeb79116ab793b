/*
 * Plain mutable flags; both are false until a workaround sets them.
 */
package workaround;

/** Capture intents that device workarounds ask for. */
public final class CaptureIntentOptions {
    public boolean previewIntentForRecord;
    public boolean stillCaptureIntentForVideoSnapshot;
}
