/*
 * Runs the app's main activity under Robolectric against simulated sensors and checks the waveform
 * page and the AT test page from taps to what is shown. setUp readies the host and builds a fresh
 * sensor. Each test then starts the activity with start, or with startAndConnect to also connect
 * through the scan dialog, opens a page from the drawer with open, and moves time on with
 * AndroidHost.run or until. Pages are found through the fragment manager, and trace reads the
 * chart's points by reflection. tearDown destroys the activity after each test.
 */
package taltero.com.benegearhrm;

import android.app.Dialog;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.taltero.TalteRoHRM.R;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.AndroidHost;
import standin.sensor.AtTestSensor;
import standin.sensor.HeartRateSensor;
import standin.sensor.WaveformSource;
import taltero.com.benegearhrm.fragment.AtTestFragment;
import taltero.com.benegearhrm.fragment.WaveformFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WaveformAtTest {
    /**
     * The sensor's Bluetooth address; startAndConnect waits for a GATT under this same address, so
     * the two must match.
     */
    private static final String ADDRESS = "C4:7C:8D:60:30:01";
    private HeartRateSensor sensor;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Must run before start, so that the activity built there finds Bluetooth LE on, its
        // permissions granted and the service ready to bind.
        AndroidHost.prepare();
        // each test is a fresh start of the app, whose pages are kept in static fields
        WaveformFragment.instance = null;
        AtTestFragment.instance = null;
        sensor = new HeartRateSensor(ADDRESS, "HRM-1", -55, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80);
    }

    /** Ends the test's app, so that its connected sensor stops reporting to the next test's app. */
    @After
    public void tearDown() {
        // controller is only set once start has run, so a test that fails before that has nothing
        // to end.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void start() throws InterruptedException {
        // setup() takes the activity through create, start and resume, and makes it visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // 500 ms of looper time lets the work posted at startup run before the test clicks
        // anything.
        AndroidHost.run(500);
    }

    /** Lets time pass until the condition holds, at most the given time. */
    private static void until(BooleanSupplier condition, long millis) throws InterruptedException {
        // The condition is checked before each 100 ms step, so one already true costs no time, and
        // a 5000 ms limit allows at most 50 steps. On timeout it returns quietly and the assertion
        // that follows reports the failure.
        for (long t = 0; t < millis && !condition.getAsBoolean(); t += 100) {
            AndroidHost.run(100);
        }
    }

    /** Starts the app, opens the scan list with ble_btn and picks the sensor there. */
    private void startAndConnect() throws InterruptedException {
        start();
        activity.findViewById(R.id.ble_btn).performClick();
        sensor.advertise();
        Dialog scanList = ShadowDialog.getLatestDialog();
        ListView found = (ListView) scanList.findViewById(R.id.lv);
        // Waits up to 5 s for the scan list to show at least one device.
        until(() -> found.getAdapter().getCount() > 0, 5000);
        // A ListView creates its child views only when laid out, so it is measured and laid out at
        // an exact 1080 by 1920 size; without this, getChildAt(0) gives null.
        found.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        found.layout(0, 0, 1080, 1920);
        // Position 0 picks the first device listed, which is this test's only advertising sensor.
        found.performItemClick(found.getChildAt(0), 0, 0);
        AndroidHost.run(500);
        scanList.dismiss();
        // Connection counts as done once the service holds a GATT for the address and service
        // discovery has found at least one service.
        until(() -> activity.getBleService().getBluetoothGatt(ADDRESS) != null
                && activity.getBleService().getBluetoothGatt(ADDRESS).getServices().size() > 0, 10000);
        AndroidHost.run(2000);
    }

    private void open(int menuEntry) throws InterruptedException {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        activity.findViewById(menuEntry).performClick();
        AndroidHost.run(1000);
    }

    private View page(Class<?> fragment) {
        // Fragments are tagged with their class's simple name; a page that was never opened gives
        // null here and then a NullPointerException.
        return activity.getSupportFragmentManager().findFragmentByTag(fragment.getSimpleName()).getView();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** The points of the trace (the chart's second series) that the page's chart view shows. */
    private static double[] trace(View page) {
        // The chart view is the first child of the ll_wvChart layout.
        View chart = ((ViewGroup) page.findViewById(R.id.ll_wvChart)).getChildAt(0);
        List<org.a.b.d_2> series;
        try {
            // The view's private dataset field is read by reflection; a missing or inaccessible
            // field is rethrown as an AssertionError, so the test fails rather than errors.
            Field dataset = chart.getClass().getDeclaredField("dataset");
            dataset.setAccessible(true);
            series = ((org.a.b.c_2) dataset.get(chart)).getSeries();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Series 1 holds the trace; series 0 is not checked.
        org.a.b.d_2 trace = series.get(1);
        double[] ys = new double[trace.h()];
        for (int i = 0; i < ys.length; i++) {
            ys[i] = trace.getY(i);
        }
        return ys;
    }

    private static double[] samples(int count) {
        double[] volts = new double[count];
        for (int i = 0; i < count; i++) {
            // A sine around 0.0008 V with amplitude 0.001 V and a period of about 31.4 samples;
            // for example i = 0 gives 0.0008 and i = 8 gives 0.0008 + 0.001 × sin(1.6), about
            // 0.0018.
            volts[i] = 0.0008 + 0.001 * Math.sin(i / 5.0);
        }
        return volts;
    }

    @Test
    public void tappingTheWaveformModeWritesItToTheSensorAndShowsWhatItReadsBack() throws Exception {
        WaveformSource source = new WaveformSource(sensor, 4, 3);
        startAndConnect();
        open(R.id.menu_wm);
        View page = page(WaveformFragment.class);
        // Normal is the mode shown before any switch.
        assertEquals("Normal", text(page, R.id.tv_wvMode));

        // The text and the icon each toggle the mode. Each step waits until the page shows the
        // mode read back, then checks the sensor's own state.
        page.findViewById(R.id.tv_wvMode).performClick();
        until(() -> text(page, R.id.tv_wvMode).equals("Exercise"), 5000);
        assertTrue(source.isExercise());
        assertEquals("Exercise", text(page, R.id.tv_wvMode));

        page.findViewById(R.id.iv_wvMode).performClick();
        until(() -> text(page, R.id.tv_wvMode).equals("Normal"), 5000);
        assertFalse(source.isExercise());
        assertEquals("Normal", text(page, R.id.tv_wvMode));
    }

    @Test
    public void connectedSensorsSamplesReachTheWaveformChart() throws Exception {
        // format code 4: 16-bit samples
        WaveformSource source = new WaveformSource(sensor, 4, 4);
        startAndConnect();
        open(R.id.menu_wm);
        View page = page(WaveformFragment.class);
        // the app takes the sensor's sample format from a mode report, which it reads after a mode switch
        page.findViewById(R.id.tv_wvMode).performClick();
        until(() -> text(page, R.id.tv_wvMode).equals("Exercise"), 5000);
        double[] volts = samples(40);
        source.stream(volts);
        until(() -> trace(page).length >= volts.length, 5000);

        double[] shown = trace(page);
        assertEquals(volts.length, shown.length);
        // the page shows each sample at the default scale of 4
        for (int i = 0; i < volts.length; i++) {
            // The tolerance is one sensor step scaled by 4, like the sample; sample 0 is expected
            // at 0.0032, within 4 × step.
            assertEquals("sample " + i, volts[i] * 4, shown[i], source.step() * 4);
        }
    }

    @Test
    public void atTestButtonWithNoSensorConnectedSaysSoAndStartsNoTest() throws Exception {
        start();
        open(R.id.menu_at);
        View page = page(AtTestFragment.class);
        page.findViewById(R.id.btn_test).performClick();
        AndroidHost.run(300);
        // The "start" tag means the button stayed in its idle state.
        assertEquals("start", page.findViewById(R.id.btn_test).getTag());
        assertEquals(activity.getString(R.string.prompt_message_are_not_any_devices_connect),
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_message));
    }

    @Test
    public void atTestStartsAndStopsOnTheChosenSensorAndShowsItsValues() throws Exception {
        AtTestSensor at = new AtTestSensor(sensor);
        startAndConnect();
        open(R.id.menu_at);
        View page = page(AtTestFragment.class);
        ((Spinner) page.findViewById(R.id.sp_age)).setSelection(14);
        AndroidHost.run(300);

        page.findViewById(R.id.btn_test).performClick();
        until(() -> !at.commands().isEmpty(), 5000);
        assertEquals("*AT_START=30#", at.commands().get(0));
        assertTrue(at.isRunning());

        at.reportPercent(50);
        until(() -> text(page, R.id.tv_speed).equals("0.5"), 5000);
        assertEquals("A% : ", text(page, R.id.tv_aper_title));
        assertEquals("50 %", text(page, R.id.tv_aper));
        // A% sets the treadmill going at its first speed
        assertEquals(Integer.valueOf(0x09), at.treadmillFrameKinds().get(0));
        assertEquals("0.5", text(page, R.id.tv_speed));
        assertEquals("0.0", text(page, R.id.tv_grade));

        at.reportThreshold(152);
        until(() -> text(page, R.id.tv_aper).equals("152"), 5000);
        assertEquals("AT : ", text(page, R.id.tv_aper_title));
        assertEquals("152", text(page, R.id.tv_aper));
        // the sensor's test goes on until stop is pressed
        AndroidHost.run(5000);
        // After 5 more seconds without stop being pressed, the sensor still runs and no stop
        // command has been sent.
        assertTrue(at.isRunning());
        assertFalse(at.commands().contains("*AT_STOP#"));

        page.findViewById(R.id.btn_test).performClick();
        until(() -> text(page, R.id.tv_speed).equals("0.0"), 5000);
        assertTrue(at.commands().contains("*AT_STOP#"));
        assertFalse(at.isRunning());
        assertTrue(at.treadmillFrameKinds().contains(0xBE));
        assertEquals("0.0", text(page, R.id.tv_speed));
        // The tag goes back to "start", so a further press starts a new test.
        assertEquals("start", page.findViewById(R.id.btn_test).getTag());
    }

    @Test
    public void atTestFinishesTwoMinutesAfterItsValueWithTheRecoveryTimeInSeconds() throws Exception {
        AtTestSensor at = new AtTestSensor(sensor);
        startAndConnect();
        open(R.id.menu_at);
        View page = page(AtTestFragment.class);
        page.findViewById(R.id.btn_test).performClick();
        until(at::isRunning, 5000);
        at.reportThreshold(152);
        until(() -> text(page, R.id.tv_aper).equals("152"), 5000);

        // 121 s is just past the two minutes after the AT value, when the test finishes and shows
        // its result dialog.
        AndroidHost.run(121000);
        String result = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        // the default of 120 counts of 5 s each
        assertTrue(result, result.contains("Recovery Time: 600 sec"));
        // 600 s is shown in minutes and seconds as 10 : 00.
        assertTrue(result, result.contains("Cycle Time: 10 : 00"));
    }
}
