/*
 * NotifyEnableTask posts this task for a notify-capable characteristic, and it reaches the
 * service, address, gatt and enable flag through that owner.
 */
package taltero.benegearlib;

import android.bluetooth.BluetoothGattDescriptor;

/**
 * Writes the notification enable or disable value to the client config descriptor, then reads it
 * back.
 */
class DescriptorWriteTask implements Runnable
{
    // fields
    final NotifyEnableTask owner;
    final BluetoothGattDescriptor descriptor;

    DescriptorWriteTask(NotifyEnableTask owner, BluetoothGattDescriptor descriptor)
    {
        this.owner = owner;
        this.descriptor = descriptor;
    }

    @Override
    public void run()
    {
        if (owner.service.sessions.containsKey(owner.address))
        {
            descriptor.setValue(owner.enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            // The read-back is queued only after the write is accepted. A refused write reposts
            // this task after 500 ms, and nothing runs once the session for the address is
            // removed.
            if (owner.gatt.writeDescriptor(descriptor))
                owner.service.commandHandler.post(new DescriptorReadTask(this));
            else
                owner.service.commandHandler.postDelayed(this, 500);
        }
    }
}
