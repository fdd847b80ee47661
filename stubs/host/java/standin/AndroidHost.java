package standin;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;

import taltero.benegearlib.BluetoothLeService;
import taltero.com.benegearhrm.Util.Constants;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the phone that hosts the app, on Robolectric's shadows: it has Bluetooth LE, switched on, grants the
 * app's permissions, and, as Android does for bindService, creates BluetoothLeService and hands its binder to the
 * activity that binds it.
 */
public final class AndroidHost {

    private AndroidHost() {
    }

    public static BluetoothLeService prepare() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // the phone's storage stays where the app's Constants first found it, for every test of the run
        ShadowEnvironment.setExternalStorageDirectory(new File(Constants.storageRoot).getParentFile().getParentFile()
                .getParentFile().toPath());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        Intent bind = new Intent(app, BluetoothLeService.class);
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, BluetoothLeService.class), service.onBind(bind));
        return service;
    }

    /** Lets the given time pass on the main looper, a little at a time, so that the app's worker threads keep up. */
    public static void run(long millis) throws InterruptedException {
        // On a phone looper time is real time; here each 100 ms of it gets 5 ms of sleep, so
        // run(3000) sleeps 150 ms.
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
