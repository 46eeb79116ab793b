/*
 * Watches notification bytes for a start pattern and records the protocol it implies in
 * AppConfig.instance.protocolType. previous and beforePrevious carry the last two bytes across
 * calls, so a pattern split over two notifications still matches. It decodes nothing and never
 * reports a reading. Light and horn calls go to the GotwayDecoder instance, which is created if
 * there is none.
 */
package valsaro.protocol;

import app.base64url.FrameReceiver;
import app.config.AppConfig;

/**
 * Session for a wheel on the shared Begode/Veteran service before its protocol is known. It
 * watches the notifications for a frame start: 55 AA is Begode, DC 5A 5C Veteran. It then sets
 * the config's protocolType, and BleGattManager switches to that decoder.
 */
public final class GotwayVirtualProtocol extends FrameReceiver {
    public static GotwayVirtualProtocol instance;

    private int previous;
    private int beforePrevious;

    public GotwayVirtualProtocol() {
    }

    @Override
    public final boolean parseBytes(byte[] data) {
        for (byte b : data) {
            int value = b & 0xFF;
            // Each match overwrites protocolType, so the last pattern seen wins; a 55 AA inside
            // other data also counts.
            if (previous == 0x55 && value == 0xAA) {
                AppConfig.instance.protocolType = ProtocolId.GOTWAY;
            } else if (beforePrevious == 0xDC && previous == 0x5A && value == 0x5C) {
                AppConfig.instance.protocolType = ProtocolId.VETERAN;
            }
            beforePrevious = previous;
            previous = value;
        }
        // Always false: detection alone never counts as a reading.
        return false;
    }

    /**
     * Until the protocol is known the Begode commands go out.
     */
    @Override
    public final void setLightMode(int mode) {
        GotwayDecoder.getInstance().setLightMode(mode);
    }

    @Override
    public final void sendHorn() {
        GotwayDecoder.getInstance().sendHorn();
    }
}
