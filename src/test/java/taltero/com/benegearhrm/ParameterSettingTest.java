/*
 * Checks the parameter pages end to end against a heart-rate sensor whose parameter
 * characteristics a ParameterStore holds. setUp starts a fresh MainActivity for each test and
 * tearDown destroys it. connect scans, taps the sensor's row and closes the scan dialog, and
 * openParameterEntry reaches the PPG page through grid entry 0 or the HRV page through entry 1.
 * The command thread works in real time, so results are polled with waitFor instead of being read
 * after a fixed delay. Values are edited through number-picker dialogs filled by pick. Outcomes
 * are read from page text, dialog messages and the frames the store ends up holding.
 */
package taltero.com.benegearhrm;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.AndroidHost;
import standin.sensor.HeartRateSensor;
import standin.sensor.ParameterStore;
import taltero.benegearlib.GattUuids;
import taltero.com.benegearhrm.fragment.HrvSettingFragment;
import taltero.com.benegearhrm.fragment.ParameterSetFragment;
import taltero.com.benegearhrm.fragment.PpgSettingFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ParameterSettingTest {
    private static final String ADDRESS = "C0:11:22:33:55:01";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws InterruptedException {
        AndroidHost.prepare();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        AndroidHost.run(500);
    }

    /** The pages are kept in static fields: they go with the activity, so that the next test's activity gets them. */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /** Connects the sensor as the user does: the scan button, the sensor's row in the list, then Back. */
    private void connect(HeartRateSensor sensor) throws InterruptedException {
        activity.findViewById(R.id.ble_btn).performClick();
        Dialog scan = ShadowDialog.getLatestDialog();
        sensor.advertise();
        ListView list = (ListView) scan.findViewById(R.id.lv);
        // The row is clicked only once the list has an entry, since the scan result arrives after
        // the advertisement.
        waitFor(() -> list.getCount() > 0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // 2000 ms gives the connection time before the scan dialog is cancelled.
        AndroidHost.run(2000);
        scan.cancel();
        AndroidHost.run(300);
    }

    /** Opens the parameter page from the drawer and taps the grid's entry at the given place. */
    private void openParameterEntry(int position) throws InterruptedException {
        activity.findViewById(R.id.menu_ps).performClick();
        AndroidHost.run(300);
        GridView grid = (GridView) activity.findViewById(R.id.gv);
        // A fresh view from the adapter is passed as the clicked cell, and the position also
        // serves as the id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        AndroidHost.run(300);
    }

    /** Lets time pass until the condition holds; the command thread works in real time. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms of host time for up to 60 s of wall-clock time; the closing assertion
        // makes a timeout fail the test instead of passing silently.
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            AndroidHost.run(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Sets only the first three columns of the latest picker and confirms it; on a four-column
     * picker the fourth keeps its value, so pick(1, 0, 5) on T2 reads 1050.
     */
    private static void pick(int hundreds, int tens, int units) {
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.numberPicker1)).setValue(hundreds);
        ((NumberPicker) picker.findViewById(R.id.numberPicker2)).setValue(tens);
        ((NumberPicker) picker.findViewById(R.id.numberPicker3)).setValue(units);
        picker.findViewById(R.id.btn_ok).performClick();
    }

    /** The digits that the latest picker shows, then Back on it. */
    private static String digitsThenBack() throws InterruptedException {
        Dialog picker = ShadowDialog.getLatestDialog();
        String digits = "";
        // Columns the picker lacks come back null and add nothing, so a two-column picker yields
        // two digits, such as 16 for T1, and a four-column one yields four, such as 0400 for T2.
        for (int id : new int[] {R.id.numberPicker1, R.id.numberPicker2, R.id.numberPicker3, R.id.numberPicker4}) {
            NumberPicker column = (NumberPicker) picker.findViewById(id);
            digits += column == null ? "" : column.getValue();
        }
        // Back closes the picker without pressing its OK button.
        picker.onBackPressed();
        AndroidHost.run(100);
        return digits;
    }

    private static List<String> messages() {
        List<String> messages = new ArrayList<>();
        // getShownDialogs also lists dialogs that were shown earlier in the test, so a message
        // counts once for each dialog that showed it, even after that dialog has closed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = (TextView) dialog.findViewById(R.id.tv_message);
            if (message != null) {
                messages.add(message.getText().toString());
            }
        }
        return messages;
    }

    private String shownPage() {
        // Returns the first visible fragment; unlike the helper in MainActivityTest, it does not
        // check that only one fragment is visible.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                return fragment.getClass().getSimpleName();
            }
        }
        return null;
    }

    @Test
    public void parameterGridOpensThePpgAndTheEdPage() throws InterruptedException {
        openParameterEntry(0);
        assertEquals(PpgSettingFragment.class.getSimpleName(), shownPage());
        // No sensor is connected in this test, so the no-device message must appear among the
        // dialogs.
        activity.findViewById(R.id.btn_setting).performClick();
        AndroidHost.run(300);
        assertTrue(messages().contains(activity.getString(R.string.prompt_message_are_not_any_devices_connect)));
        activity.onBackPressed();
        AndroidHost.run(300);
        assertEquals(ParameterSetFragment.class.getSimpleName(), shownPage());
        GridView grid = (GridView) activity.findViewById(R.id.gv);
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        AndroidHost.run(300);
        assertEquals(HrvSettingFragment.class.getSimpleName(), shownPage());
    }

    @Test
    public void withOnlyAnUnlistedAfgSensorConnectedPpgAndEdWritesSayNoDeviceIsConnected() throws InterruptedException {
        // Clears the pages kept in static fields, so this test gets new ones and not the pages an
        // earlier test left behind.
        PpgSettingFragment.instance = null;
        HrvSettingFragment.instance = null;
        // Only this AFG-1 sensor is connected, and both the PPG setting button and the HRV write
        // button must raise the no-device message, so it appears exactly twice.
        connect(new HeartRateSensor(ADDRESS, "AFG-1", -50, 70));
        openParameterEntry(0);
        activity.findViewById(R.id.btn_setting).performClick();
        openParameterEntry(1);
        activity.findViewById(R.id.btn_write).performClick();
        AndroidHost.run(300);
        assertEquals(2, Collections.frequency(messages(), activity.getString(R.string.prompt_message_are_not_any_devices_connect)));
    }

    @Test
    public void ppgParametersAreReadEditedAndWrittenToTheSensor() throws InterruptedException {
        HeartRateSensor sensor = new HeartRateSensor(ADDRESS, "HRM-P", -50, 70);
        ParameterStore store = new ParameterStore(sensor);
        // The frames are stored before connecting, so the PPG page reads them when it opens: I 12,
        // N 150, and T 30, 750, 1500, 200.
        store.write(GattUuids.PPG_I_N_CHARACTERISTIC, "*I=12,N=150#");
        store.write(GattUuids.PPG_T_CHARACTERISTIC, "*T=30,750,1500,200#");
        connect(sensor);
        openParameterEntry(0);
        // N and T3 come from different frames, so waiting on both waits for both reads.
        waitFor(() -> text(R.id.tv_n).equals("150") && text(R.id.tv_t3).equals("1500"));
        assertEquals("12", text(R.id.tv_i));

        // an edit left with the back key is dropped: the setting opens again with the sensor's values
        activity.findViewById(R.id.btn_setting).performClick();
        Dialog setting = ShadowDialog.getLatestDialog();
        setting.findViewById(R.id.btn_n).performClick();
        pick(0, 8, 0);
        AndroidHost.run(300);
        setting.onBackPressed();
        AndroidHost.run(300);
        activity.findViewById(R.id.btn_setting).performClick();
        setting = ShadowDialog.getLatestDialog();
        // The reopened dialog shows the sensor's 150 and not the 80 that was picked before Back.
        assertEquals("150", ((TextView) setting.findViewById(R.id.btn_n)).getText().toString());
        // pickers left with Back show the values that N sets next, and I and T4 keep within their caps
        int[] pickers = {R.id.btn_t1, R.id.btn_t2, R.id.btn_t4};
        for (int button : pickers) {
            setting.findViewById(button).performClick();
            digitsThenBack();
        }
        // Picking 080 for N resets the other pickers, so with N at 80 they open at T1 16, T2 0400
        // and T4 120, where the sensor's values were 30, 750 and 200.
        setting.findViewById(R.id.btn_n).performClick();
        pick(0, 8, 0);
        AndroidHost.run(300);
        List<String> shown = new ArrayList<>();
        for (int button : pickers) {
            setting.findViewById(button).performClick();
            shown.add(digitsThenBack());
        }
        assertEquals("[16, 0400, 120]", shown.toString());
        setting.findViewById(R.id.btn_i).performClick();
        pick(1, 1, 9);
        setting.findViewById(R.id.btn_t2).performClick();
        pick(1, 0, 5);
        setting.findViewById(R.id.btn_t4).performClick();
        pick(2, 4, 5);
        AndroidHost.run(300);
        shown.clear();
        for (int button : new int[] {R.id.btn_i, R.id.btn_t2, R.id.btn_t4}) {
            shown.add(((TextView) setting.findViewById(button)).getText().toString());
        }
        assertEquals("[119, 1050, 240]", shown.toString());
        setting.findViewById(R.id.btn_i).performClick();
        pick(0, 1, 5);
        setting.findViewById(R.id.btn_n).performClick();
        pick(0, 8, 0);
        AndroidHost.run(300);
        setting.findViewById(R.id.btn_write).performClick();

        // Success is reported with the sensor's name in quotes, and the store is read only after
        // this message appears.
        waitFor(() -> messages().contains("\"HRM-P\" PPG setting succeeded"));
        assertEquals("*I=15,N=80#", store.frame("*I"));
        assertEquals("*T=16,400,800,120#", store.frame("*T"));
        AndroidHost.run(300);
        // Once written, the page shows the new values for all six fields.
        assertEquals("15", text(R.id.tv_i));
        assertEquals("80", text(R.id.tv_n));
        assertEquals("16", text(R.id.tv_t1));
        assertEquals("400", text(R.id.tv_t2));
        assertEquals("800", text(R.id.tv_t3));
        assertEquals("120", text(R.id.tv_t4));
    }

    @Test
    public void edAndHrvParametersAreReadEditedAndWrittenToTheSensor() throws InterruptedException {
        HeartRateSensor sensor = new HeartRateSensor(ADDRESS, "HRM-P", -50, 70);
        ParameterStore store = new ParameterStore(sensor);
        // ED_G and ED_T arrive as two frames in a single write, and the HRV time comes in a write
        // of its own.
        store.write(GattUuids.PARAM_CHARACTERISTIC_UUID, "*ED_G=025#*ED_T=012#");
        store.write(GattUuids.PARAM_CHARACTERISTIC_UUID, "*HRV_T=060#");
        connect(sensor);
        openParameterEntry(1);
        // ED_G is held in tenths, so 025 on the sensor shows as 2.5, ED_T 012 shows as 12 and
        // HRV_T 060 as 60.
        waitFor(() -> text(R.id.tv_g).equals("2.5") && text(R.id.tv_t).equals("12") && text(R.id.tv_hrv_t).equals("60"));

        ((EditText) activity.findViewById(R.id.et_g)).setText("3.2");
        activity.findViewById(R.id.btn_t).performClick();
        pick(0, 1, 5);
        activity.findViewById(R.id.btn_hrv_t).performClick();
        pick(1, 2, 0);
        AndroidHost.run(300);
        // The buttons show the picked values 15 and 120 before anything is written.
        assertEquals("15", text(R.id.btn_t));
        assertEquals("120", text(R.id.btn_hrv_t));
        activity.findViewById(R.id.btn_write).performClick();

        waitFor(() -> messages().contains("\"HRM-P\" exercise density setting succeeded")
                && messages().contains("\"HRM-P\" HRV time setting succeeded"));
        // The two ED frames are written together, as they were stored, and the HRV time is written
        // in a frame of its own, zero-padded to three digits.
        assertEquals("*ED_G=032#*ED_T=015#", store.frame("*ED_G"));
        assertEquals("*HRV_T=120#", store.frame("*HRV_T"));
        AndroidHost.run(300);
        assertEquals("3.2", text(R.id.tv_g));
        assertEquals("15", text(R.id.tv_t));
        assertEquals("120", text(R.id.tv_hrv_t));
    }
}
