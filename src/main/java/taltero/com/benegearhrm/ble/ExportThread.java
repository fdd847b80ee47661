/*
 * Runs a background loop that wakes about once a second and does up to three jobs on each tick. It
 * exports a finished recording to one spreadsheet file per connected device, appends a heart-rate
 * sample per device while the activity is recording, and turns queued record-log messages into
 * spreadsheet files. The activity asks for an export through setRunning; passes repeat each tick
 * until every device file and the recording's picture exist, or give up after 120 passes.
 * Record-log messages enter through enqueue into a concurrent map keyed by MAC address and are
 * retried each tick until written or timed out. Every result is reported as a Handler message, and
 * stopRunning ends the loop after the current tick.
 */
package taltero.com.benegearhrm.ble;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;

import taltero.com.benegearhrm.MainActivity;
import taltero.com.benegearhrm.Util.Constants;
import taltero.com.benegearhrm.data.JsonMessage;
import taltero.com.benegearhrm.data.SensorData;

import jxl.format.VerticalAlignment;
import jxl.write.biff.RowsExceededException;
import jxl.write.Label;
import jxl.write.Number;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.Workbook;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single loop on this thread does all the file writing and sampling. It works against the
 * activity's connected-device map and recording times, and its results leave only as Handler
 * messages and as files under Constants.cacheDir. Because the export, the sampling and the queue
 * handling all run in the same loop, they follow one another in a fixed order and never overlap.
 */
public class ExportThread extends Thread {
    /**
     * Receives every status report from this thread. The numeric what codes sent here (7, 9, 28,
     * 29, 46, 52, 54 and 58) are the only way the owner of this Handler learns about queue
     * timeouts, written files, export success or failure, and recording ticks.
     */
    private Handler handler;
    /**
     * Supplies the connected-device map, the recording start and end times and the recording flag.
     * The loop reads this map on every tick and also removes devices from it directly from this
     * thread after an export pass.
     */
    private MainActivity activity;
    /**
     * Queued record-log messages, keyed by MAC address. enqueue keeps only the first message for a
     * key until that key is removed here.
     */
    private ConcurrentHashMap<String, JsonMessage> pendingRecords = new ConcurrentHashMap<String,
            JsonMessage>();
    /**
     * Is drained once per tick, before the pending queue is processed, and is cleared afterwards
     * whatever was removed.
     */
    private HashMap<String, String> staleKeys = new HashMap<String, String>();
    /**
     * The export request flag. It is set through setRunning and cleared here either after a
     * completed export or after the retry limit. While it stays true, the export block runs again
     * on every tick and rewrites every device file from scratch each time.
     */
    private boolean running = false;
    // Export passes that did not complete; at 120 the export gives up with message 29.
    private int failedPasses = 0;

    /**
     * Only stores the collaborators. Nothing runs until Thread.start is called, and no export
     * happens until setRunning(true) is called.
     */
    public ExportThread(Handler handler, MainActivity activity) {
        this.handler = handler;
        this.activity = activity;
    }

    // Cell format used for column headers
    public static WritableCellFormat createWorkbook() {
        // A new font and format are built on each call, so every header cell in the workbooks
        // below gets its own format instance rather than a shared one.
        jxl.write.WritableFont excelFont = new jxl.write.WritableFont(jxl.write.WritableFont.ARIAL, 10, jxl.write.WritableFont.BOLD);
        try {
            // setColour can throw WriteException. The failure is only printed, and the method
            // still returns a format, without the colour set.
            excelFont.setColour(jxl.format.Colour.BLACK);
        } catch (WriteException e) {
            e.printStackTrace();
        }
        WritableCellFormat format = new WritableCellFormat(excelFont);
        try {
            // Header text is centred both horizontally and vertically. A failure here is printed,
            // and the format is returned as far as it was set up.
            format.setAlignment(jxl.format.Alignment.CENTRE);
            format.setVerticalAlignment(VerticalAlignment.CENTRE);
        } catch (WriteException e) {
            e.printStackTrace();
        }
        return format;
    }

    // Set when the activity that started this thread is destroyed; the loop ends after its pass.
    private volatile boolean stopped = false;

    /**
     * Only sets the flag. The loop checks it at the top of each iteration, so a tick in progress
     * runs to completion first, including its export, its queue writing and the one-second sleep.
     */
    public void stopRunning() {
        stopped = true;
    }

