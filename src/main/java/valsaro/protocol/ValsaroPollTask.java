/*
 * Builds one Frame per run from ValsaroDecoder's static state and sends it through
 * AppConfig.instance.sendCommand. This task and the decoder share only the statics pendingFrames
 * and lastFrameKind: this task sets pendingFrames to 1 when it sends and counts it up while
 * waiting, and lastFrameKind chooses the next register.
 */
package valsaro.protocol;

import app.config.AppConfig;

import java.util.TimerTask;

/**
 * Timer task that asks a Valsaro (55 AA) for its data every 25 ms. It asks the key generator for
 * the scramble key once, then reads the serial number until one arrives, then the firmware
 * version, then the live-data registers in turn. After a request it waits for the answer (the
 * decoder zeroes pendingFrames) or 8 runs (200 ms).
 */
public final class ValsaroPollTask extends TimerTask {
    /**
     * Address byte of a request from the app to the controller.
     */
    private static final int TO_CONTROLLER = 0x20;
    private static final ResponseCode[] LIVE = {ResponseCode.LiveData, ResponseCode.LiveData2,
            ResponseCode.LiveData3, ResponseCode.LiveData4, ResponseCode.LiveData5};

    public final ValsaroDecoder decoder;
    /**
     * Index into LIVE, counted up on each live request.
     */
    private int next;
    private boolean keyAsked;

    public ValsaroPollTask(ValsaroDecoder decoder) {
        this.decoder = decoder;
    }

    @Override
    public final void run() {
        // pendingFrames 0 means no answer is awaited. After a send it is 1; the next seven runs
        // count it up to 8 and return, so the eighth run after the request sends again, 8 × 25 ms
        // = 200 ms later.
        if (ValsaroDecoder.pendingFrames > 0 && ValsaroDecoder.pendingFrames < 8) {
            ValsaroDecoder.pendingFrames++;
            return;
        }
        Frame frame = new Frame();
        // Only the first run of a task asks for the key; a new task asks again.
        if (!keyAsked) {
            // A wheel that hands out no key leaves it zero, so its frames stay plain.
            keyAsked = true;
            frame.source = DeviceId.KeyGenerator.getValue();
            frame.target = CommandType.GetKey.getValue();
            frame.command = ParameterId.GetKey.getValue();
            frame.payload = new byte[0];
        } else {
            ResponseCode register;
            // The decoder's lastFrameKind chooses: 0 repeats the serial-number request, 1 moves on
            // to the firmware, and anything else cycles through the live registers.
            if (ValsaroDecoder.lastFrameKind == 0) {
                register = ResponseCode.SerialNumber;
            } else if (ValsaroDecoder.lastFrameKind == 1) {
                register = ResponseCode.Firmware;
            } else {
                // Cycles LiveData through LiveData5: next 0 to 4, then 5 wraps back to LiveData.
                register = LIVE[next++ % LIVE.length];
            }
            frame.source = TO_CONTROLLER;
            frame.target = CommandType.Read.getValue();
            frame.command = register.getValue();
            // The one payload byte is the register's length, for example 32 for LiveData.
            frame.payload = new byte[] {(byte) register.length};
        }
        // length is the payload size plus 2: 3 for a register read and 2 for the key request.
        frame.length = frame.payload.length + 2;
        // Marks a request as outstanding before it is sent.
        ValsaroDecoder.pendingFrames = 1;
        AppConfig.instance.sendCommand(frame.encode());
    }
}
