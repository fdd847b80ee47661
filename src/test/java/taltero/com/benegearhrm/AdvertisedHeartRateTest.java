/*
 * Drives the advertised heart-rate page end to end under Robolectric. Each test builds
 * MainActivity, opens the page from the drawer, adds sensors through the scan dialog and then
 * checks grid cells, the Wi-Fi list, the recording export or readings from the cloud server. Time
 * moves only through AndroidHost.run, so every wait is a loop of run steps checked against a
 * condition. Each test gets its own CloudServer, whose URL reaches the app through the
 * cloud.baseUrl system property, and the page's static instance is reset so that no test sees a
 * page bound to an earlier activity.
 */
package taltero.com.benegearhrm;

import android.app.Dialog;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.taltero.TalteRoHRM.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import jxl.Sheet;
import jxl.Workbook;
import standin.AndroidHost;
import standin.cloud.CloudServer;
import standin.sensor.HeartRateSensor;
import standin.sensor.RecordLogStore;
import standin.sensor.VendorAdvertisement;
import taltero.com.benegearhrm.Util.Constants;
import taltero.com.benegearhrm.fragment.AdHrFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdvertisedHeartRateTest {
    /**
     * Created in setUp and stopped in tearDown, one per test.
     */
    private CloudServer cloud;
    /**
     * Set by openPage; tearDown takes the activity through pause, stop and destroy only when it is
     * set.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudServer();
        // Published before any activity is built, so the server's address is in place when the
        // page starts; tearDown clears it again so it does not leak into later tests in the same
        // JVM.
        System.setProperty("cloud.baseUrl", cloud.baseUrl());
        // a new process: the page's shared instance does not outlive the activity of an earlier test
        AdHrFragment.instance = null;
        AndroidHost.prepare();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Runs the activity through the rest of its lifecycle before the server is stopped.
            controller.pause().stop().destroy();
        }
        cloud.stop();
        System.clearProperty("cloud.baseUrl");
    }

    /** Starts the app and opens the advertised-HR page from the drawer. */
    private MainActivity openPage() throws InterruptedException {
        // setup() takes the activity through create, start and resume; the 500 ms run then lets
        // posted start-up work finish before the drawer is opened.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        AndroidHost.run(500);
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        // Tapping the drawer item switches to the advertised-HR page; the 300 ms run lets the
        // switch complete so that page() finds its view.
        activity.findViewById(R.id.menu_ah).performClick();
        AndroidHost.run(300);
        return activity;
    }

    /** Taps "add devices" and, in the scan list that opens while the sensor advertises, the given row; then closes the list. */
    private void addSensor(MainActivity activity, Runnable advertising, int row) throws Exception {
        page(activity).findViewById(R.id.tv_addDevice).performClick();
        AndroidHost.run(300);
        // The sensor advertises only after the scan list has had 300 ms to open, so the dialog is
        // already scanning when it is heard.
        advertising.run();
        Dialog scanList = ShadowDialog.getLatestDialog();
        ListView rows = (ListView) scanList.findViewById(R.id.lv);
        // Waits up to 5 s for the wanted row; the exact count check then requires every sensor
        // seen before to still be listed once, with nothing extra. For row 1, the list must hold
        // exactly two rows.
        runUntil(() -> rows.getAdapter().getCount() > row, 5000);
        assertEquals(row + 1, rows.getAdapter().getCount());
        // Tapping a row toggles the sensor on the page: the cloud test taps the same row twice and
        // expects the sensor to be registered and then removed.
        shadowOf(rows).performItemClick(row);
        AndroidHost.run(300);
        // cancel closes the dialog as a back press would; the run that follows lets the page react
        // to the close.
        scanList.cancel();
        AndroidHost.run(300);
    }

    /** Lets time pass until the condition holds, at most the given time. */
    private static void runUntil(Callable<Boolean> condition, long millis) throws Exception {
        // Checks the condition before each 100 ms step, so a condition that already holds costs no
        // time. On timeout it returns silently and callers assert afterwards; 5000 allows at most
        // 50 steps.
        for (long t = 0; t < millis && !condition.call(); t += 100) {
            AndroidHost.run(100);
        }
    }

    private static View page(MainActivity activity) {
        // Root view of the advertised-HR page, looked up fresh on each call.
        return activity.getAdFragment().getView();
    }

    private static String gridText(MainActivity activity, int position, int id) {
        GridView grid = (GridView) page(activity).findViewById(R.id.gv_dev);
        // Asks the adapter for a new cell with no recycled view, so the text comes straight from
        // the adapter's data without the grid being laid out.
        View cell = grid.getAdapter().getView(position, null, grid);
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    @Test
    public void phoneModeShowsTheAdvertisedReadingsOfAddedSensors() throws Exception {
        // one sensor advertises its rate in the standard heart-rate service, the other its readings in the vendor's
        HeartRateSensor standard = new HeartRateSensor("C4:7C:8D:60:10:01", "HRM-1", -55, 72);
        HeartRateSensor vendor = new HeartRateSensor("C4:7C:8D:60:10:02", "HRM-2", -60);
        // Wrapped in a Runnable so that addSensor and the test can repeat the same vendor packet.
        // Of the values after -60, the grid is later expected to show 64 as battery, 91 as heart
        // rate and 1234 as steps.
        Runnable vendorAdvertising = () -> VendorAdvertisement.advertise(vendor.getDevice(), "HRM-2", -60, 64, 91, 1234);
        MainActivity activity = openPage();
        addSensor(activity, standard::advertise, 0);
        addSensor(activity, vendorAdvertising, 1);
        // Both sensors advertise again once they are on the page, and 1500 ms lets the grid pick
        // up the readings before the cells are read.
        standard.advertise();
        vendorAdvertising.run();
        AndroidHost.run(1500);
        assertEquals("HRM-1", gridText(activity, 0, R.id.tv_devName));
        assertEquals("72", gridText(activity, 0, R.id.tv_hr));
        assertEquals("HRM-2", gridText(activity, 1, R.id.tv_devName));
        assertEquals("91", gridText(activity, 1, R.id.tv_hr));
        assertEquals("1234", gridText(activity, 1, R.id.tv_step));
        assertEquals("64", gridText(activity, 1, R.id.tv_battery));
    }

    @Test
    public void aNetworkChosenInTheWifiListIsNoLongerJoinedOnceTheListIsClosed() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        ScanResult cafe = new ScanResult();
        cafe.SSID = "Cafe";
        cafe.BSSID = "00:11:22:33:44:55";
        cafe.capabilities = "[ESS]";
        // Robolectric's WifiManager shadow returns this one open network from the scan, so the
        // Wi-Fi list has a single row at position 0.
        shadowOf(wifi).setScanResults(Collections.singletonList(cafe));
        MainActivity activity = openPage();
        page(activity).findViewById(R.id.iv_wifi).performClick();
        AndroidHost.run(300);
        Dialog list = ShadowDialog.getLatestDialog();
        shadowOf((ListView) list.findViewById(R.id.lv)).performItemClick(0);
        AndroidHost.run(300);
        // A network configuration stores the SSID within double quotes, so choosing the row shows
        // up as Cafe with the quotes around it.
        assertEquals("\"Cafe\"", wifi.getConfiguredNetworks().get(0).SSID);
        list.cancel();
        AndroidHost.run(300);
        // The network is removed here, after the list has closed. The 12 s that follow give the
        // app time to add it again, which the empty list at the end rules out.
        wifi.removeNetwork(wifi.getConfiguredNetworks().get(0).networkId);
        AndroidHost.run(12000);
        assertEquals(Collections.emptyList(), wifi.getConfiguredNetworks());
    }

    @Test
    public void cloudModeRegistersAddedAndRemovedSensorsAndShowsTheirRealtimeReadings() throws Exception {
        HeartRateSensor sensor = new HeartRateSensor("C4:7C:8D:60:10:01", "HRM-1", -55, 72);
        // The reading is keyed by the address with its colons removed, the same string
        // cloud.sensors() later returns. Its last value, 3725, is shown as 01:02:05, since 3725 s
        // is 1 h, 2 min and 5 s.
        cloud.setReading("C47C8D601001", 75, 88, 3, 2, 3725);
        final MainActivity activity = openPage();
        // Switches to cloud mode before any sensor is added, so that the sensor added next is
        // registered with the server.
        page(activity).findViewById(R.id.iv_mode).performClick();
        addSensor(activity, sensor::advertise, 0);
        runUntil(() -> "75".equals(gridText(activity, 0, R.id.tv_hr)), 5000);
        assertEquals(Collections.singletonList("C47C8D601001"), cloud.sensors());
        assertEquals("75", gridText(activity, 0, R.id.tv_hr));
        assertEquals("88", gridText(activity, 0, R.id.tv_battery));
        assertEquals("01:02:05", gridText(activity, 0, R.id.tv_exerciseTime));

        // Tapping the same scan row again removes the sensor, which must then be unregistered
        // within 3 s.
        addSensor(activity, sensor::advertise, 0);
        runUntil(() -> cloud.sensors().isEmpty(), 3000);
        assertEquals(Collections.emptyList(), cloud.sensors());
    }

    /** Opens the page in cloud mode and adds a sensor, whose realtime heart rate 70 then shows. */
    private MainActivity openCloudPageWithASensor() throws Exception {
        HeartRateSensor sensor = new HeartRateSensor("C4:7C:8D:60:10:01", "HRM-1", -55, 72);
        // A realtime heart rate of 70 marks the moment the sensor shows up. Later tests wait for a
        // first charted value other than 70 to see batch data replace it.
        cloud.setReading("C47C8D601001", 70, 88, 3, 2, 60);
        final MainActivity activity = openPage();
        page(activity).findViewById(R.id.iv_mode).performClick();
        addSensor(activity, sensor::advertise, 0);
        runUntil(() -> "70".equals(gridText(activity, 0, R.id.tv_hr)), 5000);
        return activity;
    }

    @Test
    public void sensorsAddedInTwoGoesArePolledOnceASecond() throws Exception {
        MainActivity activity = openCloudPageWithASensor();
        HeartRateSensor second = new HeartRateSensor("C4:7C:8D:60:10:02", "HRM-2", -60, 80);
        addSensor(activity, second::advertise, 1);
        // Counts only the requests made after both sensors are on the page.
        int before = cloud.realtimeRequests();
        for (int s = 0; s < 10; s++) {
            AndroidHost.run(1000);
            // The real 100 ms sleep lets app threads that work in wall-clock time keep up with
            // each simulated second.
            Thread.sleep(100);
        }
        // Ten seconds at one request a second for both sensors together give about 10, and 13
        // leaves slack. One poller per added sensor, each running once a second, would make about
        // 20 and fail.
        assertTrue(cloud.realtimeRequests() - before <= 13);
    }

    @Test
    public void aRecordedBatchBegunBeforeTheRecordingIsChartedFromItsFirstHeartRate() throws Exception {
        MainActivity activity = openCloudPageWithASensor();
        page(activity).findViewById(R.id.iv_rec).performClick();
        // Converts the start from milliseconds to whole seconds and subtracts
        // Constants.epoch2000Seconds, the time base that setHeartRates is given.
        long recStart = activity.getAdFragment().getRecStartTime() / 1000 - Constants.epoch2000Seconds;
        // a heart rate every 2 s from a second before the recording
        cloud.setHeartRates("C47C8D601001", recStart - 1, 2, 81, 82, 83, 84);
        // Series of the first sensor, which the loop below waits on.
        org.a.b.d_2 series = activity.getAdFragment().getSensors().get(0).getPrimaryBuffer();
        // Waits until the first charted value is no longer the realtime 70, i.e. the batch has
        // replaced it. The batch starts a second before the recording, yet the first point must be
        // its first rate, 81, and each 2-second reading fills two one-second points: 81, 81, 82,
        // 82.
        runUntil(() -> series.h() > 4 && series.getY(0) != 70, 15000);
        assertEquals(Arrays.asList(81.0, 81.0, 82.0, 82.0),
                Arrays.asList(series.getY(0), series.getY(1), series.getY(2), series.getY(3)));
    }

    @Test
    public void cloudRecordingExportsTheHeartRatesTheServerRecorded() throws Exception {
        final MainActivity activity = openCloudPageWithASensor();
        page(activity).findViewById(R.id.iv_rec).performClick();
        long recStart = activity.getAdFragment().getRecStartTime();
        // One heart rate a second from the recording's start, in the same seconds-based time as
        // above: 81 at the start and 85 four seconds later.
        cloud.setHeartRates("C47C8D601001", recStart / 1000 - Constants.epoch2000Seconds, 1, 81, 82, 83, 84, 85);
        runUntil(() -> activity.getAdFragment().getSensors().get(0).getPrimaryBuffer().h() > 5
                && activity.getAdFragment().getSensors().get(0).getPrimaryBuffer().getY(0) == 81, 15000);
        // The second tap stops the recording, which writes the export; 500 ms lets that happen.
        page(activity).findViewById(R.id.iv_rec).performClick();
        AndroidHost.run(500);

        // The export's name is made of the recording start in Constants.fileTimestampFormat, the
        // device name, and the address with dashes.
        File export = new File(Constants.cacheDir, Constants.fileTimestampFormat.format(recStart)
                + "_HRM-1(C4-7C-8D-60-10-01)_Rec Log Data.csv");
        assertTrue(export.exists());
        Workbook workbook = Workbook.getWorkbook(export);
        Sheet hr = workbook.getSheet("RecLog_HR");
        String[] values = new String[5];
        for (int i = 0; i < values.length; i++) {
            // Rows 0 to 2 come before the data, so the five heart rates sit in column 0 of rows 3
            // to 7.
            values[i] = hr.getCell(0, 3 + i).getContents();
        }
        workbook.close();
        assertEquals(Arrays.asList("81", "82", "83", "84", "85"), Arrays.asList(values));
    }

    @Test
    public void aSensorLostWhileRecordingThatAdvertisesAgainHasTheHeartRatesItLoggedRecovered() throws Exception {
        HeartRateSensor standard = new HeartRateSensor("C4:7C:8D:60:10:01", "HRM-1", -55, 72);
        HeartRateSensor logging = new HeartRateSensor("C4:7C:8D:60:10:02", "HRM-2", -60, 80);
        final MainActivity activity = openPage();
        addSensor(activity, standard::advertise, 0);
        addSensor(activity, logging::advertise, 1);
        page(activity).findViewById(R.id.iv_rec).performClick();
        page(activity).findViewById(R.id.iv_showType).performClick();
        long recStart = activity.getAdFragment().getRecStartTime();
        TextView lost = (TextView) page(activity).findViewById(R.id.tv_Lost);
        // both are heard for 3 s, then the second stays silent for 17 s and is counted lost
        for (int s = 0; s < 20; s++) {
            // The first sensor advertises every second. The second is heard only in seconds 0 to 2
            // and is silent for the 17 s after that.
            standard.advertise();
            if (s < 3) {
                logging.advertise();
            }
            AndroidHost.run(1000);
        }
        // tv_Lost counts the sensors that are currently lost, and here only the second one is.
        assertEquals("1", lost.getText().toString());

        // meanwhile it logged a heart rate a second from the 5th second of the recording on, and now advertises again
        RecordLogStore store = new RecordLogStore(logging, 2, RecordLogStore.Log.heartRates(
                (recStart + 999) / 1000 - Constants.epoch2000Seconds + 4, 91, 92, 93, 94, 95, 96, 97, 98));
        // Keeps both advertising for up to 30 s and stops as soon as the lost count drops back to
        // 0.
        for (int s = 0; s < 30 && !"0".equals(lost.getText().toString()); s++) {
            standard.advertise();
            store.advertise();
            AndroidHost.run(1000);
        }
        assertEquals("0", lost.getText().toString());
        // Series of the second sensor, read after it has come back.
        org.a.b.d_2 series = activity.getAdFragment().getSensors().get(1).getPrimaryBuffer();
        List<Integer> recovered = new ArrayList<>();
        // The log starts at index 4. (recStart + 999) / 1000 rounds the start up to a whole
        // second, so 1,000,001 ms gives 1001 s, and + 4 puts the first logged rate at the fifth
        // second. Each point's x must equal its index, and rates 91 to 98 must fill indices 4 to
        // 11.
        for (int second = 4; second < 12; second++) {
            assertEquals(second, (int) series.getX(second));
            recovered.add((int) series.getY(second));
        }
        assertEquals(Arrays.asList(91, 92, 93, 94, 95, 96, 97, 98), recovered);
    }
}
