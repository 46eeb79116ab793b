/*
 * Immutable scan result kept for the list and for connecting. address and name are stored apart
 * from device, exactly as the caller passed them.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;

/**
 * One wheel found by the scan: the row shown in the wheel list and the target of connect.
 */
public final class ConnectTarget {
    public final BluetoothDevice device;
    public final String address;
    public final String name;
    public final int rssi;

    public ConnectTarget(BluetoothDevice device, String address, String name, int rssi) {
        this.device = device;
        this.address = address;
        this.name = name;
        this.rssi = rssi;
    }
}
