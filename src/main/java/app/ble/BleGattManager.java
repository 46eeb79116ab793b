/*
 * Feeds incoming notification bytes to the active wheel decoder and serialises outgoing writes.
 * handleResponse passes each packet to the DeviceConnector's wheelSession. It swaps that session
 * when the configured protocol maps to a new WheelModel, and it requests a telemetry update when
 * the decoder signals a complete frame. enqueueWrite queues data, optionally in 20-byte chunks.
 * sendNextChunk sends one chunk at a time, using writeInProgress as a lock and mainHandler for
 * delayed follow-ups, and nothing is sent until gatt and writeCharacteristic are set.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.async.TaskRunnable;

import app.base64url.FrameReceiver;
import app.base64url.MultiTaskRunnable;

import com.garvitro.monoeye.MainActivity;

import java.util.ArrayDeque;
import java.util.UUID;

import valsaro.protocol.GotwayDecoder;
import valsaro.protocol.ProtocolId;
import valsaro.protocol.VeteranWheelProtocol;

import app.config.AppConfig;

public final class BleGattManager {
    /**
     * Standard Client Characteristic Configuration descriptor UUID (0x2902), the descriptor
     * written to enable notifications.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public DeviceHolder connection;
    public BluetoothGatt gatt;
    public boolean splitWrites;
    public BluetoothGattCharacteristic writeCharacteristic;
    public BluetoothGattCharacteristic notifyCharacteristic;
    public boolean writeInProgress;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Pending byte[] chunks, sent head first so a split payload keeps its order.
     */
    public final ArrayDeque writeQueue = new ArrayDeque();

    public final void handleResponse(byte[] data) {
        WheelModel wheelModel;
        DeviceHolder deviceHolder = this.connection;
        if (deviceHolder == null || data == null) {
            return;
        }
        DeviceConnector deviceConnector = deviceHolder.connection;
        FrameReceiver frameReceiver = deviceConnector.wheelSession;
        if (frameReceiver == null) {
            return;
        }
        // feed runs on the session in place before any switch below, so this packet reaches the
        // old decoder; its result decides the telemetry update at the end.
        boolean feed = frameReceiver.feed(data);
        ProtocolId protocolId = AppConfig.instance.protocolType;
        if (protocolId != null) {
            // Takes the first WheelModel whose protocolId equals the configured protocol; no
            // match, or no configured protocol, gives UNKNOWN.
            WheelModel[] values = WheelModel.values();
            int length = values.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    wheelModel = WheelModel.UNKNOWN;
                    break;
                }
                wheelModel = values[i];
                if (wheelModel.protocolId == protocolId) {
                    break;
                } else {
                    i++;
                }
            }
        } else {
            wheelModel = WheelModel.UNKNOWN;
        }
        // Switch the protocol parser when a different wheel model is detected.
        if (wheelModel != WheelModel.UNKNOWN && wheelModel != deviceConnector.model && wheelModel != WheelModel.GOTWAY_VIRTUAL) {
            deviceConnector.model = wheelModel;
            if (wheelModel == WheelModel.VETERAN) {
                if (VeteranWheelProtocol.instance == null) {
                    VeteranWheelProtocol.instance = new VeteranWheelProtocol();
                }
                // VETERAN reuses one lazily created shared protocol object, GOTWAY gets a fresh
                // decoder on each switch, and any other model only updates deviceConnector.model
                // and keeps the current session.
                deviceConnector.wheelSession = VeteranWheelProtocol.instance;
            } else if (wheelModel == WheelModel.GOTWAY) {
                deviceConnector.wheelSession = GotwayDecoder.create();
            }
            AppConfig.instance.getClass();
            // The listener is cast to MainActivity, and getClass throws NullPointerException if it
            // is null, before the new model is posted to the UI thread.
            MainActivity mainActivity = (MainActivity) deviceConnector.listener;
            mainActivity.getClass();
            mainActivity.runOnUiThread(new TaskRunnable(mainActivity, deviceConnector.model, 12, false));
        }
        if (feed) {
            DeviceConnector.updateTelemetry(deviceConnector, AppConfig.instance);
        }
    }

    public final void sendNextChunk() {
        if (this.writeInProgress || this.gatt == null || this.writeCharacteristic == null) {
            return;
        }
        byte[] data = (byte[]) this.writeQueue.poll();
        if (data == null) {
            return;
        }
        this.writeInProgress = true;
        // Use write-without-response when the characteristic supports it.
        int noResponse = this.writeCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        if (noResponse != 0) {
            this.writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        } else {
            this.writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
        boolean written;
        // From API 33 writeCharacteristic takes the value and returns a status int where 0 is
        // success; earlier APIs need setValue first and return a boolean.
        if (Build.VERSION.SDK_INT >= 33) {
            written = this.gatt.writeCharacteristic(this.writeCharacteristic, data, this.writeCharacteristic.getWriteType()) == 0;
        } else {
            this.writeCharacteristic.setValue(data);
            written = this.gatt.writeCharacteristic(this.writeCharacteristic);
        }
        Handler handler = this.mainHandler;
        // A failed write clears the lock and posts a task carrying the same data 40 ms later. A
        // successful no-response write posts a follow-up after 30 ms, while a default write leaves
        // writeInProgress set when this method returns.
        if (!written) {
            this.writeInProgress = false;
            handler.postDelayed(new TaskRunnable(this, data, 2, false), 40L);
        } else if (noResponse != 0) {
            handler.postDelayed(new MultiTaskRunnable(1, this), 30L);
        }
    }

    public final boolean enqueueWrite(byte[] data) {
        if (data == null || data.length == 0) {
            return false;
        }
        // Split into 20-byte chunks when required.
        if (this.splitWrites && data.length > 20) {
            int i = 0;
            while (i < data.length) {
                // Chunk length, for example 45 bytes yields 20 (i=0), 20 (i=20) and min(60,45)-40
                // = 5 (i=40).
                int min = Math.min(i + 20, data.length) - i;
                byte[] chunk = new byte[min];
                System.arraycopy(data, i, chunk, 0, min);
                this.writeQueue.add(chunk);
                i += 20;
            }
        } else {
            this.writeQueue.add(data);
        }
        // Returns true once queued, even if sending must wait for a write in flight or for gatt to
        // be set.
        sendNextChunk();
        return true;
    }
}
