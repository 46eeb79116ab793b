/*
 * Scan callback that records each newly seen device by address, pushes the updated list to the UI,
 * and starts a connection when a scanned address matches DeviceConnector.filterText.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.text.TextUtils;

import app.async.TaskRunnable;

import com.garvitro.monoeye.MainActivity;

import java.util.ArrayList;

public final class BleScanCallback extends ScanCallback {
    public final DeviceConnector connection;

    public BleScanCallback(DeviceConnector deviceConnector) {
        this.connection = deviceConnector;
    }

    @Override // android.bluetooth.le.ScanCallback
    public final void onScanFailed(int errorCode) {
        DeviceConnector deviceConnector = this.connection;
        deviceConnector.listener.getClass();
        // Only the scanning flag is reset; errorCode is not inspected.
        deviceConnector.scanning = false;
    }

    @Override // android.bluetooth.le.ScanCallback
    public final void onScanResult(int callbackType, ScanResult scanResult) {
        BluetoothDevice device = scanResult.getDevice();
        if (device == null) {
            return;
        }
        int rssi = scanResult.getRssi();
        String name = device.getName();
        if (TextUtils.isEmpty(name)) {
            name = "Unknown";
        }
        String address = device.getAddress();
        ConnectTarget connectTarget = new ConnectTarget(device, address, name, rssi);
        DeviceConnector deviceConnector = this.connection;
        // Later results for an address already in scanResults neither replace the stored target
        // nor refresh the UI, so the saved RSSI is the first one seen.
        if (!deviceConnector.scanResults.containsKey(address)) {
            deviceConnector.scanResults.put(address, connectTarget);
            ArrayList results = new ArrayList(deviceConnector.scanResults.values());
            MainActivity mainActivity = (MainActivity) deviceConnector.listener;
            mainActivity.getClass();
            mainActivity.runOnUiThread(new TaskRunnable(mainActivity, results, 11, false));
        }
        // Auto-connect to the requested address once it shows up in the scan.
        if (TextUtils.isEmpty(deviceConnector.filterText) || !deviceConnector.filterText.equalsIgnoreCase(address) || deviceConnector.connecting) {
            return;
        }
        // filterText is cleared before connect, so only the first matching result connects; the
        // check also runs for repeat sightings, so an already listed address still triggers it.
        deviceConnector.filterText = "";
        deviceConnector.connect(connectTarget);
    }
}
