/*
 * Reads back the characteristic that a successful HrRecoveryCharacteristicWrite has just written,
 * reusing that task's gatt, characteristic and address, and reposts itself every 100 ms until the
 * read starts or the device leaves recoveryStates.
 */
package taltero.benegearlib;

class HrRecoveryReadAfterWrite implements Runnable {
    final HrRecoveryCharacteristicWrite writeTask;

    HrRecoveryReadAfterWrite(HrRecoveryCharacteristicWrite writeTask) {
        this.writeTask = writeTask;
    }

    @Override
    public void run() {

        // perform read characteristic.
        if (this.writeTask.poller.bleService.recoveryStates.containsKey(this.writeTask.address))
            if (!this.writeTask.gatt.readCharacteristic(this.writeTask.characteristic))
                this.writeTask.poller.bleService.recoveryHandler.postDelayed(this, 100);
    }
}