    /**
     * Each iteration is one tick, in this order: the export block if running is set, then the
     * recording sample, then the staleKeys drain and the pending record-log queue, and finally a
     * one-second sleep. Because of this order, an export pass reads the device arrays before this
     * tick's sample is appended to them.
     */
    @Override
    public void run() {
        // Thread.run with no Runnable target does nothing. This thread is built without one, so
        // the call has no effect.
        super.run();
        // stopped is volatile, so a stopRunning call from the activity's thread is seen here. An
        // InterruptedException during the sleep is only printed and does not end the loop.
        while (!stopped) {
            if (running) {
                // The start and end times are first formatted and parsed back in the device's
                // zone, which drops the milliseconds. They are then rendered as the same instant
                // in UTC. For example, on a device at UTC+9, a start of 14-30-15.500 local becomes
                // 05-30-15 in begin.
                SimpleDateFormat formatter = new SimpleDateFormat(
                        "yyyy-MM-dd HH-mm-ss");
                SimpleDateFormat sdf = new SimpleDateFormat(
                        "yyyy-MM-dd HH-mm-ss");
                sdf.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
                // begin and end go into rows 0 and 1 of every sheet. They stay null if either
                // parse fails.
                String begin = null, end = null;
                try {
                    begin = sdf.format(formatter.parse(formatter
                            .format(activity.getRecStartTime())));
                    end = sdf.format(formatter.parse(formatter
                            .format(activity.getRecEndTime())));
                } catch (ParseException e) {
                    // A ParseException is only printed. The export still goes ahead, and the Start
                    // and Stop Time cells then receive whatever begin and end hold.
                    e.printStackTrace();
                }
                // Message 46 carries the recording start time, in the file-name format, under
                // filenameKey.
                Message progressMsg = new Message();
                progressMsg.what = 46;
                Bundle startTimeBundle = new Bundle();
                // The text under filenameKey is the same fileTimestampFormat prefix used below for
                // every device file and for the picture file.
                startTimeBundle.putString(Constants.filenameKey, String.valueOf
                        (Constants.fileTimestampFormat.format(activity.getRecStartTime
                                ())));
                progressMsg.obj = startTimeBundle;
                handler.sendMessage(progressMsg);
                // f is declared outside the loop because the saved check after the try needs the
                // current device's file even when the try ended in an exception.
                File f;
                // Counts the devices whose file ended up non-empty in this pass. It is compared
                // against the full size of the connected map, so one device whose file could not
                // be written keeps the whole export from completing.
                int savedCnt = 0;
                // Collects the devices that report isStarted. They are removed from the connected
                // map at the end of this pass, after the completion check, whatever its outcome.
                List<String> keyList = new ArrayList<String>();
                // Every connected device is exported, whether started or not. isStarted only
                // decides whether the device is dropped from the map afterwards.
                for (String key : activity.getConnectedDevices().keySet()) {
                    SensorData data = activity.getConnectedDevices().get(key);
                    if (data.isStarted()) {
                        keyList.add(key);
                    }
                    // The file name joins the recording's start-time prefix, the device name, and
                    // the device label with colons replaced by hyphens. For example, a label AA:BB
                    // appears as (AA-BB) in the name.
                    f = new File(Constants.cacheDir + Constants
                            .fileTimestampFormat.format(activity
                            .getRecStartTime()) + "_" + data.getDeviceName() +
                            "(" + data.getDeviceLabel().replace(":", "-") + ")" +
                            ".csv");
                    // The checked failures of this try are caught for each device separately, so
                    // one device's error does not stop the remaining devices from being written in
                    // the same pass.
                    try {
                        // Any file left from an earlier pass is deleted and recreated, so each
                        // retry rewrites the file from scratch rather than adding to it.
                        if (!f.exists()) {
                            f.createNewFile();
                        } else {
                            f.delete();
                            f.createNewFile();
                        }
                        // The stream opened here is released by book.close at the end of the try.
                        // When an exception skips that call, the catch blocks below delete the
                        // file.
                        WritableWorkbook book = Workbook.createWorkbook(new
                                FileOutputStream(f));
                        // sheetIndex is shared by all three sections, so the HR (Index),
                        // HR and Waveform sheets follow one another in a single workbook.
                        int sheetIndex = 0, page = 0, line = 0;
                        // sheet stays null until a section creates its first header. Each section
                        // creates its first sheet only on its first entry, so a section whose
                        // array is empty adds no sheet at all.
                        WritableSheet sheet = null;
                        // Each ECG entry takes one row. line also counts the three header rows of
                        // every sheet, so the row within the sheet is line % 60000. Trace: the
                        // first entry creates the header, line becomes 3, and the entry lands on
                        // row 3. After 59997 entries line reaches 60000, the next sheet is
                        // created, line becomes 60003, and writing resumes on row 3.
                        for (int i = 0; i < data.getEcgArray().length(); i++) {
                            // A new sheet is started every 60000 rows
                            if (line % 60000 == 0) {
                                // page numbers the HR (Index) sheets: the first sheet has no
                                // suffix, and later ones get _1, _2 and so on.
                                if (page > 0) {
                                    sheet = book.createSheet("HR (Index)_" + String
                                            .valueOf(page), sheetIndex);
                                } else {
                                    sheet = book.createSheet("HR (Index)", sheetIndex);
                                }
                                // Rows 0 to 2 of every sheet repeat the UTC start and stop times
                                // and the column titles, so each sheet of a long recording carries
                                // its own header.
                                sheet.addCell(new Label(0, 0, "Start Time : "));
                                sheet.addCell(new Label(1, 0, begin));
                                sheet.addCell(new Label(0, 1, "Stop Time : "));
                                sheet.addCell(new Label(1, 1, end));
                                sheet.addCell(new Label(0, 2, "Record Time"));
                                sheet.addCell(new Label(1, 2, "HR"));
                                // sheetIndex grows with each new sheet, so createSheet places the
                                // sheet at the end of the workbook rather than in front of earlier
                                // ones.
                                sheetIndex++;
                                page++;
                                line += 3;
                            }
                            // The ECG array holds the entries appended by the recording block
                            // below: time, heart rate and an optional connStatus.
                            JSONObject obj = data.getEcgArray()
                                    .getJSONObject(i);
                            // An entry that lacks time or data writes nothing in columns 0 and 1,
                            // but it still uses up a row, because line advances below whatever the
                            // entry held.
                            if (obj.has("time") && obj.has("data")) {
                                sheet.addCell(new
                                        Label(0, line %
                                        60000, obj.getString
                                        ("time")));
                                // The stored heart rate is read back as text and parsed with
                                // Integer.valueOf, so a stored 72 becomes the number cell 72.
                                sheet.addCell(new Number(1, line % 60000, Integer.valueOf(obj
                                        .getString
                                                ("data"))));
                            }
                            // connStatus goes in column 2 of the same row. Only samples taken
                            // while the device was not ready have it.
                            if (obj.has("connStatus")) {
                                sheet.addCell(new Label(2, line % 60000, obj.getString
                                        ("connStatus")));
                            }
                            line++;
                        }
                        // hrPage counts HR sheets only and gives their suffix. sheetIndex keeps
                        // growing so that these sheets come after the index sheets.
                        int hrPage = 0;
                        int hrCnt = 0;
                        // Each PPG entry takes one row, with the same 60000-row paging and
                        // three-row header as the ECG section. hrCnt % 60000 is the row within the
                        // current HR sheet.
                        for (int i = 0; i < data.getPpgArray().length(); i++) {
                            if (hrCnt % 60000 == 0) {
                                if (hrPage > 0) {
                                    sheet = book.createSheet("HR_" + String.valueOf(hrPage),
                                            sheetIndex);
                                } else {
                                    sheet = book.createSheet("HR", sheetIndex);
                                }
                                sheetIndex++;
                                hrPage++;
                                // Adding 3 to hrCnt skips the three header rows, so the first data
                                // row of each HR sheet is row 3 and each sheet holds 59997
                                // entries.
                                hrCnt += 3;
                                sheet.addCell(new Label(0, 0, "Start Time : "));
                                sheet.addCell(new Label(1, 0, begin));
                                sheet.addCell(new Label(0, 1, "Stop Time : "));
                                sheet.addCell(new Label(1, 1, end));
                                sheet.addCell(new Label(0, 2, "Record Time"));
                                sheet.addCell(new Label(1, 2, "HR"));
                                // Only the HR sheets name a third column. The values of each entry
                                // fill columns 1, 2 and onward, and this header names the first
                                // two as HR and RRI.
                                sheet.addCell(new Label(2, 2, "RRI"));
                            }
                            JSONObject ppgJson = data.getPpgArray()
                                    .getJSONObject(i);
                            if (ppgJson.has("time") && ppgJson.has("data")) {
                                sheet.addCell(new
                                        Label(0, hrCnt %
                                        60000, ppgJson
                                        .getString("time")));
                                // The data text is split on a bare comma, unlike the waveform data
                                // below, which is split on a comma followed by a space. For
                                // example, the text 72,830 gives 72 in column 1 and 830 in column
                                // 2.
                                String[] ppgData = ppgJson
                                        .getString("data")
                                        .split(
                                                ",");
                                for (int j = 0; j < ppgData.length; j++) {
                                    sheet.addCell(new
                                            Number(j + 1, hrCnt % 60000, Integer.valueOf(ppgData[j])));
                                }
                            }
                            // hrCnt advances for every entry, including ones without time or data,
                            // which then leave an empty row.
                            hrCnt++;
                        }
                        // Waveform rows are one per value, not one per record. waveCnt counts
                        // values across records, and waveRow is the row within the current sheet,
                        // which restarts at 3 after each header.
                        int waveRow = 3, waveCnt = 0, wavePage = 0;
                        // Entries without time or data are skipped entirely here and do not use up
                        // a row, unlike the two sections above.
                        for (int i = 0; i < data.getAccArray().length(); i++) {
                            JSONObject accJson = data.getAccArray()
                                    .getJSONObject(i);
                            if (accJson.has("time") && accJson.has("data")) {
                                // Each value becomes its own row, and the entry's time is repeated
                                // in column 0. For example, the text 0.12, -0.3 gives two
                                // consecutive rows with the same time.
                                String[] values = accJson
                                        .getString("data")
                                        .split(
                                                ", ");
                                int cnt = 0;
                                while (cnt < values.length) {
                                    // The page check runs before each value, not each entry, so
                                    // the values of one entry can be split across two sheets.
                                    if (waveCnt % 60000 == 0) {
                                        if (wavePage > 0) {
                                            sheet = book.createSheet("Waveform_" +
                                                    String.valueOf(wavePage), sheetIndex);
                                        } else {
                                            sheet = book.createSheet("Waveform", sheetIndex);
                                        }
                                        sheetIndex++;
                                        wavePage++;
                                        // Adding 3 for the header keeps the same 60000 period as
                                        // the other sections. Each Waveform sheet therefore holds
                                        // 59997 values, on rows 3 to 59999, before waveCnt reaches
                                        // the next multiple of 60000.
                                        waveCnt += 3;
                                        sheet.addCell(new Label(0, 0, "Start Time : "));
                                        sheet.addCell(new Label(1, 0, begin));
                                        sheet.addCell(new Label(0, 1, "Stop Time : "));
                                        sheet.addCell(new Label(1, 1, end));
                                        sheet.addCell(new Label(0, 2, "Record Time"));
                                        sheet.addCell(new Label(1, 2, "Waveform"));
                                        waveRow = 3;
                                    }
                                    sheet.addCell(new
                                            Label(0,
                                            waveRow, accJson
                                            .getString
                                                    ("time")));
                                    // Waveform values are written as doubles, while the two
                                    // sections above write integers.
                                    sheet.addCell(new Number(1, waveRow, Double
                                            .valueOf(values[cnt])));
                                    waveCnt++;
                                    cnt++;
                                    waveRow++;
                                }
                            }
                        }
                        // write produces the workbook content and close releases the stream. An
                        // exception in either call goes to the catches, which delete the file so
                        // that it does not count as saved.
                        book.write();
                        book.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Each catch deletes the partly written file, so the existence check below
                        // finds nothing and savedCnt stays short of the device count for this
                        // pass.
                        f.delete();
                    } catch (RowsExceededException e) {
                        e.printStackTrace();
                        f.delete();
                    } catch (WriteException e) {
                        e.printStackTrace();
                        f.delete();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        f.delete();
                    }
                    // A device counts as saved when its file exists and is non-empty. A file whose
                    // writing stopped on an exception has been deleted, so it is written again.
                    if (f.exists() && f.length() > 0) {
                        savedCnt++;
                    }
                }
                // The picture shares the recording's prefix but has a .jpg extension. This thread
                // only checks that the picture exists and does not write it.
                File pic = new
                        File(Constants.cacheDir +
                        Constants.fileTimestampFormat.format(activity.getRecStartTime()) + ".jpg");
                // Completion needs a non-empty picture and as many saved files as the connected
                // map holds. For example, with three devices and only two files saved, the pass
                // counts as failed and the export is tried again on the next tick.
                if (pic.exists() &&
                        pic.length() > 0 && savedCnt == activity
                        .getConnectedDevices().size()) {
                    // clearArrays runs on each device only on this success path. Failed passes
                    // leave the device objects untouched.
                    for (String key : activity.getConnectedDevices().keySet()) {
                        activity.getConnectedDevices().get(key).clearArrays();
                    }
                    // Clearing running stops further export passes. failedPasses is reset so that
                    // the next export request gets the full 120 passes.
                    running = false;
                    failedPasses = 0;
                    handler.sendEmptyMessage(28);
                } else {
                    // Otherwise running is cleared after 120 passes that did not complete (message
                    // 29). Until then the export is attempted again on the next tick.
                    if (++failedPasses == 120) {
                        // With the one-second sleep at the end of each tick, giving up takes at
                        // least two minutes of retries. The counter is reset here so that a later
                        // request starts from zero.
                        failedPasses = 0;
                        running = false;
                        handler.sendEmptyMessage(29);
                    }
                }
                // Started devices are removed after every pass, whether it succeeded, failed or
                // gave up. The activity is asked to redraw only when at least one device was
                // started.
                if (keyList.size() > 0) {
                    for (int i = 0; i < keyList.size(); i++) {
                        // The containsKey check skips a device that has already left the map since
                        // this pass began.
                        if (activity.getConnectedDevices().containsKey(keyList
                                .get(i))) {
                            activity.getConnectedDevices().remove(keyList.get(i));
                        }
                    }
                    activity.refreshViews();
                }
            }
            // While recording, each connected device gets one entry per tick. Each entry holds the
            // local HH:mm:ss time and the device's current heart rate, plus "Disconnect." when
            // the device is not ready. These are the entries the HR (Index) sheet exports.
            if (activity.isRecording()) {
                // One timestamp is taken for the whole tick, so every device's sample from the
                // same tick carries the same time text.
                long now = System.currentTimeMillis();
                for (String key : activity.getConnectedDevices().keySet()) {
                    JSONObject object = new JSONObject();
                    try {
                        // Android's text.format.DateFormat renders the millisecond time in the
                        // device's local zone. The export's HR (Index) sheets show this text as
                        // the Record Time.
                        object.put("time", String.valueOf
                                (DateFormat.format("HH:mm:ss",
                                        now)));
                        // The value is stored as getHeartRate returns it. The export later reads
                        // it back with getString and parses it with Integer.valueOf.
                        object.put("data", activity.getConnectedDevices()
                                .get(key).getHeartRate());
                        if (!activity.getConnectedDevices().get(key)
                                .isReady()) {
                            object.put("connStatus", "Disconnect.");
                        }
                    } catch (JSONException e) {
                        // A JSONException is only printed, and the object is still appended below
                        // as far as it was filled, so each device still gains one entry per tick.
                        e.printStackTrace();
                    }
                    // The export block above and this append both run in this loop, so an export
                    // pass never sees an array that is being appended to at the same moment.
                    activity.getConnectedDevices().get(key)
                            .getEcgArray().put(object);
                }
                // Message 52 is posted once per recording tick, however many devices were sampled,
                // including none.
                handler.sendEmptyMessage(52);
            }
            // Runs before the pending loop, so any removal here already takes effect in this
            // tick's queue pass.
            if (staleKeys.size() > 0) {
                for (String key : staleKeys.keySet()) {
                    if (pendingRecords.containsKey(staleKeys.get(key))) {
                        pendingRecords.remove(key);
                    }
                }
                staleKeys.clear();
            }
            // Collects queue keys to drop after the loop: records that timed out and records whose
            // file was written.
            List<String> keyList = new
                    ArrayList<String>();
            if (pendingRecords.size() > 0) {
                // The key view of a ConcurrentHashMap is weakly consistent, so a record enqueued
                // while this loop runs may not be seen until the next tick.
                for (String key : pendingRecords.keySet()) {
                    // deviceName comes from getDeviceId and is used only in the file name.
                    String deviceName = pendingRecords
                            .get(key).getDeviceId();
                    // status is an attempt counter kept on the queued message itself. A record at
                    // 60 or above is timed out. Otherwise the counter is raised and this tick's
                    // attempt follows, so a record that enters at 0 gets 60 attempts and times out
                    // on the 61st tick.
                    if (pendingRecords.get(key).getStatus() < 60) {
                        pendingRecords.get(key).setStatus
                                (pendingRecords.get(key).getStatus() + 1);
                    } else {
                        // A timed-out record is dropped after the loop and reported with message
                        // 7, which carries its MAC key. The continue skips any export attempt for
                        // it.
                        keyList.add(key);
                        Message progressMsg = new
                                Message();
                        progressMsg.what = 7;
                        Bundle dataBundle = new
                                Bundle();
                        dataBundle.putString(Constants.KEY_ADDRESS, key);
                        progressMsg.obj = dataBundle;
                        handler.sendMessage(progressMsg);
                        continue;
                    }
                    // A record-log message carries one JSON object, or else an array of such
                    // objects, each written to its own sheets.
                    if (pendingRecords.get(key).getSequence() == Constants
                            .EVENT_REC_LOG) {
                        // formatter renders the Start and Stop Time headers in GMT, while sdf and
                        // tdf render the HRV row dates and times in the zone that
                        // Calendar.getInstance reports for the device. These formatters are given
                        // long values, which DateFormat.format treats as milliseconds since the
                        // epoch.
                        SimpleDateFormat formatter = new
                                SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
                        formatter.setTimeZone(TimeZone
                                .getTimeZone("GMT"));
                        SimpleDateFormat sdf = new
                                SimpleDateFormat("yyyy-MM-dd");
                        SimpleDateFormat tdf = new
                                SimpleDateFormat("HH:mm:ss");
                        Calendar cal = Calendar.getInstance();
                        sdf.setTimeZone(cal.getTimeZone());
                        tdf.setTimeZone(cal.getTimeZone());
                        // The single-object form is used whenever an object is present. The array
                        // form is used only when getJsonObject returns null.
                        if (pendingRecords.get(key).getJsonObject() != null) {
                            JSONObject object =
                                    pendingRecords.get(key)
                                            .getJsonObject();
                            // The name is built from the current time rather than from the
                            // record's own times, so successive retries of the same record can
                            // produce different names.
                            String fileName = Constants
                                    .fileTimestampFormat
                                    .format
                                            (System.currentTimeMillis()) + "_" + deviceName +
                                    "(" + pendingRecords.get(key).getMacAddress()
                                    .replace(":", "-") + ")_Rec Log Data.csv";
                            File f =
                                    new
                                            File(Constants.cacheDir + fileName);
                            // recLogType is the Rec Log Type. The values handled are: 0 HR, 1 SQ and
                            // HR pairs, 2 RRI, 3 waveform, 16 exercise density and 64 HRV. Any
                            // other value gets no header and no data rows.
                            int recLogType = 0;
                            // Without Rec Log Type, no file is created or written in this branch,
                            // and the record normally waits for its next attempt.
                            if (object.has("Rec Log Type")) {
                                try {
                                    // Start and Stop Time are read as longs and passed to
                                    // formatter as epoch milliseconds, and Interval is taken as
                                    // seconds where the HRV rows use it. Any field that is absent
                                    // stays 0, so a missing Start Time prints the epoch instant in
                                    // GMT.
                                    recLogType = object.getInt("Rec Log " +
                                            "Type");
                                    long start = 0, end = 0;
                                    int interval = 0, g = 0, t = 0;
                                    if (object.has("Start Time")) {
                                        start = object.getLong("Start Time");
                                    }
                                    if (object.has("Stop Time")) {
                                        end = object.getLong("Stop Time");
                                    }
                                    if (object.has("Interval")) {
                                        interval = object.getInt("Interval");
                                    }
                                    // G is stored in tenths: the density header prints g divided
                                    // by 10 followed by G, so G = 15 prints 1.5 G.
                                    if (object.has("G")) {
                                        g = object.getInt("G");
                                    }
                                    if (object.has("T")) {
                                        t = object.getInt("T");
                                    }
                                    if (object.has("Data bits")) {
                                        object.getInt("Data bits");
                                    }
                                    // createNewFile acts only when the file is missing. An
                                    // existing file of the same name is then truncated by the
                                    // FileOutputStream opened below.
                                    if (!f.exists()) {
                                        f.createNewFile();
                                    }
                                    // Counts the RecLog sheets in this workbook. It serves both as
                                    // the name suffix and as the insertion index, so the sheets
                                    // appear in order as RecLog, RecLog_1, RecLog_2 and so on.
                                    int sheetCount = 0;
                                    WritableWorkbook book = Workbook.createWorkbook(new
                                            FileOutputStream(f));
                                    WritableSheet sheet = null;
                                    JSONArray recArray = null;
                                    if (object.has("Rec Log Data")) {
                                        recArray = object
                                                .getJSONArray
                                                        ("Rec Log Data");
                                    }
                                    // Without data there is nothing to write: the empty file is
                                    // dropped and the record is retried until it times out.
                                    if (recArray == null) {
                                        // The book is closed before the delete so that its stream
                                        // on the file is released first. The continue moves on to
                                        // the next queued key, and this record stays queued.
                                        book.close();
                                        f.delete();
                                        continue;
                                    }
                                    JSONObject obj;
                                    // file is the data-row offset within the current sheet. column
                                    // counts header rows plus entries and decides when a new sheet
                                    // starts. row is the value shown in the density column and
                                    // starts at 96 for the first pair.
                                    int file = 0, column = 0, row = 96;
                                    // Paging works as in the device export. column starts at 0, so
                                    // the first entry creates the header; the header adds its own
                                    // height to column; and a new sheet starts whenever column
                                    // reaches a multiple of 60000. For HR, a header of 3 plus
                                    // 59997 entries fills the first sheet.
                                    for (int i = 0; i < recArray
                                            .length(); i++) {
                                        if (column % 60000 == 0) {
                                            // file restarts at 0 on each new sheet, so the data
                                            // resumes directly under the new header.
                                            file = 0;
                                            if (sheetCount > 0) {
                                                sheet = book.createSheet("RecLog_" + String
                                                        .valueOf(sheetCount), sheetCount);
                                            } else {
                                                sheet = book.createSheet("RecLog", sheetCount);
                                            }
                                            sheetCount++;
                                            // The type 0 header has the GMT start time, the
                                            // interval and an HR column title on row 2, and its
                                            // data rows follow from row 3.
                                            if (recLogType == 0) {
                                                sheet.addCell(new Label(0, 0, "Start " +
                                                        "Time : "));
                                                sheet.addCell(new Label(1, 0,
                                                        formatter
                                                                .format
                                                                (start)));
                                                sheet.addCell(new Label(0, 1, "Interval : "));
                                                sheet.addCell(new Label(1, 1, String
                                                        .valueOf(interval)));
                                                sheet.addCell(new Label(0, 2, "HR", createWorkbook
                                                        ()));
                                                // EffectiveData is optional. When present, it goes
                                                // beside the interval, in columns 3 and 4 of row 1.
                                                if (object.has
                                                        ("EffectiveData")) {
                                                    sheet.addCell(new Label(3, 1, "Effective data : "));
                                                    sheet.addCell(new Label(4, 1, String
                                                            .valueOf(object.getInt
                                                                    ("EffectiveData"))));
                                                }
                                                column += 3;
                                                file = 0;
                                            } else {
                                                // Type 1 has two titled columns, SQ and HR, because
                                                // its entries are consumed in pairs below.
                                                if (recLogType ==
                                                        1) {
                                                    sheet.addCell(new Label(0, 0, "Start " +
                                                            "Time : "));
                                                    sheet.addCell(new Label(1, 0,
                                                            formatter
                                                                    .format
                                                                    (start)));
                                                    sheet.addCell(new Label(0, 1, "Interval : "));
                                                    sheet.addCell(new Label(1, 1, String
                                                            .valueOf(interval)));
                                                    sheet.addCell(new Label(0, 2, "SQ", createWorkbook
                                                            ()));
                                                    sheet.addCell(new Label(1, 2, "HR", createWorkbook
                                                            ()));
                                                    column += 3;
                                                    file = 0;
                                                } else {
                                                    // Type 2 has a single RRI column, and each of its
                                                    // data rows combines two entries.
                                                    if (recLogType ==
                                                            2) {
                                                        sheet.addCell(new Label(0, 0,
                                                                "Start "
                                                                        +
                                                                        "Time : "));
                                                        sheet.addCell(new Label(1, 0,
                                                                formatter
                                                                        .format
                                                                        (start)));
                                                        sheet.addCell(new Label(0, 1,
                                                                "Interval : "));
                                                        sheet.addCell(new Label(1, 1, String
                                                                .valueOf(interval)));
                                                        sheet.addCell(new Label(0, 2, "RRI", createWorkbook
                                                                ()));
                                                        column += 3;
                                                        file = 0;
                                                    } else {
                                                        // The waveform header uses only rows 0 and 1 and
                                                        // adds 2 to column, while its data rows are written
                                                        // from file + 3.
                                                        if (recLogType ==
                                                                3) {
                                                            sheet.addCell(new Label(0, 0, "Start " +
                                                                    "Time : "));
                                                            sheet.addCell(new Label(1, 0,
                                                                    formatter.format(start)));
                                                            sheet.addCell(new Label(0, 1, "Waveform", createWorkbook
                                                                    ()));
                                                            column += 2;
                                                            file = 0;
                                                        } else {
                                                            // The type 16 header lists the start and stop times
                                                            // in GMT, the G threshold and T in seconds, and puts
                                                            // the column titles on row 5.
                                                            if (recLogType == 16) {
                                                                sheet.addCell(new Label(0, 0, "Start " +
                                                                        "Time : "));
                                                                sheet.addCell(new Label(1, 0,
                                                                        formatter.format(start)));
                                                                sheet.addCell(new Label(0, 1,
                                                                        "Stop Time : "));
                                                                sheet.addCell(new Label(1, 1,
                                                                        formatter.format(end)));
                                                                sheet.addCell(new Label(0, 2, "G : "));
                                                                sheet.addCell(new Label(1, 2, String
                                                                        .valueOf(g /
                                                                                10.0f) +
                                                                        " " +
                                                                        "G"));
                                                                sheet.addCell(new Label(0, 3, "T : "));
                                                                sheet.addCell(new Label(1, 3, String
                                                                        .valueOf(t) +
                                                                        " " +
                                                                        "S"));
                                                                sheet.addCell(new Label
                                                                        (0, 5,
                                                                                "Exercise Density",
                                                                                createWorkbook
                                                                                        ()));
                                                                sheet.addCell(new Label(1, 5, "Number", createWorkbook
                                                                        ()));
                                                                // The density header spans rows 0 to 5. Row 4 is
                                                                // kept for the counter, and data starts at row 6.
                                                                column += 6;
                                                                file = 0;
                                                            } else {
                                                                // Column 3 of row 0 shows the device's short zone
                                                                // name in its non-daylight form, since the Date and
                                                                // Time columns below are local while the start time
                                                                // above is in GMT. Row 2 titles the fifteen columns
                                                                // that each entry fills.
                                                                if
                                                                        (recLogType ==
                                                                                64) {
                                                                    sheet.addCell(new Label(0, 0, "Start " +
                                                                            "Time : "));
                                                                    sheet.addCell(new Label(1, 0,
                                                                            formatter.format(start)));
                                                                    TimeZone timeZone = TimeZone
                                                                            .getDefault();
                                                                    String zoneName = timeZone
                                                                            .getDisplayName(false,
                                                                                    TimeZone.SHORT);
                                                                    sheet.addCell(new Label(3, 0, zoneName));
                                                                    sheet.addCell(new Label(0, 1,
                                                                            "Interval : "));
                                                                    sheet.addCell(new Label(1, 1, String
                                                                            .valueOf(interval)));
                                                                    sheet.addCell(new Label
                                                                            (0, 2,
                                                                                    "Date(Local)",
                                                                                    createWorkbook
                                                                                            ()));
                                                                    sheet.addCell(new Label
                                                                            (1, 2,
                                                                                    "Time(Local)",
                                                                                    createWorkbook
                                                                                            ()));
                                                                    sheet.addCell(new Label(2, 2, "Mean RRI" +
                                                                                    "(ms)",
                                                                            createWorkbook()));
                                                                    sheet.addCell(new Label(3, 2, "Max RRI" +
                                                                                    "(ms)",
                                                                            createWorkbook()));
                                                                    sheet.addCell(new Label(4, 2, "Min RRI" +
                                                                                    "(ms)",
                                                                            createWorkbook()));
                                                                    sheet.addCell(new Label(5, 2, "SDNN" +
                                                                                    "(ms)",
                                                                            createWorkbook()));
                                                                    sheet.addCell(new Label(6, 2, "RMSSD" +
                                                                                    "(ms)",
                                                                            createWorkbook()));
                                                                    sheet.addCell(new Label(7, 2, "NN50",
                                                                            createWorkbook()));
                                                                    sheet.addCell(new Label(8, 2, "PNN50" +
                                                                            "(%)", createWorkbook()));
                                                                    sheet.addCell(new Label(9, 2, "TP" +
                                                                                    "(ms2)",
                                                                            createWorkbook()));
                                                                    sheet.addCell(new Label(10, 2, "LFP" +
                                                                                    "(ms2)",
                                                                            createWorkbook()));
                                                                    sheet.addCell(new Label(11, 2, "HFP" +
                                                                                    "(ms2)",
                                                                            createWorkbook()));
                                                                    sheet.addCell(new Label(12, 2,
                                                                            "LFP/HFP(ms2)",
                                                                            createWorkbook()));
                                                                    sheet.addCell(new Label(13, 2, "nLFP" +
                                                                            "(%)", createWorkbook
                                                                            ()));
                                                                    sheet.addCell(new Label(14, 2, "nHFP" +
                                                                            "(%)", createWorkbook
                                                                            ()));
                                                                    column += 3;
                                                                    file = 0;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // Types 0 and 3 write one integer per entry straight into
                                        // column 0, on row file + 3.
                                        if ((recLogType == 0) || (recLogType == 3)) {
                                            sheet.addCell(new Number(0, file + 3,
                                                    recArray.getInt(i)));
                                            column++;
                                        } else {
                                            // Type 1 reads its entries in pairs, SQ first and then
                                            // HR, and the extra i++ moves past the second entry.
                                            // If the array has an odd length, the last getInt(i +
                                            // 1) goes past the end, and org.json reports that as
                                            // the JSONException printed below.
                                            if (recLogType == 1) {
                                                sheet.addCell(new Number(0, file + 3, recArray
                                                        .getInt(i)));
                                                sheet.addCell(new Number(1, file + 3, recArray
                                                        .getInt(i + 1)));
                                                i++;
                                                column++;
                                            } else {
                                                if (recLogType == 2) {
                                                    // Two entries form one value: low byte + high byte
                                                    sheet.addCell(new Number(0, file + 3, (int)
                                                            (recArray.getInt(i) + recArray
                                                                    .getInt(i + 1) * Math
                                                                    .pow(2, 8))));
                                                    i++;
                                                    column++;
                                                } else {
                                                    // Each density pair is combined as low + high × 256,
                                                    // like RRI. row walks 96, 97 and onward with the
                                                    // pair index, so pair 0 is labelled <96, pairs 1 to
                                                    // 94 show 97 to 190, and pair 95 is labelled >191.
                                                    // Pair 96 fills the Counter cell on row 4 instead of
                                                    // a data row.
                                                    if (recLogType == 16) {
                                                        obj = new
                                                                JSONObject();
                                                        if (row == 192) {
                                                            sheet.addCell(new Label(0, 4,
                                                                    "Counter : "));
                                                            // For example, entries 10 and 1 make the counter 10
                                                            // + 256 = 266.
                                                            sheet.addCell(new Number(1, 4, (int)
                                                                    (recArray.getInt(i) +
                                                                            recArray.getInt(i +
                                                                                    1) * Math.pow
                                                                            (2, 8))));
                                                        } else {
                                                            if (row == 96) {
                                                                sheet.addCell(new Label(0, file +
                                                                        6, "<96"));
                                                                obj.put("Exercise " +
                                                                        "Density", "<96");
                                                            } else {
                                                                if (row == 191) {
                                                                    sheet.addCell(new Label
                                                                            (0,
                                                                                    file +
                                                                                            6,
                                                                                    ">191"));
                                                                    obj.put("Exercise " +
                                                                            "Density",
                                                                            ">191");
                                                                } else {
                                                                    // Rows here are file + 6 because file also increases
                                                                    // once per pair. Pair 0 lands on row 6 and pair 1 on
                                                                    // row 7.
                                                                    sheet.addCell(new Number(0, file + 6, row));
                                                                    obj.put("Exercise " +
                                                                            "Density", String
                                                                            .valueOf(row));
                                                                }
                                                            }
                                                            sheet.addCell(new
                                                                    Number(1,
                                                                    file + 6, (int)
                                                                    (recArray.getInt(i) +
                                                                            recArray
                                                                                    .getInt
                                                                                            (i + 1) *
                                                                            Math.pow(2, 8))));
                                                            obj.put("Number", (int)
                                                                    (recArray.getInt(i) + recArray
                                                                            .getInt(i +
                                                                                    1) * Math
                                                                            .pow(2, 8)));
                                                        }
                                                        // i++ consumes the high entry, row moves on to the
                                                        // next density value, and file moves on to the next
                                                        // sheet row. The counter pair also advances file, so
                                                        // its own data row stays empty.
                                                        i++;
                                                        row++;
                                                        column++;
                                                    } else {
                                                        // Each HRV entry is a JSON object and takes one row.
                                                        // The row's local date and time are start + file ×
                                                        // interval seconds; with interval 60, row offset 2
                                                        // falls two minutes after the start.
                                                        if (recLogType == 64) {
                                                            sheet.addCell(new Label(0, file + 3,
                                                                    sdf.format(new
                                                                            Date(start + file *
                                                                            interval * 1000))));
                                                            sheet.addCell(new Label(1, file + 3,
                                                                    tdf.format(new
                                                                            Date(start + file *
                                                                            interval * 1000))));
                                                            // sdnn, lf and hf default to 0, so the TP, ratio and
                                                            // percentage columns are written even when the
                                                            // object lacks those fields.
                                                            double sdnn = 0, lf = 0, hf = 0;
                                                            JSONObject json = recArray
                                                                    .getJSONObject
                                                                            (i);
                                                            if (json.has("MeanRRI")) {
                                                                // Rounded to one decimal with Math.rint, which
                                                                // rounds halves to the even neighbour. For example,
                                                                // 812.46 becomes 812.5, and 812.25 gives
                                                                // rint(8122.5) = 8122, so 812.2.
                                                                sheet.addCell(new Number(2, file + 3, Math
                                                                        .rint(json
                                                                                .getDouble("MeanRRI") *
                                                                                10) /
                                                                        10));
                                                            }
                                                            if
                                                                    (json
                                                                            .has("MaxRRI")) {
                                                                sheet.addCell(new
                                                                        Number(3,
                                                                        file + 3, Math
                                                                        .rint(json
                                                                                .getDouble
                                                                                        ("MaxRRI") *
                                                                                10) / 10));
                                                            }
                                                            if (json.has("MinRRI")) {
                                                                sheet.addCell(new Number(4, file + 3, Math
                                                                        .rint(json
                                                                                .getDouble("MinRRI") *
                                                                                10) /
                                                                        10));
                                                            }
                                                            if
                                                                    (json
                                                                            .has("SDNN")) {
                                                                // SDNN, RMSSD, LF and HF are rounded to two decimals
                                                                // in the same way, using a factor of 100.
                                                                sheet.addCell(new
                                                                        Number(5,
                                                                        file + 3, Math
                                                                        .rint(json
                                                                                .getDouble
                                                                                        ("SDNN") *
                                                                                100) / 100));
                                                                // The unrounded SDNN feeds the TP column below.
                                                                sdnn = json.getDouble("SDNN");
                                                            }
                                                            if (json.has("RMSSD")) {
                                                                sheet.addCell(new Number(6, file + 3, Math
                                                                        .rint
                                                                                (json.getDouble
                                                                                        ("RMSSD") *
                                                                                        100) / 100));
                                                            }
                                                            if (json.has("NN50")) {
                                                                sheet.addCell(new Number(7, file + 3, json
                                                                        .getInt("NN50")));
                                                            }
                                                            if (json.has("PNN50")) {
                                                                sheet.addCell(new Number(8, file + 3, json
                                                                        .getInt("PNN50")));
                                                            }
                                                            // TP is SDNN squared and rounded to two decimals.
                                                            // For example, an SDNN of 42.5 gives 1806.25.
                                                            sheet.addCell(new Number(9, file + 3, Math
                                                                    .rint(Math
                                                                            .pow(sdnn, 2) * 100) /
                                                                    100));
                                                            if
                                                                    (json
                                                                            .has("LF")) {
                                                                sheet.addCell(new
                                                                        Number(10,
                                                                        file + 3, Math
                                                                        .rint(json
                                                                                .getDouble("LF") *
                                                                                100) / 100));
                                                                lf = json.getDouble("LF");
                                                            }
                                                            if
                                                                    (json
                                                                            .has("HF")) {
                                                                sheet.addCell(new
                                                                        Number(11,
                                                                        file + 3, Math
                                                                        .rint(json
                                                                                .getDouble("HF") *
                                                                                100) / 100));
                                                                hf = json.getDouble("HF");
                                                            }
                                                            // The LF/HF ratio is rounded to two decimals. For
                                                            // example, LF 300 and HF 200 give 1.5.
                                                            sheet.addCell(new
                                                                    Number(12,
                                                                    file + 3, Math
                                                                    .rint(lf /
                                                                            hf * 100) / 100));
                                                            // nLF is LF's share of LF + HF as a percentage with
                                                            // two decimals: 300 / 500 × 100 = 60.0. For the same
                                                            // values, nHF below gives 40.0.
                                                            sheet.addCell(new
                                                                    Number(13,
                                                                    file + 3, Math
                                                                    .rint(lf /
                                                                            (lf +
                                                                                    hf) * 100 *
                                                                            100) / 100));
                                                            sheet.addCell(new
                                                                    Number(14,
                                                                    file + 3, Math
                                                                    .rint(hf /
                                                                            (lf +
                                                                                    hf) * 100 *
                                                                            100) / 100));
                                                            column++;
                                                        } else {
                                                            // other types write no rows but still advance column
                                                            column++;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // file advances once per loop pass, including passes that
                                        // consumed a pair, so for pair types it counts rows rather
                                        // than entries.
                                        file++;
                                    }
                                    book.write();
                                    book.close();
                                } catch (JSONException e) {
                                    // The catches here only print. The file created above is kept
                                    // even when the writing stopped part-way, so the existence
                                    // check below still finds it.
                                    e.printStackTrace();
                                } catch (WriteException e) {
                                    e.printStackTrace();
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Success is judged only by the file existing. Message 9 carries the
                            // file name, the MAC key, the record type and the whole record object
                            // as JSON text, and the key is then queued for removal.
                            if (f.exists()) {
                                Message progressMsg =
                                        new
                                                Message();
                                progressMsg.what = 9;
                                Bundle dataBundle =
                                        new
                                                Bundle();
                                dataBundle.putString(Constants.filenameKey, fileName);
                                dataBundle.putString(Constants.KEY_ADDRESS, key);
                                dataBundle.putInt(Constants.recLogTypeKey, recLogType);
                                dataBundle.putString(Constants.recLogDataKey, object
                                        .toString());
                                progressMsg.obj = dataBundle;
                                handler.sendMessage(progressMsg);
                                keyList.add(key);
                            }
                        } else {
                            // The array form holds several record objects. All of them go into one
                            // workbook, and each object starts its own sheets.
                            if (pendingRecords.get(key).getJsonArray() != null) {
                                JSONArray array =
                                        pendingRecords.get(key)
                                                .getJsonArray();
                                // recLogType keeps the type of the last object that had one, and
                                // that is the type reported in message 9.
                                int recLogType = 0;
                                String fileName = Constants
                                        .fileTimestampFormat
                                        .format
                                                (System.currentTimeMillis()) + "_" + deviceName + "(" +
                                        pendingRecords.get(key).getMacAddress()
                                                .replace
                                                        (":",
                                                                "-") + ")_Rec Log Data.csv";
                                File f = new File(Constants.cacheDir + fileName);
                                try {
                                    if (!f.exists()) {
                                        f.createNewFile();
                                    }
                                    // There is one counter per handled type. Each counter is the
                                    // name suffix for its type's next sheet, and their sum is the
                                    // index at which the next sheet is appended.
                                    int page = 0, hr = 0, normal = 0,
                                            abnormal = 0, density = 0, hrv =
                                            0;
                                    int file = 0, column = 0, row = 96;
                                    WritableWorkbook book =
                                            Workbook.createWorkbook(new
                                                    FileOutputStream(f));
                                    WritableSheet sheet = null;
                                    JSONArray recArray = null;
                                    for (int i = 0; i < array
                                            .length(); i++) {
                                        // column restarts at 0 for each object, so the first entry
                                        // of every object opens a new sheet even when the previous
                                        // object's sheet still has room.
                                        column = 0;
                                        JSONObject object =
                                                array
                                                        .getJSONObject
                                                                (i);
                                        // sTypeName names the sheets. Only types 0, 3, 5, 16 and
                                        // 64 are given a name; any other type keeps the empty name
                                        // and gets no header and no data rows.
                                        String sTypeName = "";
                                        // Objects without a Rec Log Type are skipped as a whole.
                                        if (object.has("Rec Log Type")) {
                                            recLogType = object
                                                    .getInt("Rec Log Type");
                                            if (recLogType == 0) {
                                                sTypeName = "HR";
                                            } else {
                                                if (recLogType == 3) {
                                                    sTypeName = "Normal " +
                                                            "Waveform";
                                                } else {
                                                    if (recLogType == 5) {
                                                        sTypeName = "Abnormal " +
                                                                "Waveform";
                                                    } else {
                                                        if (recLogType == 16) {
                                                            sTypeName = "Exercise Density";
                                                        } else {
                                                            if (recLogType == 64) {
                                                                sTypeName = "HRV";
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            long start = 0, end = 0;
                                            int interval = 0, g = 0, t = 0, bit =
                                                    0;
                                            if (object.has
                                                    ("Start Time")) {
                                                start = object.getLong
                                                        ("Start Time");
                                            }
                                            if
                                                    (object.has
                                                            ("Stop Time")) {
                                                end = object.getLong
                                                        ("Stop Time");
                                            }
                                            if
                                                    (object.has
                                                            ("Interval")) {
                                                interval = object.getInt
                                                        ("Interval");
                                            }
                                            if (object.has("G")) {
                                                g = object.getInt("G");
                                            }
                                            if (object.has("T")) {
                                                t = object.getInt("T");
                                            }
                                            // Data bits is used only in the waveform header, as
                                            // the Bits value.
                                            if
                                                    (object.has
                                                            ("Data bits")) {
                                                bit = object.getInt
                                                        ("Data bits");
                                            }
                                            if (object.has
                                                    ("Rec Log Data")) {
                                                recArray = object.getJSONArray
                                                        ("Rec Log Data");
                                            }
                                            // a first object without data is skipped
                                            if (recArray == null) {
                                                continue;
                                            }
                                            // file and row restart for each object, so each
                                            // object's rows begin under its own header, and each
                                            // density object's values restart at 96.
                                            file = 0;
                                            row = 96;
                                            for (int j = 0; j < recArray
                                                    .length(); j++) {
                                                if (column % 60000 == 0) {
                                                    file = 0;
                                                    // Each record type keeps its own sheet numbering
                                                    if (recLogType == 0) {
                                                        page = hr;
                                                    } else {
                                                        if (recLogType == 3) {
                                                            page = normal;
                                                        } else {
                                                            if (recLogType == 5) {
                                                                page = abnormal;
                                                            } else {
                                                                if (recLogType == 16) {
                                                                    page = density;
                                                                } else {
                                                                    if (recLogType == 64) {
                                                                        page = hrv;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                    // cur is the number of sheets made so far, so each
                                                    // new sheet goes at the end. For example, two HR
                                                    // objects followed by an HRV object give RecLog_HR
                                                    // at 0, RecLog_HR_1 at 1 and RecLog_HRV at 2.
                                                    int cur = hr + normal + abnormal + density + hrv;
                                                    if (page > 0) {
                                                        sheet = book.createSheet("RecLog_" +
                                                                sTypeName + "_" + String
                                                                .valueOf(page), cur);
                                                    } else {
                                                        sheet = book.createSheet("RecLog_" +
                                                                sTypeName, cur);
                                                    }
                                                    if (recLogType == 0) {
                                                        hr++;
                                                        sheet.addCell(new Label(0, 0, "Start " +
                                                                "Time : "));
                                                        sheet.addCell(new Label(1, 0,
                                                                formatter.format(start)));
                                                        sheet.addCell(new Label(0, 1, "Interval : "));
                                                        // In this form the HR interval carries an S suffix
                                                        // for seconds, which the single-object form does not
                                                        // add.
                                                        sheet.addCell(new Label(1, 1, String
                                                                .valueOf(interval) + " " + "S"));
                                                        sheet.addCell(new Label(0, 2, "HR", createWorkbook
                                                                ()));
                                                        if (object.has
                                                                ("EffectiveData")) {
                                                            sheet.addCell(new Label(3, 1, "Effective data : "));
                                                            sheet.addCell(new Label(4, 1, String
                                                                    .valueOf(object.getInt
                                                                            ("EffectiveData"))));
                                                        }
                                                        column += 3;
                                                        file = 0;
                                                    } else {
                                                        // Normal (3) and abnormal (5) waveforms share a
                                                        // header of four rows, so column starts at 4 and
                                                        // their data begins on row 4.
                                                        if (recLogType == 3 || recLogType == 5) {
                                                            if (recLogType == 3) {
                                                                normal++;
                                                            } else {
                                                                if (recLogType ==
                                                                        5) {
                                                                    abnormal++;
                                                                }
                                                            }
                                                            sheet.addCell(new Label(0, 0, "Start " +
                                                                    "Time : "));
                                                            sheet.addCell(new Label(1, 0,
                                                                    formatter.format(start)));
                                                            // The Bits row shows the Data bits field, and the Hz
                                                            // row shows the Interval field.
                                                            sheet.addCell(new Label(0, 1, "Bits : "));
                                                            sheet.addCell(new Label(1, 1, String.valueOf(bit)));
                                                            sheet.addCell(new Label(0, 2, "Hz : "));
                                                            sheet.addCell(new Label(1, 2, String.valueOf(interval)));
                                                            if (recLogType == 3) {
                                                                sheet.addCell(new Label(0, 3,
                                                                        "Normal Waveform",
                                                                        createWorkbook()));
                                                            } else {
                                                                if (recLogType == 5) {
                                                                    sheet.addCell(new Label(0, 3,
                                                                            "Abnormal Waveform",
                                                                            createWorkbook()));
                                                                }
                                                            }
                                                            column += 4;
                                                            file = 0;
                                                        } else {
                                                            if (recLogType == 16) {
                                                                density++;
                                                                sheet.addCell(new Label(0, 0, "Start " +
                                                                        "Time : "));
                                                                sheet.addCell(new Label(1, 0,
                                                                        formatter.format(start)));
                                                                sheet.addCell(new Label(0, 1,
                                                                        "Stop Time : "));
                                                                sheet.addCell(new Label(1, 1,
                                                                        formatter.format(end)));
                                                                sheet.addCell(new Label(0, 2, "G : "));
                                                                // Casting to float makes the division fractional, so
                                                                // G = 15 prints 1.5 G.
                                                                sheet.addCell(new Label(1, 2, String.valueOf((float) g / 10) + " " + "G"));
                                                                sheet.addCell(new Label(0, 3, "T : "));
                                                                sheet.addCell(new Label(1, 3, String.valueOf(t) + " " + "S"));
                                                                sheet.addCell(new Label(0, 5,
                                                                        "Exercise Density",
                                                                        createWorkbook()));
                                                                sheet.addCell(new Label(1, 5, "Number",
                                                                        createWorkbook()));
                                                                // The density header spans rows 0 to 5 with the
                                                                // counter at row 4. As in the single-object form,
                                                                // data here starts at row 6 (file + 6).
                                                                column += 6;
                                                                file = 0;
                                                            } else {
                                                                if (recLogType ==
                                                                        64) {
                                                                    hrv++;
                                                                    sheet.addCell(new Label(0, 0, "Start " +
                                                                            "Time : "));
                                                                    sheet.addCell(new Label(1, 0,
                                                                            formatter.format(start)));
                                                                    TimeZone timeZone = TimeZone
                                                                            .getDefault();
                                                                    String zoneName = timeZone
                                                                            .getDisplayName(false,
                                                                                    TimeZone.SHORT);
                                                                    sheet.addCell(new Label(3, 0, zoneName));
                                                                    sheet.addCell(new Label(0, 1,
                                                                            "Interval : "));
                                                                    sheet.addCell(new Label(1, 1, String
                                                                            .valueOf(interval)));
                                                                    sheet.addCell(new Label(0, 2,
                                                                            "Date(local)",
                                                                            createWorkbook()));
                                                                    sheet.addCell(new Label(1, 2,
                                                                            "Time(local)",
                                                                            createWorkbook()));
                                                                    sheet.addCell(new Label(2, 2, "Mean " +
                                                                                    "RRI" +
                                                                                    "(ms)",
                                                                            createWorkbook()));
                                                                    sheet.addCell(new Label(3, 2, "Max " +
                                                                                    "RRI" +
                                                                                    "(ms)",
                                                                            createWorkbook()));
                                                                    sheet.addCell(new Label(4, 2, "Min " +
                                                                                    "RRI" +
                                                                                    "(ms)",
                                                                            createWorkbook()));
                                                                    sheet.addCell(new Label(5, 2, "SDNN" +
                                                                                    "(ms)",
                                                                            createWorkbook()));
                                                                    sheet.addCell(new Label(6, 2, "RMSSD" +
                                                                                    "(ms)",
                                                                            createWorkbook()));
                                                                    sheet.addCell(new Label(7, 2, "NN50",
                                                                            createWorkbook()));
                                                                    sheet.addCell(new Label(8, 2, "PNN50"
                                                                            + "(%)", createWorkbook
                                                                            ()));
                                                                    sheet.addCell(new Label(9, 2, "TP" +
                                                                                    "(ms2)",
                                                                            createWorkbook()));
                                                                    sheet.addCell(new Label(10, 2, "LFP" +
                                                                                    "(ms2)",
                                                                            createWorkbook()));
                                                                    sheet.addCell(new Label(11, 2, "HFP" +
                                                                                    "(ms2)",
                                                                            createWorkbook()));
                                                                    sheet.addCell(new Label(12, 2,
                                                                            "LFP/HFP(ms2)",
                                                                            createWorkbook()));
                                                                    sheet.addCell(new Label(13, 2,
                                                                            "nLFP(%)",
                                                                            createWorkbook()));
                                                                    sheet.addCell(new Label(14, 2,
                                                                            "nHFP(%)",
                                                                            createWorkbook()));
                                                                    column += 3;
                                                                    file = 0;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                // The per-entry writers mirror the single-object
                                                // form, except that waveforms are read as doubles
                                                // onto row file + 4, and types 1 and 2 write no
                                                // rows.
                                                if (recLogType == 0) {
                                                    sheet.addCell(new Number(0, file + 3, recArray
                                                            .getInt(j)));
                                                    column++;
                                                } else {
                                                    if (recLogType ==
                                                            3
                                                            || recLogType == 5) {
                                                        sheet.addCell(new Number(0, file + 4, recArray
                                                                .getDouble(j)));
                                                        column++;
                                                    } else {
                                                        if (recLogType == 16) {
                                                            JSONObject obj = new
                                                                    JSONObject();
                                                            // Density pairs follow the same row rule as the
                                                            // single-object form: pair 0 is labelled <96, pair
                                                            // 95 is labelled >191, and pair 96 fills the Counter
                                                            // cell on row 4.
                                                            if (row == 192) {
                                                                sheet.addCell(new Label(0, 4,
                                                                        "Counter : "));
                                                                sheet.addCell(new Number(1, 4, (int)
                                                                        (recArray.getInt(j) + recArray.getInt(j + 1) * Math.pow(2, 8))));
                                                            } else {
                                                                if (row == 96) {
                                                                    sheet.addCell(new Label(0, file + 6,
                                                                            "<96"));
                                                                    obj.put("Exercise Density",
                                                                            "<96");
                                                                } else {
                                                                    if (row == 191) {
                                                                        sheet.addCell(new Label(0,
                                                                                        file +
                                                                                                6,
                                                                                        ">191"));
                                                                        obj.put("Exercise " +
                                                                                        "Density",
                                                                                ">191");
                                                                    } else {
                                                                        sheet.addCell(new Number(0, file + 6, row));
                                                                        obj.put("Exercise " +
                                                                                        "Density",
                                                                                String
                                                                                        .valueOf(row));
                                                                    }
                                                                }
                                                                sheet.addCell(new Number(1, file + 6,
                                                                        (int) (recArray.getInt(j) + recArray.getInt(j + 1) * Math.pow(2, 8))));
                                                                obj.put("Number", (int)
                                                                        (recArray.getInt(j) + recArray.getInt(j + 1) * Math.pow(2, 8)));
                                                            }
                                                            j++;
                                                            row++;
                                                            column++;
                                                        } else {
                                                            if
                                                                    (recLogType ==
                                                                            64) {
                                                                // HRV rows are timed from this object's own Start
                                                                // Time and Interval, in the device's local zone.
                                                                sheet.addCell(new Label(0, file + 3,
                                                                        sdf.format(new
                                                                                Date(start + file *
                                                                                interval * 1000))));
                                                                sheet.addCell(new Label(1, file + 3,
                                                                        tdf.format(new
                                                                                Date(start + file *
                                                                                interval * 1000))));
                                                                JSONObject json = recArray
                                                                        .getJSONObject
                                                                        (j);
                                                                double sdnn = 0, lf = 0, hf = 0;
                                                                if
                                                                        (json
                                                                                .has("MeanRRI")) {
                                                                    sheet.addCell(new
                                                                            Number(2,
                                                                            file + 3, Math
                                                                            .rint(json
                                                                                    .getDouble
                                                                                            ("MeanRRI") *
                                                                                    10) / 10));
                                                                }
                                                                if (json.has("MaxRRI")) {
                                                                    sheet.addCell(new Number(3, file + 3, Math
                                                                            .rint
                                                                                    (json.getDouble("MaxRRI") * 10) / 10));
                                                                }
                                                                if (json.has("MinRRI")) {
                                                                    sheet.addCell(new Number(4, file + 3, Math
                                                                            .rint
                                                                                    (json.getDouble("MinRRI") * 10) / 10));
                                                                }
                                                                if (json.has("SDNN")) {
                                                                    sheet.addCell(new Number(5, file + 3, Math
                                                                            .rint
                                                                                    (json.getDouble("SDNN") * 100) / 100));
                                                                    sdnn = json.getDouble("SDNN");
                                                                }
                                                                if (json.has("RMSSD")) {
                                                                    sheet.addCell(new Number(6, file + 3, Math
                                                                            .rint
                                                                                    (json.getDouble("RMSSD") * 100) / 100));
                                                                }
                                                                if (json.has("NN50")) {
                                                                    sheet.addCell(new Number(7, file + 3,
                                                                            json.getInt
                                                                                    ("NN50")));
                                                                }
                                                                if (json.has("PNN50")) {
                                                                    sheet.addCell(new Number(8, file + 3,
                                                                            json.getInt
                                                                                    ("PNN50")));
                                                                }
                                                                // TP, the LF/HF ratio and the two percentages are
                                                                // derived exactly as in the single-object form, with
                                                                // missing SDNN, LF or HF counted as 0.
                                                                sheet.addCell(new Number(9, file + 3, Math
                                                                        .rint
                                                                                (Math.pow(sdnn, 2) * 100) / 100));
                                                                if (json.has("LF")) {
                                                                    sheet.addCell(new Number(10, file + 3,
                                                                            Math.rint(json.getDouble
                                                                                    ("LF") * 100) /
                                                                                    100));
                                                                    lf = json.getDouble("LF");
                                                                }
                                                                if (json.has("HF")) {
                                                                    sheet.addCell(new Number(11, file + 3,
                                                                            Math.rint(json.getDouble
                                                                                    ("HF") * 100) /
                                                                                    100));
                                                                    hf = json.getDouble("HF");
                                                                }
                                                                sheet.addCell(new Number(12, file + 3, Math
                                                                        .rint(lf /
                                                                                hf * 100) / 100));
                                                                sheet.addCell(new Number(13, file + 3, Math
                                                                        .rint(lf /
                                                                                (lf +
                                                                                        hf) * 100 *
                                                                                100) / 100));
                                                                sheet.addCell(new Number(14, file + 3, Math
                                                                        .rint(hf /
                                                                                (lf +
                                                                                        hf) * 100 *
                                                                                100) / 100));
                                                                column++;
                                                            } else {
                                                                // other types write no rows but still advance column
                                                                column++;
                                                            }
                                                        }
                                                    }
                                                }
                                                file++;
                                            }
                                        }
                                    }
                                    // No object had data: the empty file is dropped and the record
                                    // is retried until it times out.
                                    if (sheet == null) {
                                        // The book is closed before the delete so that its stream
                                        // is released. The continue moves on to the next queued
                                        // key, and this record stays queued for its next attempt.
                                        book.close();
                                        f.delete();
                                        continue;
                                    }
                                    book.write();
                                    book.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (RowsExceededException e) {
                                    e.printStackTrace();
                                } catch (WriteException e) {
                                    e.printStackTrace();
                                }
                                // This message 9 carries the file name, the MAC key and the type
                                // of the last typed object, but not the record data text that the
                                // single-object form adds.
                                if (f.exists()) {
                                    Message progressMsg =
                                            new
                                                    Message();
                                    progressMsg.what = 9;
                                    Bundle dataBundle =
                                            new
                                                    Bundle();
                                    dataBundle.putString(Constants.filenameKey, fileName);
                                    dataBundle.putString(Constants.KEY_ADDRESS, key);
                                    dataBundle.putInt(Constants.recLogTypeKey, recLogType);
                                    progressMsg.obj = dataBundle;
                                    handler.sendMessage(progressMsg);
                                    keyList.add(key);
                                }
                            }
                        }
                    }
                }
                // Handled and timed-out keys are removed after the loop. The map is concurrent,
                // because enqueue adds to it while this loop iterates it. Message 58 is sent when
                // the queue becomes empty.
                if (keyList.size() > 0) {
                    // Removal happens only after the iteration over the queue has finished. A
                    // record enqueued during this tick is not in keyList, so it survives until its
                    // own turn.
                    for (int i = 0; i < keyList.size(); i++) {
                        if (pendingRecords.containsKey(keyList.get(i))) {
                            pendingRecords.remove(keyList.get(i));
                        }
                    }
                    // Message 58 is sent only on a tick that removed something and left the queue
                    // empty. An empty queue on later ticks does not send it again.
                    if (pendingRecords.size() == 0) {
                        handler.sendEmptyMessage(58);
                    }
                }
            }
            // The one-second sleep sets the tick length that the loop's limits are counted in: the
            // 120-pass export limit and the 60-attempt record limit.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A message with neither an object nor an array is rejected at once with message 54, which
     * carries its MAC address. A second message for a MAC address that is still pending is ignored.
     */
    public void enqueue(JsonMessage jsonMessage) {
        // enqueue runs on the caller's thread while run may be iterating the same map. Putting
        // into the concurrent map is allowed during that iteration.
        if ((jsonMessage.getJsonObject() == null) &&
                (jsonMessage
                        .getJsonArray() == null)) {
            Message msg = new Message();
            msg.what = 54;
            Bundle b = new Bundle();
            b.putString(Constants.KEY_ADDRESS, jsonMessage.getMacAddress());
            msg.obj = b;
            handler.sendMessage(msg);
        } else {
            // A queued key is removed only after its file is written or it times out, so the same
            // address can be queued again once its earlier record has finished either way.
            if (!pendingRecords.containsKey(jsonMessage
                    .getMacAddress())) {
                pendingRecords.put(jsonMessage.getMacAddress(), jsonMessage);
            }
        }
    }

    /**
     * Reports the export request flag, which stays true across retry passes until the export
     * succeeds or the 120-pass limit is reached.
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Setting true starts an export on the next tick, and setting false stops further passes
     * before the next one. failedPasses is not touched here, so a request cancelled this way keeps
     * its count of failed passes.
     */
    public void setRunning(boolean running) {
        this.running = running;
    }

}
