/*
 * Drives the test treadmill from atHandler, repeating every 500 ms. It finds the treadmill
 * characteristic on the session at atTestAddress and writes either the start command or a speed or
 * grade setpoint. Which command it sends depends on the session's treadmill state and on the
 * speedAckPending and gradeAckPending flags held by the service. The loop ends only when a stop
 * task removes service.setpointTask from atHandler, so that field must hold this instance.
 */
package taltero.benegearlib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.List;
import java.util.UUID;

class TreadmillSetpointTask implements Runnable
{
    // fields
    final BluetoothLeService service;

    // constructor
    TreadmillSetpointTask(BluetoothLeService service)
    {
        this.service = service;
    }

    @Override
    public void run()
    {
        // With no test address or no session for it, nothing is written, but the task still
        // reposts and waits for the session to appear.
        if (service.atTestAddress != null &&
                service.sessions.containsKey(service.atTestAddress))
        {
            BluetoothGatt gatt = service.sessions.get(service.atTestAddress).getGatt();
            if (gatt != null)
            {
                List<BluetoothGattService> services = gatt.getServices();
                if (services != null && services.size() > 0)
                {
                    // find the treadmill service
                    for (BluetoothGattService bluetoothGattService : services)
                    {
                        UUID uuid = bluetoothGattService.getUuid();
                        // UUID.toString() gives lowercase hex, so the constant must be written in
                        // that form to match.
                        if (uuid.toString().equals(GattUuids.TREADMILL_SERVICE))
                        {
                            // find the treadmill characteristic
                            List<BluetoothGattCharacteristic> characteristics = bluetoothGattService.getCharacteristics();
                            for (BluetoothGattCharacteristic bluetoothGattCharacteristic : characteristics)
                            {
                                uuid = bluetoothGattCharacteristic.getUuid();
                                if (uuid.toString().equals(GattUuids.TREADMILL_CHARACTERISTIC))
                                {
                                    // In state 1 setpoints are sent; in any other state the start
                                    // command is resent on each tick.
                                    if (service.sessions.get(service.atTestAddress).getTreadmillState() == 1)
                                    {
                                        // Speed takes priority when both acks are pending, so the
                                        // grade goes out only on ticks after the speed flag
                                        // clears. A pending command is rewritten every 500 ms
                                        // until its flag is cleared, and nothing is sent when
                                        // neither flag is set.
                                        if (service.speedAckPending)
                                        {
                                            // send the speed command with the current speed at byte 10
                                            Log.d("log", "Setting Treadmill speed.");
                                            // The template is copied so the shared command array
                                            // keeps its bytes, and it must be at least 11 bytes
                                            // long. The byte cast keeps only the low 8 bits, so a
                                            // value of 300 would be sent as 44.
                                            byte[] setpointCommand= new byte[service.treadmillSpeedCommand.length];
                                            System.arraycopy(service.treadmillSpeedCommand, 0, setpointCommand, 0, setpointCommand.length);
                                            setpointCommand[10] = (byte)service.speedTenths;
                                            bluetoothGattCharacteristic.setValue(setpointCommand);
                                            gatt.writeCharacteristic(bluetoothGattCharacteristic);
                                        } else if (service.gradeAckPending)
                                        {
                                            // send the grade command with the current grade at byte 10
                                            Log.d("log", "Setting Treadmill grade.");
                                            byte[] setpointCommand= new byte[service.treadmillGradeCommand.length];
                                            System.arraycopy(service.treadmillGradeCommand, 0, setpointCommand, 0, setpointCommand.length);
                                            setpointCommand[10] = (byte)service.gradeTenths;
                                            bluetoothGattCharacteristic.setValue(setpointCommand);
                                            gatt.writeCharacteristic(bluetoothGattCharacteristic);
                                        }
                                    } else
                                    {
                                        // start the treadmill
                                        Log.d("log", "Treadmill start.");
                                        bluetoothGattCharacteristic.setValue(service.treadmillStartCommand);
                                        gatt.writeCharacteristic(bluetoothGattCharacteristic);
                                    }

                                    // Only the first matching characteristic and service are used.
                                    // The write result is not checked, because the next tick
                                    // writes again.
                                    break;
                                }
                            }

                            break;
                        }
                    }
                }
            }
        }

        // re-schedule this task
        service.atHandler.postDelayed(this, 500);
    }
}
