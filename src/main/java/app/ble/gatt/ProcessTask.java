/*
 * Runnable that calls processNext on its device when run.
 */
package app.ble.gatt;

class ProcessTask implements Runnable {

    final BleDevice device;

    ProcessTask(BleDevice device) {
        this.device = device;
    }

    public void run() {
        device.processNext();
    }
}
