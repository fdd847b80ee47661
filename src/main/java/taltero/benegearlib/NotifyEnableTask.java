/*
 * Turns notifications on or off for one characteristic and then starts the follow-up chain. That
 * chain is a DescriptorWriteTask for the client config descriptor and, for the waveform
 * characteristic, a delayed CharacteristicReadTask. Both follow-up tasks reach the service,
 * address, gatt and enable flag through this task.
 */
package taltero.benegearlib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

class NotifyEnableTask implements Runnable
{
    // fields
    final BluetoothLeService service;
    final String address;
    final BluetoothGatt gatt;
    final BluetoothGattCharacteristic characteristic;
    final boolean enable;

    NotifyEnableTask(BluetoothLeService service, String address, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable)
    {
        this.service = service;
        this.address = address;
        this.gatt = gatt;
        this.characteristic = characteristic;
        this.enable = enable;
    }

    @Override
    public void run()
    {
        if (service.sessions.containsKey(address))
        {
            // setCharacteristicNotification only changes the local Android setting; the descriptor
            // write posted below is what informs the device. A false result reposts this task
            // after 500 ms.
            if (gatt.setCharacteristicNotification(characteristic, enable))
            {
                // check for characteristic descriptor
                int properties = characteristic.getProperties();
                // Only characteristics with the NOTIFY property get the descriptor write.
                if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)
                {
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GattUuids.CLIENT_CONFIG_DESCRIPTOR));
                    // A characteristic without that descriptor gets no descriptor write, but the
                    // waveform check below still runs.
                    if (descriptor != null)
                        service.commandHandler.post(new DescriptorWriteTask(this, descriptor));

                    // only devices whose type is 0 get the follow-up read
                    if (BluetoothLeService.waveformUuid.equals(characteristic.getUuid()))
                        if (service.sessions.get(address).getDevice().getType() == 0)
                        {
                            // Because of the 500 ms delay, this read runs after the descriptor
                            // write that was posted just above on the same commandHandler.
                            service.commandHandler.postDelayed(new CharacteristicReadTask(this), 500);
                        }
                }
            } else
                service.commandHandler.postDelayed(this, 500);
        }
    }
}
