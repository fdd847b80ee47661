/*
 * Ends an aerobic test by building a result summary, broadcasting it and then resetting the test
 * fields on the shared BluetoothLeService. The recovery count is first moved to its default or
 * minimum and then formatted as minutes and seconds. The summary also uses atTestValue and
 * HeartRateTimer data. If a session exists for the test treadmill, it posts
 * TreadmillStopAfterTestTask on atHandler, and that task reaches the service through this object.
 */
package taltero.benegearlib;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

class AerobicTestFinisher implements Runnable
{
    // fields
    final BluetoothLeService service;

    // constructor
    AerobicTestFinisher(BluetoothLeService service)
    {
        this.service = service;
    }

    @Override
    public void run()
    {
        // apply the default and minimum recovery time
        if (service.atTestRetries == 0)
            service.atTestRetries = (60 * 5) / 5 * 2;
        else if (service.atTestRetries < 40)
            service.atTestRetries = 40;

        // Each retry counts as 5 seconds here. The default of 120 retries gives 600 sec, shown as
        // 10 : 00, and the minimum of 40 gives 200 sec, shown as 03 : 20.
        String minutes = String.valueOf((service.atTestRetries * 5) / 60);
        // Pads a single-digit value to two characters; the seconds are padded the same way below.
        if (minutes.length() < 2)
            minutes = "0" + (service.atTestRetries * 5) / 60;
        String seconds = String.valueOf((service.atTestRetries * 5) % 60);
        if (seconds.length() < 2)
            seconds = "0" + (service.atTestRetries * 5) % 60;

        // get the HR data
        int[] heartRates = HeartRateTimer.getHeartRates();

        // send a notification
        Intent notification = new Intent("taltero.bluetooth.le.ACTION_DATA_AVAILABLE");
        notification.putExtra("macAddress", service.activeAddress);
        notification.putExtra("taltero.bluetooth.le.DATA_TYPE", "taltero.bluetooth.le.DATA_TYPE_AT_TEST");

        // With atTestValue 180, the aerobic value is round(153.0) = 153 and the anaerobic value is
        // 189. The reserve subtracts heartRates[0], so that array needs at least one entry.
        notification.putExtra("taltero.bluetooth.le.EXTRA_DATA", "Finish\nAerobic HR: " +
                Math.round(service.atTestValue * .85) + "\nAnaerobic HR: " +
                Math.round(service.atTestValue * 1.05) + "\nHeart Rate Reserve: " +
                (Math.round(service.atTestValue * 1.05) - heartRates[0]) + "\nFitness Level: " +
                HeartRateTimer.getTotal() + "\nRecovery Time: " +
                service.atTestRetries * 5 + " sec " + "\nMinmum Cycle Time: " +
                minutes + " : " + seconds);

        LocalBroadcastManager.getInstance(service.getApplicationContext()).sendBroadcast(notification);

        // stop the test and reset flags
        service.sessions.get(service.activeAddress).setAtStep(0);
        // The test state is cleared only after the message text has been built from atTestRetries
        // and atTestValue. speedTenths returns to 5, not 0.
        service.atTestActive = false;
        service.atTestStarted = false;
        service.atTestRetries = 0;
        service.atTestValue = 0;
        service.atTestStartTime = 0;
        service.speedTenths = 5;
        service.gradeTenths = 0;
        service.speedAckPending = false;
        service.gradeAckPending = false;

        // stop the active treadmill if one exists
        if (service.atTestAddress != null)
        {
            // The stop task looks this session up without a check on each repeat, so it is posted
            // only when the session is in the map.
            if (service.sessions.containsKey(service.atTestAddress))
                service.atHandler.post(new TreadmillStopAfterTestTask(this));
        }
    }
}
