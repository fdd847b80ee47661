/*
 * Exercises the heart-rate page: connecting a sensor from the scan dialog, the live list and
 * chart, recording with its save-and-share dialogs, and the history page that lists and charts
 * saved workbooks. Tests build MainActivity through start and connect a HeartRateSensor with
 * connect. They then wait with await, which mixes AndroidHost.run with real sleeps because the
 * export thread runs in wall-clock time. Dialog answers go through confirm, which waits for the
 * latest dialog to show a given message and taps its tick. History tests write their files into
 * Constants.cacheDir before the activity starts.
 */
package taltero.com.benegearhrm;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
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

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.List;
import java.util.function.BooleanSupplier;

import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.Number;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import com.taltero.TalteRoHRM.R;

import standin.AndroidHost;
import standin.sensor.HeartRateMeasurement;
import standin.sensor.HeartRateSensor;
import taltero.com.benegearhrm.Util.Constants;
import taltero.com.benegearhrm.fragment.HeartRateFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HeartRateRecordingTest {
    /**
     * Appears in file names with its colons turned into dashes.
     */
    private static final String ADDRESS = "C4:7C:8D:60:20:01";

    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        AndroidHost.prepare();
        // a fresh process: the heart-rate page is kept in a static once made, by an activity of an earlier test
        HeartRateFragment.instance = null;
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Destroys the activity before the next test builds its own.
            controller.pause().stop().destroy();
        }
    }

    private MainActivity start() throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // 500 ms lets start-up work posted by the activity run before the test touches its views.
        AndroidHost.run(500);
        return controller.get();
    }

    /** Lets time pass until the condition holds; the app's export thread works in real time. */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Allows 60 s of wall-clock time, and the assertion in the loop fails with the awaited
        // name once that runs out, so callers need no check of their own. Each round advances 100
        // ms of simulated time and sleeps 20 ms for real.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            AndroidHost.run(100);
            Thread.sleep(20);
        }
    }

    private static Dialog dialogSaying(String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog counts, and only while it is showing, so a dismissed dialog with
        // the same text is not found again.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView text = (TextView) dialog.findViewById(R.id.tv_message);
        return text != null && text.getText().toString().equals(message) ? dialog : null;
    }

    /** Waits for the confirmation with this message and answers it with the tick. */
    private static void confirm(MainActivity activity, int message) throws InterruptedException {
        // The message comes from resources, so the match follows the app's own string text.
        String text = activity.getString(message);
        await(text, () -> dialogSaying(text) != null);
        // Looked up again after waiting, because await keeps only the boolean.
        dialogSaying(text).findViewById(R.id.iv_tick).performClick();
    }

    /** Lays the list out so that its rows exist as views. */
    private static View row(ListView list, int position) {
        // A ListView creates row views only during layout, so it is measured and laid out at a
        // fixed 1080 by 1920 first; getChildAt then returns null for rows that are off screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Opens the scan list with ble_btn, picks the sensor there; returns the heart-rate page's device list. */
    private ListView connect(MainActivity activity, HeartRateSensor sensor) throws InterruptedException {
        activity.findViewById(R.id.ble_btn).performClick();
        sensor.advertise();
        // 1500 ms lets the scan dialog list the advertising sensor.
        AndroidHost.run(1500);
        Dialog scanList = ShadowDialog.getLatestDialog();
        assertTrue(scanList.isShowing());
        ListView found = (ListView) scanList.findViewById(R.id.lv);
        assertEquals(1, found.getAdapter().getCount());
        View sensorRow = row(found, 0);
        assertEquals("HRM-1", text(sensorRow, R.id.tv_devName));
        assertEquals(ADDRESS, text(sensorRow, R.id.tv_macAddress));
        assertEquals("-55", text(sensorRow, R.id.tv_rssi));
        // Taps the row that was just laid out. The 500 ms here and the 3000 ms after dismissing
        // let the connection complete and the page list the device.
        found.performItemClick(sensorRow, 0, 0);
        AndroidHost.run(500);
        scanList.dismiss();
        AndroidHost.run(3000);
        return (ListView) activity.findViewById(R.id.lv_connList);
    }

    @Test
    public void chosenSensorFromTheScanListShowsItsHeartRates() throws InterruptedException {
        // Heart rates rise by 3 from 72 to 105, so a later reading shown on the page is larger
        // than the first.
        HeartRateSensor sensor = new HeartRateSensor(ADDRESS, "HRM-1", -55, 72, 75, 78, 81, 84, 87, 90, 93, 96, 99, 102, 105);
        MainActivity activity = start();
        ListView connected = connect(activity, sensor);
        assertEquals(1, connected.getAdapter().getCount());
        String first = text(row(connected, 0), R.id.tv_hr);
        // Two seconds later the row must show a larger rate, which holds only if the page keeps
        // updating.
        AndroidHost.run(2000);
        View row = row(connected, 0);
        assertEquals("HRM-1", text(row, R.id.tv_devName));
        String later = text(row, R.id.tv_hr);
        assertTrue(later, Integer.parseInt(later) > Integer.parseInt(first));
    }

    @Test
    public void pageKeepsUpAndClearAfterHalfAnHourStartsTheChartAtZero() throws InterruptedException {
        // 1900 readings are more than the 1800 s run below needs.
        int[] heartRates = new int[1900];
        Arrays.fill(heartRates, 80);
        MainActivity activity = start();
        connect(activity, new HeartRateSensor(ADDRESS, "HRM-1", -55, heartRates));
        // half an hour of refreshes, one a second, holds the main thread up far less than half a second each
        long begin = System.currentTimeMillis();
        // Runs half an hour of main-looper time in one go. Allowing 600000 ms of wall-clock time
        // means 600 s over 1800 refreshes, which is on average at most a third of a second each.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1800));
        assertTrue(System.currentTimeMillis() - begin < 600000);
        // the chart now shows the last 1800 s; clear starts it over at 0
        activity.findViewById(R.id.iv_clearBtn).performClick();
        // 20 s lets the chart take new readings after the clear.
        AndroidHost.run(20000);
        View chart = ((ViewGroup) activity.findViewById(R.id.ll_hrChart)).getChildAt(0);
        // Drawing into a bitmap canvas lets Robolectric record the lines; the first line must
        // start at x 0.
        Canvas canvas = new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888));
        chart.draw(canvas);
        assertEquals(0f, shadowOf(canvas).getDrawnLine(0).startX, 0f);
    }

    @Test
    public void recordingIsSavedToFilesAndOfferedForSharing() throws Exception {
        // Forty rates from 70 to 109, hence the bound of 70 to under 110 checked in the exported
        // sheets.
        int[] heartRates = new int[40];
        for (int i = 0; i < heartRates.length; i++) {
            heartRates[i] = 70 + i;
        }
        HeartRateSensor sensor = new HeartRateSensor(ADDRESS, "HRM-1", -55, heartRates);
        MainActivity activity = start();
        connect(activity, sensor);
        TextView recTime = (TextView) activity.findViewById(R.id.tv_recTime);
        activity.findViewById(R.id.rec_btn).performClick();
        // Zero-padded HH:mm:ss text sorts like time, so this waits for at least two seconds of
        // recording.
        await("the record timer", () -> recTime.getText().toString().compareTo("00:00:02") >= 0);

        // Stopping leads through three dialogs in this order: stop, save, and the save-success
        // notice.
        activity.findViewById(R.id.rec_btn).performClick();
        confirm(activity, R.string.prompt_message_want_to_stop_record);
        confirm(activity, R.string.prompt_message_want_to_save_record_data);
        confirm(activity, R.string.prompt_message_record_data_save_success);
        AndroidHost.run(1500);

        // The app starts a chooser, and the share intent sits inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        List<String> shared = new ArrayList<>();
        for (Uri uri : share.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            shared.add(uri.getLastPathSegment());
        }
        // The subject is the file prefix followed by " record data"; removing that suffix gives
        // the prefix that the CSV and JPG names share.
        String prefix = share.getStringExtra(Intent.EXTRA_SUBJECT).replace(" record data", "");
        String csv = prefix + "_HRM-1(" + ADDRESS.replace(":", "-") + ").csv";
        assertTrue(shared.toString(), shared.contains(csv));
        assertTrue(shared.toString(), shared.contains(prefix + ".jpg"));
        assertEquals(2, shared.size());

        // Although named .csv, the file is read as a jxl workbook.
        Workbook book = Workbook.getWorkbook(new File(Constants.cacheDir + csv));
        Sheet index = book.getSheet("HR (Index)");
        assertEquals("Start Time : ", index.getCell(0, 0).getContents());
        assertTrue(index.getRows() > 3);
        // Rows 0 to 2 hold the start time, the stop time and the column titles, the layout the
        // history test also writes, so data starts at row 3.
        for (int row = 3; row < index.getRows(); row++) {
            int heartRate = Integer.parseInt(index.getCell(1, row).getContents());
            assertTrue(heartRate >= 70 && heartRate < 110);
        }
        Sheet hr = book.getSheet("HR");
        assertTrue(hr.getRows() > 3);
        for (int row = 3; row < hr.getRows(); row++) {
            int heartRate = Integer.parseInt(hr.getCell(1, row).getContents());
            assertTrue(heartRate >= 70 && heartRate < 110);
            // The third column must hold the RR interval that HeartRateMeasurement.rrOf computes
            // from the heart rate in the second column.
            assertEquals(String.valueOf(HeartRateMeasurement.rrOf(heartRate)), hr.getCell(2, row).getContents());
        }
        // Saving resets the record timer.
        assertEquals("00:00:00", recTime.getText().toString());
    }

    @Test
    public void recordButtonWithoutDeviceSaysNoneIsConnected() throws InterruptedException {
        MainActivity activity = start();
        activity.findViewById(R.id.rec_btn).performClick();
        AndroidHost.run(100);
        // With no device connected, the record button shows this notice instead of starting a
        // recording.
        assertTrue(dialogSaying(activity.getString(R.string.prompt_message_are_not_any_devices_connect)) != null);
    }

    @Test
    public void historyPageListsASavedRecordingAndChartsIt() throws Exception {
        // a recording as the export writes it: started 2024-03-05 08:30:00 UTC, one heart rate a second
        int[] heartRates = {64, 66, 71, 75, 80, 78};
        // The start is parsed as UTC and formatted with Constants.fileTimestampFormat, so the file
        // name and the expected start text follow the test machine's time zone.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
        utc.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
        String local = Constants.fileTimestampFormat.format(utc.parse("2024-03-05 08-30-00"));
        new File(Constants.cacheDir).mkdirs();
        // The name is made of the local start time, the device name, and the address with dashes,
        // the same form the export test expects.
        WritableWorkbook book = Workbook.createWorkbook(new File(Constants.cacheDir + local + "_HRM-1(C4-7C-8D-60-20-01).csv"));
        WritableSheet sheet = book.createSheet("HR (Index)", 0);
        sheet.addCell(new Label(0, 0, "Start Time : "));
        sheet.addCell(new Label(1, 0, "2024-03-05 08-30-00"));
        sheet.addCell(new Label(0, 1, "Stop Time : "));
        sheet.addCell(new Label(1, 1, "2024-03-05 08-30-06"));
        sheet.addCell(new Label(0, 2, "Record Time"));
        sheet.addCell(new Label(1, 2, "HR"));
        for (int i = 0; i < heartRates.length; i++) {
            // "08:30:0" + i works only for single-digit i, which is enough for six rows.
            sheet.addCell(new Label(0, 3 + i, "08:30:0" + i));
            sheet.addCell(new Number(1, 3 + i, heartRates[i]));
        }
        book.write();
        book.close();

        MainActivity activity = start();
        activity.findViewById(R.id.menu_history_record).performClick();
        ExpandableListView history = (ExpandableListView) activity.findViewById(R.id.expandListView);
        // Waits until a group showing the file's time prefix appears in the list.
        await("the history list", () -> groupOf(history, local) >= 0);
        int group = groupOf(history, local);

        history.expandGroup(group);
        // Each group's child is itself an ExpandableListView; expanding its first group shows the
        // recording's sheets.
        ExpandableListView recording = (ExpandableListView) history.getExpandableListAdapter()
                .getChildView(group, 0, true, null, history);
        recording.expandGroup(0);
        assertEquals("HRM-1(C4-7C-8D-60-20-01)", text(recording.getExpandableListAdapter().getGroupView(0, true, null, recording), R.id.tv));
        View item = recording.getExpandableListAdapter().getChildView(0, 0, false, null, recording);
        assertEquals("HR (Index)", text(item, R.id.tv));
        // Flat position 1 is the first child under the expanded group at position 0.
        recording.performItemClick(item, 1, 0);

        await("the chart", () -> dialogShowing(R.id.tv_startTime)
                && text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_startTime).equals(local));
        Dialog chart = ShadowDialog.getLatestDialog();
        // Keeps the first 17 characters of the start text and appends 06, the seconds of the stop
        // time, six seconds after the start.
        assertEquals(local.substring(0, 17) + "06", text(chart.getWindow().getDecorView(), R.id.tv_stopTime));
        View chartView = ((ViewGroup) chart.findViewById(R.id.ll_Chart)).getChildAt(0);
        assertTrue("the chart is laid out with a size", chartView.getWidth() > 0 && chartView.getHeight() > 0);
        Canvas canvas = new Canvas(Bitmap.createBitmap(chartView.getWidth(), chartView.getHeight(), Bitmap.Config.ARGB_8888));
        chartView.draw(canvas);
        // Six heart rates make five segments, so the chart draws heartRates.length - 1 lines.
        assertEquals(heartRates.length - 1, shadowOf(canvas).getLinePaintHistoryCount());
    }

    @Test
    public void shareQuestionNamesTheRecordingTappedAfterAnEarlierOneWasLeftWithBack() throws Exception {
        String[] times = {"2024-04-01 10-00-00", "2024-04-02 11-00-00"};
        new File(Constants.cacheDir).mkdirs();
        for (String time : times) {
            // A one-byte file is written for each time, since only the file names are checked
            // here.
            Files.write(new File(Constants.cacheDir + time + "_HRM-1(C4-7C-8D-60-20-01).csv").toPath(), new byte[]{1});
        }
        MainActivity activity = start();
        activity.findViewById(R.id.menu_history_record).performClick();
        ExpandableListView history = (ExpandableListView) activity.findViewById(R.id.expandListView);
        await("the history list", () -> groupOf(history, times[0]) >= 0 && groupOf(history, times[1]) >= 0);
        for (String time : times) {
            // Taps each group's share icon in turn. After the first dialog has been left with
            // back, the second question must name the second recording, not the first.
            history.getExpandableListAdapter().getGroupView(groupOf(history, time), false, null, history).findViewById(R.id.iv).performClick();
            AndroidHost.run(300);
            assertEquals("Do you want to share the " + time + " historical data?", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_message));
            ShadowDialog.getLatestDialog().onBackPressed();
            AndroidHost.run(300);
        }
    }

    /** The row of the history list that shows this name, or -1. */
    private static int groupOf(ExpandableListView history, String name) {
        // Builds each group's view afresh and compares its text exactly, so names that only share
        // a prefix do not match.
        for (int i = 0; i < history.getExpandableListAdapter().getGroupCount(); i++) {
            if (text(history.getExpandableListAdapter().getGroupView(i, false, null, history), R.id.tv).equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean dialogShowing(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog counts only while it is showing and only if it contains the view.
        return dialog != null && dialog.isShowing() && dialog.findViewById(id) != null;
    }
}
