package taltero.benegearlib;

import android.os.Binder;

/**
 * The binder that onBind hands to local clients; it gives them the service itself.
 */
class LocalBinder extends Binder {
    final BluetoothLeService service;

    LocalBinder(BluetoothLeService service) {
        this.service = service;
    }

    /**
     * Works only for clients in the same process as the service.
     */
    BluetoothLeService getService() {
        return service;
    }
}
