package app.base64url;

/**
 * Base of every wheel decoder (also called WheelSession). R8 merged into it the static helpers of
 * other classes: the licence crypto and the logging statics.
 */
public abstract class FrameReceiver {
}
