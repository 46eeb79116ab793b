package app.base64url;

import android.content.Context;

/**
 * Base of every wheel decoder (also called WheelSession). R8 merged into it the static helpers of
 * other classes: the licence crypto and the logging statics.
 */
public abstract class FrameReceiver {

    /**
     * Application context for the decoders, set by DeviceConnector.
     */
    public static Context appContext;

    /**
     * Hands one BLE notification to the decoder. True when it completed a reading, so the
     * telemetry is updated.
     */
    public boolean feed(byte[] data) {
        return parseBytes(data);
    }

    public abstract boolean parseBytes(byte[] data);

    /**
     * Light command by mode (Begode, KingSong: 1 on, 0 off). Wheels without modes switch the
     * light on for any mode above 0.
     */
    public void setLightMode(int mode) {
        setLightFlag(mode > 0);
    }

    /**
     * Light on or off. Wheels without a light command ignore it.
     */
    public void setLightFlag(boolean on) {
    }

    /**
     * Sounds the wheel's horn. Wheels without a horn command ignore it.
     */
    public void sendHorn() {
    }
}
