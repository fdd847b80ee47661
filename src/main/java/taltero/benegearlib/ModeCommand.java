/*
 * Holds a device address, a name and a connected flag for one entry. The address is fixed at
 * creation, while the name and the flag can change.
 */
package taltero.benegearlib;

class ModeCommand
{
    // fields
    final BluetoothLeService service;
    private String address;
    private String name;
    private boolean connected;

    // constructor
    ModeCommand(BluetoothLeService service, String address, String name)
    {
        super();
        connected = false;
        this.service = service;
        this.address = address;
        this.name = name;
    }

    // methods
    final String getAddress()
    {
        return address;
    }

    /**
     * Changing the name also clears the connected flag, so a renamed entry has to be marked
     * connected again.
     */
    void setName(String name)
    {
        this.name = name;
        connected = false;
    }

    void setConnected(boolean connected)
    {
        this.connected = connected;
    }

    final String getName()
    {
        return name;
    }

    final boolean isConnected()
    {
        return connected;
    }
}
