/*
 * Dispatches each timer run to the poll method of the decoder it was given, chosen by kind. The
 * cast happens on every run, so a decoder that does not match its kind fails with
 * ClassCastException when the timer fires.
 */
package valsaro.protocol;

import java.util.TimerTask;

/**
 * Timer task that asks a wheel for its data, chosen by kind: 0 InMotion, 1 InMotion V2,
 * 2 Valsaro Z. DeviceConnector runs it every 25 ms.
 */
public final class PollTask extends TimerTask {
    /**
     * Held as Object so one task type can carry any of the three decoders.
     */
    public final Object decoder;
    public final int kind;

    public PollTask(Object decoder, int kind) {
        this.decoder = decoder;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Any kind other than 0 or 1 takes the ValsaroZDecoder branch.
        switch (kind) {
            case 0:
                ((InMotionDecoder) decoder).poll();
                return;
            case 1:
                ((InMotionV2Decoder) decoder).poll();
                return;
            default:
                ((ValsaroZDecoder) decoder).poll();
                return;
        }
    }
}
