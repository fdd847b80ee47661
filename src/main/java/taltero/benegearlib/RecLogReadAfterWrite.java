/*
 * Reads back the characteristic that a successful RecLogCharacteristicWrite has just written,
 * reusing that task's gatt, characteristic and address, and reposts itself every 100 ms until the
 * read starts or the device leaves recLogStates.
 */
package taltero.benegearlib;

class RecLogReadAfterWrite implements Runnable {
    final RecLogCharacteristicWrite writeTask;
    
    RecLogReadAfterWrite(RecLogCharacteristicWrite writeTask) {
        this.writeTask = writeTask;
    }
    
    @Override
    public void run() {

        // perform read characteristic.
        if (this.writeTask.poller.bleService.recLogStates.containsKey(this.writeTask.address))
            if (!this.writeTask.gatt.readCharacteristic(this.writeTask.characteristic))
                this.writeTask.poller.bleService.recLogHandler.postDelayed(this, 100);
    }
}
