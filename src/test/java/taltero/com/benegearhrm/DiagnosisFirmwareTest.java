/*
 * Tests the diagnosis page: reading device information from a connected sensor, and the
 * firmware-upgrade flow that downloads an image from the FTP server and hands it to DfuService.
 * Each test first runs connectAndOpenDiagnosis, which connects one sensor through the BLE scan
 * dialog and opens the page from the drawer. It then waits with await, which mixes real sleeps
 * with simulated time because the app's worker threads run in real time. Dialogs are found by
 * their message text, and the DFU start is found among the services the application asked to
 * start.
 */
package taltero.com.benegearhrm;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Supplier;

import com.taltero.TalteRoHRM.R;

import no.nordicsemi.android.dfu.DfuBaseService;
import standin.AndroidHost;
import standin.FirmwareFtpServer;
import standin.sensor.DeviceInformation;
import standin.sensor.HeartRateSensor;
import taltero.com.benegearhrm.Service.DfuService;
import taltero.com.benegearhrm.fragment.DiagnosisFragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiagnosisFirmwareTest {
    private static final String ADDRESS = "C0:11:22:33:66:01";
    private static final String NAME = "HRM-D";
    /**
     * The offer compares the sensor's 1.2.0 with the newest version on the server. 1.10.0 beats
     * 1.9.2 only when the parts are compared as numbers (10 > 9), not as text.
     */
    private static final String OFFER = "Device firmware version: 1.2.0\nLatest firmware version: 1.10.0"
            + "\nDo you want to upgrade " + NAME + " firmware?";
    private ActivityController<MainActivity> controller;
    /**
     * Set in connectAndOpenDiagnosis and read by text.
     */
    private MainActivity activity;

    @BeforeClass
    public static void serveFirmware() throws Exception {
        FirmwareFtpServer.start();
    }

    /** Ends the activity as Android does, so that the next test's activity takes the pages over. */
    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Connects a sensor that reports firmware revision 1.2.0, opens the diagnosis page and waits until it shows the
     * device information.
     */
    private void connectAndOpenDiagnosis() throws InterruptedException {
        // the page is a singleton that outlives its activity; an activity another test left running may still hold it
        DiagnosisFragment.instance = null;
        AndroidHost.prepare();
        HeartRateSensor sensor = new HeartRateSensor(ADDRESS, NAME, -50, 70, 71, 72, 73, 74);
        // Gives the sensor the device-information values the page must show; the last one is the
        // firmware revision that the upgrade offer compares.
        new DeviceInformation(sensor, "Acme Sensors", "ECG-100", "SN-0042", "HW-2.1", "1.2.0");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        AndroidHost.run(500);
        // ble_btn opens the scan dialog, and the sensor advertises while it is open so that it is
        // listed at position 0.
        activity.findViewById(R.id.ble_btn).performClick();
        sensor.advertise();
        AndroidHost.run(1500);
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv);
        // The row view is built from the adapter and passed in, since this list is never laid out.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // 3 s lets the connection and the reading of device information run before the dialog is
        // dismissed.
        AndroidHost.run(3000);
        ShadowDialog.getLatestDialog().dismiss();
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        activity.findViewById(R.id.menu_di).performClick();
        // await stops on a non-null value, so the supplier turns an empty firmware revision into
        // null; the page counts as ready once that field has text.
        assertNotNull(await(() -> text(R.id.tv_firmwareRevision).isEmpty() ? null : ""));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Lets time pass (in step with the app's worker threads, which sleep in real time) until the value appears. */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        // Gives up after 20 s of wall-clock time and returns null, which callers turn into a
        // failed assertNotNull.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            T found = value.get();
            if (found != null) {
                return found;
            }
            Thread.sleep(95);
            AndroidHost.run(100);
        }
        return null;
    }

    /** The shown dialog whose tv_message reads the given text. */
    private static Dialog dialogSaying(String message) {
        // Searches all shown dialogs rather than only the latest. The first whose message matches
        // exactly is returned, and null means none has appeared yet.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView view = dialog.findViewById(R.id.tv_message);
            if (view != null && view.getText().toString().equals(message)) {
                return dialog;
            }
        }
        return null;
    }

    private static Intent startedDfu() {
        Intent intent;
        // Each getNextStartedService call consumes one intent, so intents for other services are
        // dropped while searching; the result is null once the queue is empty.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(DfuService.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void diagnosisPageShowsTheDeviceInformationReadFromTheSensor() throws InterruptedException {
        connectAndOpenDiagnosis();
        assertEquals("Acme Sensors", text(R.id.tv_manufacturerName));
        assertEquals("ECG-100", text(R.id.tv_modelNumber));
        assertEquals("SN-0042", text(R.id.tv_serialNumber));
        assertEquals("HW-2.1", text(R.id.tv_hardwareRevision));
        assertEquals("1.2.0", text(R.id.tv_firmwareRevision));
    }

    @Test
    public void upgradeOffersTheNewestFirmwareDownloadsItAndRunsTheDfu() throws Exception {
        connectAndOpenDiagnosis();
        activity.findViewById(R.id.iv_firmwareUpgrade).performClick();

        // the server holds 1.9.2 and 1.10.0; the newest is offered
        Dialog offer = await(() -> dialogSaying(OFFER));
        assertNotNull(offer);
        // iv_tick accepts the offer, which leads to the download and the DFU start.
        offer.findViewById(R.id.iv_tick).performClick();

        Intent dfu = await(DiagnosisFirmwareTest::startedDfu);
        assertNotNull(dfu);
        // The DFU must target the connected sensor, and the file it is given must hold the same
        // bytes as the newest image on the server.
        assertEquals(ADDRESS, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertArrayEquals(Files.readAllBytes(new File("stubs/ftp/Firmware/ECG_1_10_0.zip").toPath()),
                Files.readAllBytes(new File(dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH)).toPath()));

        // the DFU service reports completion as the library does
        Intent completed = new Intent(DfuBaseService.BROADCAST_PROGRESS);
        completed.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, ADDRESS);
        completed.putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.PROGRESS_COMPLETED);
        // Sent through the activity's LocalBroadcastManager, with the same action and extras as
        // the DFU library's progress report.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(completed);
        assertNotNull(await(() -> dialogSaying(NAME + " firmware upgrade succeeded")));
    }

    @Test
    public void decliningTheUpgradeClearsTheCheckingStatus() throws Exception {
        connectAndOpenDiagnosis();
        activity.findViewById(R.id.iv_firmwareUpgrade).performClick();
        // A single 100 ms step is enough for the status to read Checking… before the offer
        // appears.
        AndroidHost.run(100);
        assertEquals("Checking…", text(R.id.tv_pbStatus));
        Dialog offer = await(() -> dialogSaying(OFFER));
        assertNotNull(offer);
        // iv_fork declines the offer; the status view must then be hidden.
        offer.findViewById(R.id.iv_fork).performClick();
        assertNotNull(await(() -> activity.findViewById(R.id.tv_pbStatus).getVisibility() == View.GONE ? "" : null));
    }
}
