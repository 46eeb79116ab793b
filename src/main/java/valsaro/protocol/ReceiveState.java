/*
 * Receive automaton states with the same names as FrameState, which the decoder actually uses.
 */
package valsaro.protocol;

public enum ReceiveState {
    unknown,
    started,
    collecting,
    done;

    ReceiveState() {}
}
