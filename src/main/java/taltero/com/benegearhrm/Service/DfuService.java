/*
 * Plugs the Nordic DFU background service into the app so that its progress notification opens
 * MainActivity when tapped.
 */
package taltero.com.benegearhrm.Service;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

import taltero.com.benegearhrm.MainActivity;

public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return MainActivity.class;
    }
}
