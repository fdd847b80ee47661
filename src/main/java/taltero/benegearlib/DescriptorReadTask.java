/*
 * Reads back the descriptor written by its DescriptorWriteTask, retrying every 500 ms while the
 * read is refused and the device session still exists.
 */
package taltero.benegearlib;

class DescriptorReadTask implements Runnable
{
    // field
    final DescriptorWriteTask owner;

    DescriptorReadTask(DescriptorWriteTask owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        if (owner.owner.service.sessions.containsKey(owner.owner.address))
        {
            if (!owner.owner.gatt.readDescriptor(owner.descriptor))
                owner.owner.service.commandHandler.postDelayed(this, 500);
        }
    }
}
