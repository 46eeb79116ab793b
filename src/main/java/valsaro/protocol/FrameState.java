package valsaro.protocol;

/**
 * States of the receive automaton in ValsaroDecoder.
 */
public enum FrameState {
    unknown,
    started,
    collecting,
    done;

    FrameState() {}
}
