/*
 * Checks how the record-log page loads record logs from a sensor into spreadsheets, with a
 * RecordLogStore answering as the sensor. openRecordLogPage starts the app, adds the sensor on the
 * advertised-HR page, opens the record-log page and waits until that page sees the sensor's
 * session. tapAndConfirm then taps the sensor's cell and accepts the load question. While the
 * tests wait, the store advertises once a second. The loaded data is checked three ways: in the
 * file written to the cache directory, read through jxl; in the chart dialog; and in the share
 * intent.
 */
package taltero.com.benegearhrm;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import jxl.Sheet;
import jxl.Workbook;
import standin.AndroidHost;
import standin.sensor.HeartRateSensor;
import standin.sensor.RecordLogStore;
import taltero.com.benegearhrm.Util.Constants;
import taltero.com.benegearhrm.fragment.AdHrFragment;
import taltero.com.benegearhrm.fragment.RecLogFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordLogTest {
    private static final String ADDRESS = "C4:7C:8D:60:20:01";
    /**
     * The epoch the logs count from, in milliseconds; log times are seconds after it, as the chart
     * assertions below show.
     */
    private static final long EPOCH_2000_MS = Constants.epoch2000Seconds * 1000L;
    private ActivityController<MainActivity> controller;

    /** The app starts in a new process for each test: its static state is set up as a new process would have it. */
    @Before
    public void setUp() {
        AdHrFragment.instance = null;
        RecLogFragment.instance = null;
        // The paths are rebuilt on the simulated external storage, so the spreadsheet lands in a
        // directory the test can list.
        Constants.storageRoot = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + Constants.appId + "/";
        Constants.cacheDir = Constants.storageRoot + Constants.cacheDirName + File.separator;
        // The cache directory is created ahead of time, so the file can be written there and
        // listFiles returns an array rather than null.
        new File(Constants.cacheDir).mkdirs();
        AndroidHost.prepare();
    }

    @After
    public void tearDown() {
        // controller stays null when a test fails before openRecordLogPage builds the activity.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void openFromDrawer(MainActivity activity, int entry) throws InterruptedException {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        activity.findViewById(entry).performClick();
        AndroidHost.run(300);
    }

    /**
     * Starts the app, adds the advertising sensor on the advertised-HR page (whose sensors the record-log page lists)
     * and opens the record-log page.
     */
    private MainActivity openRecordLogPage(RecordLogStore store) throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        AndroidHost.run(500);
        openFromDrawer(activity, R.id.menu_ah);
        // Tapping add-device opens the scan-list dialog that is read next.
        activity.getAdFragment().getView().findViewById(R.id.tv_addDevice).performClick();
        AndroidHost.run(300);
        Dialog scanList = ShadowDialog.getLatestDialog();
        ListView found = (ListView) scanList.findViewById(R.id.lv);
        // Sends up to five advertisements, one a second, until the scan list has a row.
        advertiseUntil(store, () -> found.getCount() > 0, 5000);
        shadowOf(found).performItemClick(0);
        AndroidHost.run(300);
        scanList.cancel();
        AndroidHost.run(300);
        openFromDrawer(activity, R.id.menu_rl);
        // the page marks the sensor as holding a record log once it hears the sensor's advertisement
        advertiseUntil(store, () -> RecLogFragment.getInstance().getDevices().containsKey(ADDRESS)
                && RecLogFragment.getInstance().getDevices().get(ADDRESS).isSessionActive(), 5000);
        return activity;
    }

    /** Taps the sensor's cell on the record-log page and answers the question that follows with the tick. */
    private String tapAndConfirm(MainActivity activity) throws InterruptedException {
        GridView grid = (GridView) activity.findViewById(R.id.gv_dev);
        // The page must list exactly the one sensor that was added.
        assertEquals(1, grid.getAdapter().getCount());
        shadowOf(grid).performItemClick(0);
        AndroidHost.run(300);
        // The load question is the showing dialog with a tick button.
        Dialog question = shownDialogWith(R.id.iv_tick);
        String asked = ((TextView) question.findViewById(R.id.tv_message)).getText().toString();
        question.findViewById(R.id.iv_tick).performClick();
        AndroidHost.run(300);
        return asked;
    }

    /** Lets time pass, the sensor advertising once a second, until the condition holds, at most the given time. */
    private static void advertiseUntil(RecordLogStore store, Callable<Boolean> condition, long millis) throws Exception {
        // The condition is checked before each advertisement, so nothing is sent once it holds;
        // the loop may end with the condition still false, which leaves the later assertions to
        // fail.
        for (long t = 0; t < millis && !condition.call(); t += 1000) {
            store.advertise();
            AndroidHost.run(1000);
        }
    }

    private static Dialog shownDialogWith(int viewId) {
        Dialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The last matching dialog that is still showing wins, and dialogs closed earlier are
            // skipped.
            if (dialog.isShowing() && dialog.findViewById(viewId) != null) {
                found = dialog;
            }
        }
        return found;
    }

    private static String text(Dialog dialog, int viewId) {
        return ((TextView) dialog.findViewById(viewId)).getText().toString();
    }

    @Test
    public void loadsTheExerciseDensityLogIntoASpreadsheetShowsItsChartAndSharesIt() throws Exception {
        // One hour before now, in seconds after the log epoch; stop is half an hour later.
        long start = (System.currentTimeMillis() - EPOCH_2000_MS) / 1000 - 3600;
        long stop = start + 1800;
        HeartRateSensor sensor = new HeartRateSensor(ADDRESS, "HRM-7", -50);
        RecordLogStore store = new RecordLogStore(sensor, 1,
                RecordLogStore.Log.exerciseDensity(start, stop, 125, 30, 40, 7, 300, 2));
        MainActivity activity = openRecordLogPage(store);

        assertEquals("Do you want to load the record log of HRM-7?", tapAndConfirm(activity));
        // Allows up to 30 advertisements while the log loads and the chart dialog appears.
        advertiseUntil(store, () -> shownDialogWith(R.id.tv_ED_G) != null, 30000);

        Dialog chart = shownDialogWith(R.id.tv_ED_G);
        assertNotNull("the exercise-density chart is shown", chart);
        // Chart times are the epoch plus the log's seconds, turned into milliseconds and formatted
        // with the file timestamp format.
        assertEquals(Constants.fileTimestampFormat.format(EPOCH_2000_MS + start * 1000), text(chart, R.id.tv_startTime));
        assertEquals(Constants.fileTimestampFormat.format(EPOCH_2000_MS + stop * 1000), text(chart, R.id.tv_stopTime));
        // ED_G 125 shows as 12.5, in tenths, and ED_T 30 shows as is.
        assertEquals("12.5", text(chart, R.id.tv_ED_G));
        assertEquals("30", text(chart, R.id.tv_ED_T));
        // 349 equals the sum of the four values 40, 7, 300 and 2 that the sheet rows below hold.
        assertEquals("349", text(chart, R.id.tv_ED_Counter));
        View chartView = ((ViewGroup) chart.findViewById(R.id.ll_Chart)).getChildAt(0);
        // A non-zero size shows the chart view was measured and laid out inside the dialog.
        assertTrue("the chart is laid out with a size", chartView.getWidth() > 0 && chartView.getHeight() > 0);

        // The file name ends with the sensor's name and its address, with the colons turned into
        // hyphens; exactly one such file must exist.
        File[] written = new File(Constants.cacheDir).listFiles((dir, name) -> name.endsWith("_HRM-7(C4-7C-8D-60-20-01)_Rec Log Data.csv"));
        assertEquals(1, written.length);
        Workbook book = Workbook.getWorkbook(written[0]);
        Sheet sheet = book.getSheet("RecLog");
        List<String> rows = new ArrayList<>();
        // In the RecLog sheet, rows 6 to 9 hold label and value pairs in columns 0 and 1, and cell
        // (1, 4) holds the counter.
        for (int r = 6; r < 10; r++) {
            rows.add(sheet.getCell(0, r).getContents() + "=" + sheet.getCell(1, r).getContents());
        }
        String counter = sheet.getCell(1, 4).getContents();
        book.close();
        assertEquals("[<96=40, 97=7, 98=300, 99=2]", rows.toString());
        assertEquals("349", counter);

        // After loading, a tick dialog offers to share the file its message names.
        Dialog share = shownDialogWith(R.id.iv_tick);
        assertTrue(text(share, R.id.tv_message).contains(written[0].getName()));
        share.findViewById(R.id.iv_tick).performClick();
        AndroidHost.run(300);
        // Sharing goes through a chooser that wraps an ACTION_SEND_MULTIPLE intent with one
        // stream, whose URI ends with the encoded file name, spaces included.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, streams.size());
        assertTrue(streams.get(0).toString().endsWith(Uri.encode(written[0].getName())));
    }

    @Test
    public void loadsEveryHeartRateLogOfASensorKeepingSeveralTypesIntoOneSpreadsheet() throws Exception {
        // Two hours before now; the second log starts 600 s later.
        long start = (System.currentTimeMillis() - EPOCH_2000_MS) / 1000 - 7200;
        HeartRateSensor sensor = new HeartRateSensor(ADDRESS, "HRM-8", -50);
        RecordLogStore store = new RecordLogStore(sensor, 2, RecordLogStore.Log.heartRates(start, 61, 62, 63),
                RecordLogStore.Log.heartRates(start + 600, 71, 72, 73, 74, 75));
        MainActivity activity = openRecordLogPage(store);

        tapAndConfirm(activity);
        GridView grid = (GridView) activity.findViewById(R.id.gv_dev);
        View cell = grid.getAdapter().getView(0, null, grid);
        // Right after the tick, the cell shows its loading spinner.
        assertEquals(View.VISIBLE, cell.findViewById(R.id.pb_loading).getVisibility());
        // Waits up to 30 advertisements for the share dialog's tick, which appears once the load
        // is done.
        advertiseUntil(store, () -> shownDialogWith(R.id.iv_tick) != null, 30000);

        File[] written = new File(Constants.cacheDir).listFiles((dir, name) -> name.endsWith("_HRM-8(C4-7C-8D-60-20-01)_Rec Log Data.csv"));
        assertEquals(1, written.length);
        Workbook book = Workbook.getWorkbook(written[0]);
        List<String> logs = new ArrayList<>();
        for (Sheet sheet : book.getSheets()) {
            List<String> rates = new ArrayList<>();
            // Rates start at row 3 of each sheet and run to the sheet's last row.
            for (int r = 3; r < sheet.getRows(); r++) {
                rates.add(sheet.getCell(0, r).getContents());
            }
            logs.add(sheet.getName() + rates);
        }
        book.close();
        // Each log gets its own sheet: the first is named RecLog_HR and the next takes the suffix
        // _1.
        assertEquals("[RecLog_HR[61, 62, 63], RecLog_HR_1[71, 72, 73, 74, 75]]", logs.toString());
        // the sensor's cell, bound again once the log is loaded, no longer shows the loading spinner
        assertEquals(View.GONE, grid.getAdapter().getView(0, cell, grid).findViewById(R.id.pb_loading).getVisibility());
    }
}
