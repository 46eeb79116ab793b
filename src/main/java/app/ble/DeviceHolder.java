/*
 * Holds one DeviceConnector, read by BleGattManager.handleResponse to reach the session.
 */
package app.ble;

public final class DeviceHolder {
    public final DeviceConnector connection;

    public DeviceHolder(DeviceConnector currentConnection) {
        this.connection = currentConnection;
    }
}
