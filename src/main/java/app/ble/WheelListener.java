package app.ble;

/**
 * Receiver of the connector's events. MainActivity implements it; the connector casts it back to
 * MainActivity to reach the UI.
 */
public interface WheelListener {
}
