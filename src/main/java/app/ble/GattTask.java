/*
 * Runs one DeviceConnector action chosen by mode: 0 queues the single byte "N" through
 * sessionState.enqueueWrite, 1 stops scanning, and 2 or any other value sends the init command, so
 * unknown modes fall back to init.
 */
package app.ble;

public final class GattTask implements Runnable {
    public final int mode;
    public final DeviceConnector owner;

    public GattTask(DeviceConnector owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                this.owner.sessionState.enqueueWrite("N".getBytes());
                return;
            case 1:
                this.owner.stopScan();
                return;
            case 2:
                DeviceConnector.sendInitCommand(this.owner);
                return;
            default:
                DeviceConnector.sendInitCommand(this.owner);
                return;
        }
    }
}
