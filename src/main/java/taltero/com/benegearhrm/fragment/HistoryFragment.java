/*
 * Builds an expandable list of recorded history from the CSV files in the cache directory, and
 * lets the user chart or share those files. loadHistory runs on a worker thread, started from
 * onCreateView, setLoading or the queued-load runnable. It groups files by the name part before
 * the underscore and makes sections from the part up to the closing parenthesis. It reads each
 * file's sheet names through jxl to make the items, sorts the groups and hands them to the handler
 * with message 15. The handler swaps the adapter's list on the UI thread and clears the loading
 * flag, and it also serves the adapter's and chart dialog's requests to show a chart (49),
 * recreate the dialog (50) or share files (51). The loading and pendingLoad flags make a queued
 * reload wait until the running load has finished.
 */
package taltero.com.benegearhrm.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SearchView;

import taltero.com.benegearhrm.MainActivity;
import taltero.com.benegearhrm.Util.Constants;
import taltero.com.benegearhrm.adapter.HistoryAdapter;
import taltero.com.benegearhrm.data.DeviceGroup;
import taltero.com.benegearhrm.data.DeviceSection;
import taltero.com.benegearhrm.dialog.HistoryChartDialog;

import jxl.Sheet;
import jxl.Workbook;

import com.taltero.TalteRoHRM.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimeZone;

/**
 * 历史数据碎片
 */

public class HistoryFragment extends Fragment {

    // most recently created instance
    public static HistoryFragment instance;

    private Context context;
    /**
     * Both views are looked up in onCreateView; they are also used by loadHistory to post work
     * onto the UI thread.
     */
    private ExpandableListView historyList;
    private SearchView searchView;

    /**
     * Built over historyGroups itself, so the clear and addAll done by message 15 show up after
     * notifyDataSetChanged.
     */
    private HistoryAdapter historyAdapter;
    /**
     * The chart dialog in use; it is replaced on message 50 and on a configuration change.
     */
    private HistoryChartDialog historyTask;
    /**
     * The host activity, cast in onCreate; it supplies the progress indicator, the mode, and the
     * context for charts and sharing.
     */
    private MainActivity mainActivity;
    /**
     * Listing of the cache directory taken by the last loadHistory; message 51 searches it, so
     * sharing only sees files that were present at that load.
     */
    private File[] historyFiles;
    /**
     * 主线程使用的Handler
     * 处理标志：
     * <p>15：刷新History列表；</p>
     * <p>49：显示图表；</p>
     */
    private Handler handler = new Handler() {
        // The no-argument Handler is bound to the looper of the thread that constructs the
        // fragment, so every case below runs on that thread.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only cases 49 and 51 read this Bundle; 14, 15 and 50 can be sent as empty messages,
            // as loadHistory does with 15.
            final Bundle data = (Bundle) msg.obj;

            switch (msg.what) {

                // Only closes or resets the adapter's confirm dialog; no data changes.
                case 14:
                    historyAdapter.resetConfirmDialog();
                    break;

                // 完成装载，展现History详情 Complete loading, show History details
                case 15:
                    // The loaded groups replace the adapter's list on the UI thread, right before
                    // the notify, so the adapter never reads a list that is being built.
                    final ArrayList<DeviceGroup> groups = loadedGroups;
                    historyList.post(new Runnable() {
                        @Override
                        public void run() {
                            historyGroups.clear();
                            historyGroups.addAll(groups);
                            historyAdapter.notifyDataSetChanged();
                        }
                    });
                    // The flag is cleared here, as soon as the message is handled, while the list
                    // swap itself is still queued on the list view.
                    loading = false;
                    // While a queued reload is still waiting, the progress indicator is left up
                    // for that next load.
                    if (!loading && !pendingLoad)
                        mainActivity.showProgress(false, null);
                    break;

                // 显示HistoryChart Show history chart
                case 49:
                    // All three keys must be present; a Bundle missing any of them is ignored.
                    if (data.containsKey("History Time") &&
                            data.containsKey("History Device") &&
                            data.containsKey("History Type")) {
                        String sessionId = data.getString("History Time");
                        String fileTag = data.getString("History Device");
                        String dataType = data.getString("History Type");
                        // The dialog is given this handler so it can send messages back to this
                        // fragment.
                        historyTask.showChart(mainActivity, handler, sessionId, fileTag, dataType);
                    }
                    break;

                // 重新创建图表对象 Recreate the chart dialog
                case 50:
                    // A fresh dialog replaces the old one; the next message 49 shows its chart in
                    // this new object.
                    historyTask = new HistoryChartDialog();
                    break;

                // 分享历史数据文件 Share history data files
                case 51:
                    // The value is matched as a substring of file names, so one time string can
                    // select several files, for example every file whose name contains it, in one
                    // share.
                    if (data.containsKey(Constants.filenameKey)) {
                        String time = data.getString(Constants.filenameKey);
                        if (historyFiles.length > 0) {
                            ArrayList<Uri> uris = new ArrayList<>();
                            for (int i = 0; i < historyFiles.length; i++) {
                                if (historyFiles[i].getName().contains(time)) {
                                    Uri uri;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                        uri = FileProvider.getUriForFile(mainActivity, mainActivity.getApplicationContext().getPackageName() + ".provider", historyFiles[i]);
                                    else
                                        uri = Uri.fromFile(historyFiles[i]);
                                    uris.add(uri);
                                }
                            }
                            if (uris.size() > 0) {
                                Intent intent = new Intent();
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                                intent.setType("text/plain");
                                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                                // The subject is the matched time string followed by " historical
                                // data".
                                intent.putExtra(Intent.EXTRA_SUBJECT, time + " " + "historical data");
                                startActivity(Intent.createChooser(intent, getString(R.string.share)));
                            }
                        }
                    }
                    // Reset whether or not any file matched or a chooser was shown.
                    historyAdapter.resetConfirmDialog();
                    break;

            }
        }
    };
    /**
     * Index of the one expanded group, or -1 when none has been expanded yet; the expand listener
     * uses it to keep only one group open.
     */
    private int expandedGroup = -1;
    /**
     * The list the adapter displays; it is only changed on the UI thread, in the Runnable posted
     * by message 15.
     */
    private ArrayList<DeviceGroup> historyGroups = new ArrayList<>();
    /**
     * volatile so that the finished list written by the worker thread is seen by the UI thread
     * when it handles message 15.
     */
    private volatile ArrayList<DeviceGroup> loadedGroups = new ArrayList<>();
    /**
     * True from the moment a load is started until message 15 for it is handled.
     */
    private boolean loading = false;
    /**
     * True while a reload has been requested but not yet started because another load was running.
     */
    private boolean pendingLoad = false;
    /**
     * Runs on the handler and polls once per second until no load is running, then starts the
     * queued one.
     */
    private Runnable pendingLoadTask = new Runnable() {
        @Override
        public void run() {
            if (!loading && pendingLoad) {
                // Cleared before the load starts, so that message 15 for this load sees no further
                // load waiting and hides the progress indicator.
                pendingLoad = false;
                // Set on the UI thread before the thread starts, so that any check made in between
                // already sees a load in progress.
                loading = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        loadHistory();
                    }
                }).start();
            } else
                handler.postDelayed(this, 1000);
        }
    };

    /**
     * Creates a new fragment on every call and overwrites the static field with it, so the field
     * always refers to the newest one.
     */
    public static HistoryFragment getInstance() {
        instance = new HistoryFragment();
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        // Only set when attached; the cast requires the host activity to be a MainActivity.
        if (getActivity() != null)
            mainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_history, container, false);

        historyList = (ExpandableListView) view.findViewById(R.id.expandListView);
        searchView = (SearchView) view.findViewById(R.id.searchView);
        // The adapter gets the handler so its buttons can send messages 14, 49 and 51 here.
        historyAdapter = new HistoryAdapter(mainActivity, handler, historyGroups);
        historyList.setAdapter(historyAdapter);
        // Keeps a single group open. For example, with group 2 open, expanding group 5 collapses 2
        // and records 5. While a load runs the recorded index is left unchanged.
        historyList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                if (!loading) {
                    if (expandedGroup >= 0 && expandedGroup != groupPosition) {
                        historyList.collapseGroup(expandedGroup);
                        expandedGroup = groupPosition;
                    } else
                        expandedGroup = groupPosition;
                }
            }
        });
        // Each keystroke re-filters the adapter; returning false leaves the SearchView's default
        // handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                historyAdapter.getFilter().filter(newText);
                return false;
            }
        });

        // Created before the first load, so message 49 always finds a dialog to show.
        historyTask = new HistoryChartDialog();
        // Set before the thread starts, so expand events are ignored and isLoading reports true
        // from the start.
        loading = true;
        // File reading and workbook parsing run off the UI thread; loadHistory reaches the UI only
        // through post and the handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadHistory();
            }
        }).start();

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // If a chart is open, its session, tag and type are saved, the dialog is dismissed, and a
        // new dialog reopens the same chart for the new configuration.
        if (historyTask.isShown()) {
            String sessionId = historyTask.getSessionId();
            String fileTag = historyTask.getFileTag();
            String dataType = historyTask.getDataType();
            historyTask.dismiss(true);
            historyTask = new HistoryChartDialog();
            historyTask.showChart(mainActivity, handler, sessionId, fileTag, dataType);
        }
    }

    /**
     * 装载历史数据文件到历史记录列表中
     */
    public void loadHistory() {
        // Collapsing is posted because this method runs on a worker thread and views may only be
        // touched on the UI thread.
        historyList.post(new Runnable() {
            @Override
            public void run() {
                historyList.collapseGroup(expandedGroup);
            }
        });
        // The list is rebuilt from scratch on every call, in a list of its own: the adapter's
        // list is only replaced on the UI thread by message 15.
        final ArrayList<DeviceGroup> historyGroups = new ArrayList<>();
        // The progress indicator is only shown when the activity reports mode 2.
        if (mainActivity.getMode() == 2) {
            mainActivity.showProgress(true, getString(R.string.load_history_data));
        }
        // listFiles returns null when the directory cannot be read, which the next check covers.
        historyFiles = new File(Constants.cacheDir).listFiles();
        if (historyFiles != null && historyFiles.length > 0) {
            for (int i = 0; i < historyFiles.length; i++) {
                // A file is taken only if its name has an underscore, a closing parenthesis and
                // ".csv". For example, "A_B(1).csv" gives group "A" and section "B(1)": the group
                // is the part before the first underscore, and the section runs to and includes
                // the first ")".
                if (historyFiles[i].getName().contains("_") &&
                        historyFiles[i].getName().contains(")") &&
                        historyFiles[i].getName().contains(".csv")) {
                    // Zero-length files are skipped before any group or section is created for
                    // them.
                    if (historyFiles[i].length() == 0)
                        continue;
                    String groupName = historyFiles[i].getName().substring(0, historyFiles[i].getName().indexOf("_"));
                    String sectionName = historyFiles[i].getName().substring(historyFiles[i].getName().indexOf("_") + 1, historyFiles[i].getName().indexOf(")") + 1);
                    // There are three paths. If the group already exists, only a new section is
                    // added. If no group matches, a new group is added after the last one has been
                    // checked. If the list is still empty, the first group is added directly.
                    if (historyGroups.size() > 0) {
                        for (int j = 0; j < historyGroups.size(); j++) {
                            if (historyGroups.get(j).getGroupName().equals(groupName)) {
                                // Every group is created with one section, so this loop runs at
                                // least once. If the section already exists, the break skips the
                                // file, so only the first file with a given group and section is
                                // read.
                                for (int k = 0; k < historyGroups.get(j).getSections().size(); k++) {
                                    if (historyGroups.get(j).getSections().get(k).getSectionName().equals(sectionName)) {
                                        break;
                                    } else {
                                        // A new section is added only after the last existing
                                        // section has been compared without a match.
                                        if (k == historyGroups.get(j).getSections().size() - 1) {
                                            historyGroups.get(j).getSections().add(new DeviceSection(sectionName));
                                            String filePath = Constants.cacheDir + historyFiles[i].getName();
                                            // jxl parses the stream as an Excel workbook. A stream
                                            // it cannot parse raises BiffException, which is
                                            // caught below, and the section is kept with whatever
                                            // items were added before.
                                            try (FileInputStream reader = new FileInputStream(filePath)) {
                                                Workbook workbook = Workbook.getWorkbook(reader);
                                                String[] headers = workbook.getSheetNames();
                                                if (headers.length > 0) {
                                                    for (int l = 0; l < headers.length; l++) {
                                                        // Sheets named exactly "RecLog" or containing
                                                        // "RecLog_" produce a labelled item. Other names
                                                        // that contain an underscore add nothing, and names
                                                        // without an underscore are added as they are.
                                                        if (headers[l].contains("_") || headers[l].equals("RecLog")) {
                                                            if (headers[l].equals("RecLog")) {
                                                                Sheet sheet = workbook.getSheet(headers[l]);
                                                                // In jxl, getCell takes the column first, so (0, 0)
                                                                // is cell A1.
                                                                String par = sheet.getCell(0, 0).getContents();
                                                                // When the first cell reads "Start Time : ", the
                                                                // type label is taken from row 3 of the same column.
                                                                if (par.equals("Start Time : "))
                                                                    par = sheet.getCell(0, 2).getContents();
                                                                // An unrecognised value becomes the literal "HR"
                                                                // rather than a label constant.
                                                                switch (par) {
                                                                    case "HR":
                                                                        par = Constants.heartRateRecLogLabel;
                                                                        break;
                                                                    case "SQ":
                                                                        par = Constants.heartRateRecLogLabel;
                                                                        break;
                                                                    case "RRI":
                                                                        par = Constants.rriRecLogLabel;
                                                                        break;
                                                                    case "Waveform":
                                                                        par = Constants.waveformRecLogLabel;
                                                                        break;
                                                                    case "G : ":
                                                                        par = Constants.exerciseDensityRecLogLabel;
                                                                        break;
                                                                    default:
                                                                        par = "HR";
                                                                        break;
                                                                }
                                                                // The item goes to the last section of group j,
                                                                // which is the one just added.
                                                                historyGroups.get(j).getSections().get(historyGroups.get(j).getSections().size() - 1).getItems().add(par);
                                                            } else if (headers[l].contains("RecLog_")) {
                                                                // The item stays "HR" if the sheet name holds none
                                                                // of the keywords below.
                                                                String item = "HR";
                                                                // Cell B1 is parsed as UTC, and localFormat, which
                                                                // has no zone set, prints it in the device's default
                                                                // zone. For example, 12-00-00 in the cell shows as
                                                                // 20-00-00 on a device set to UTC+8.
                                                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
                                                                sdf.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
                                                                SimpleDateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
                                                                // HRV is checked before HR because "HRV" contains
                                                                // "HR". The three checks after it are independent,
                                                                // so when a name holds several keywords the last one
                                                                // that matches wins.
                                                                if (headers[l].contains("HRV")) {
                                                                    // If the cell does not match the pattern, parse
                                                                    // throws ParseException, which stops reading this
                                                                    // file; the items added so far remain.
                                                                    item = localFormat.format(sdf.parse(workbook.getSheet(headers[l]).getCell(1, 0).getContents())) + " " + Constants.hrvRecLogLabel;
                                                                } else if (headers[l].contains("HR")) {
                                                                    item = localFormat.format(sdf.parse(workbook.getSheet(headers[l]).getCell(1, 0).getContents())) + " " + Constants.heartRateRecLogLabel;
                                                                }
                                                                if (headers[l].contains("Exercise Density")) {
                                                                    item = localFormat.format(sdf.parse(workbook.getSheet(headers[l]).getCell(1, 0).getContents())) + " " + Constants.exerciseDensityRecLogLabel;
                                                                }
                                                                if (headers[l].contains("Abnormal Waveform")) {
                                                                    item = localFormat.format(sdf.parse(workbook.getSheet(headers[l]).getCell(1, 0).getContents())) + " " + Constants.abnormalWaveformRecLogLabel;
                                                                }
                                                                if (headers[l].contains("Normal Waveform")) {
                                                                    item = localFormat.format(sdf.parse(workbook.getSheet(headers[l]).getCell(1, 0).getContents())) + " " + Constants.normalWaveformRecLogLabel;
                                                                }
                                                                historyGroups.get(j).getSections().get(historyGroups.get(j).getSections().size() - 1).getItems().add(item);
                                                            }
                                                        } else {
                                                            historyGroups.get(j).getSections().get(historyGroups.get(j).getSections().size() - 1).getItems().add(headers[l]);
                                                        }
                                                    }
                                                }
                                                // The stream itself is closed by the try, whatever
                                                // is thrown.
                                                workbook.close();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            } catch (jxl.read.biff.BiffException e) {
                                                e.printStackTrace();
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }
                                            // Leaves the section loop once the new section has
                                            // been filled.
                                            break;
                                        }
                                    }
                                }
                                // Stops scanning groups once the name has matched, so each group
                                // name appears only once.
                                break;
                            } else {
                                // A new group is added only after every existing group has been
                                // compared without a match.
                                if (j == historyGroups.size() - 1) {
                                    historyGroups.add(new DeviceGroup(groupName));
                                    historyGroups.get(historyGroups.size() - 1).getSections().add(new DeviceSection(sectionName));
                                    String filePath = Constants.cacheDir + historyFiles[i].getName();
                                    try (FileInputStream reader = new FileInputStream(filePath)) {
                                        Workbook workbook = Workbook.getWorkbook(reader);
                                        String[] headers = workbook.getSheetNames();
                                        if (headers.length > 0) {
                                            for (int k = 0; k < headers.length; k++) {
                                                if (headers[k].contains("_") || headers[k].equals("RecLog")) {
                                                    if (headers[k].equals("RecLog")) {
                                                        Sheet sheet = workbook.getSheet(headers[k]);
                                                        String par = sheet.getCell(0, 0).getContents();
                                                        if (par.equals("Start Time : "))
                                                            par = sheet.getCell(0, 2).getContents();
                                                        switch (par) {
                                                            case "HR":
                                                                par = Constants.heartRateRecLogLabel;
                                                                break;
                                                            case "SQ":
                                                                par = Constants.heartRateRecLogLabel;
                                                                break;
                                                            case "RRI":
                                                                par = Constants.rriRecLogLabel;
                                                                break;
                                                            case "Waveform":
                                                                par = Constants.waveformRecLogLabel;
                                                                break;
                                                            case "G : ":
                                                                par = Constants.exerciseDensityRecLogLabel;
                                                                break;
                                                            default:
                                                                par = "HR";
                                                                break;
                                                        }
                                                        historyGroups.get(historyGroups.size() - 1).getSections().get(historyGroups.get(historyGroups.size() - 1).getSections().size() - 1).getItems().add(par);
                                                    } else if (headers[k].contains("RecLog_")) {
                                                        String item = "HR";
                                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
                                                        sdf.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
                                                        SimpleDateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
                                                        if (headers[k].contains("HRV")) {
                                                            item = localFormat.format(sdf.parse(workbook.getSheet(headers[k]).getCell(1, 0).getContents())) + " " + Constants.hrvRecLogLabel;
                                                        } else if (headers[k].contains("HR")) {
                                                            item = localFormat.format(sdf.parse(workbook.getSheet(headers[k]).getCell(1, 0).getContents())) + " " + Constants.heartRateRecLogLabel;
                                                        }
                                                        if (headers[k].contains("Exercise Density")) {
                                                            item = localFormat.format(sdf.parse(workbook.getSheet(headers[k]).getCell(1, 0).getContents())) + " " + Constants.exerciseDensityRecLogLabel;
                                                        }
                                                        if (headers[k].contains("Abnormal Waveform")) {
                                                            item = localFormat.format(sdf.parse(workbook.getSheet(headers[k]).getCell(1, 0).getContents())) + " " + Constants.abnormalWaveformRecLogLabel;
                                                        }
                                                        if (headers[k].contains("Normal Waveform")) {
                                                            item = localFormat.format(sdf.parse(workbook.getSheet(headers[k]).getCell(1, 0).getContents())) + " " + Constants.normalWaveformRecLogLabel;
                                                        }
                                                        historyGroups.get(historyGroups.size() - 1).getSections().get(historyGroups.get(historyGroups.size() - 1).getSections().size() - 1).getItems().add(item);
                                                    }
                                                } else {
                                                    historyGroups.get(historyGroups.size() - 1).getSections().get(historyGroups.get(historyGroups.size() - 1).getSections().size() - 1).getItems().add(headers[k]);
                                                }
                                            }
                                        }
                                        workbook.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    } catch (jxl.read.biff.BiffException e) {
                                        e.printStackTrace();
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    // Leaves the group loop, which would otherwise go on to the
                                    // group just added.
                                    break;
                                }
                            }
                        }
                    } else {
                        // First accepted file: the list is empty, so the group and its section are
                        // created directly.
                        historyGroups.add(new DeviceGroup(groupName));
                        historyGroups.get(historyGroups.size() - 1).getSections().add(new DeviceSection(sectionName));
                        String filePath = Constants.cacheDir + historyFiles[i].getName();
                        try (FileInputStream reader = new FileInputStream(filePath)) {
                            Workbook workbook = Workbook.getWorkbook(reader);
                            String[] headers = workbook.getSheetNames();
                            if (headers.length > 0) {
                                for (int j = 0; j < headers.length; j++) {
                                    if (headers[j].contains("_") || headers[j].equals("RecLog")) {
                                        if (headers[j].equals("RecLog")) {
                                            Sheet sheet = workbook.getSheet(headers[j]);
                                            String par = sheet.getCell(0, 0).getContents();
                                            if (par.equals("Start Time : "))
                                                par = sheet.getCell(0, 2).getContents();
                                            switch (par) {
                                                case "HR":
                                                    par = Constants.heartRateRecLogLabel;
                                                    break;
                                                case "SQ":
                                                    par = Constants.heartRateRecLogLabel;
                                                    break;
                                                case "RRI":
                                                    par = Constants.rriRecLogLabel;
                                                    break;
                                                case "Waveform":
                                                    par = Constants.waveformRecLogLabel;
                                                    break;
                                                case "G : ":
                                                    par = Constants.exerciseDensityRecLogLabel;
                                                    break;
                                                default:
                                                    par = "HR";
                                                    break;
                                            }
                                            historyGroups.get(historyGroups.size() - 1).getSections().get(historyGroups.get(historyGroups.size() - 1).getSections().size() - 1).getItems().add(par);
                                        } else if (headers[j].contains("RecLog_")) {
                                            String item = "HR";
                                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
                                            // GMT here has the same zero offset as Etc/UTC in the
                                            // other two paths, so all three paths convert the same
                                            // way.
                                            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                                            SimpleDateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
                                            if (headers[j].contains("HRV")) {
                                                item = localFormat.format(sdf.parse(workbook.getSheet(headers[j]).getCell(1, 0).getContents())) + " " + Constants.hrvRecLogLabel;
                                            } else if (headers[j].contains("HR")) {
                                                item = localFormat.format(sdf.parse(workbook.getSheet(headers[j]).getCell(1, 0).getContents())) + " " + Constants.heartRateRecLogLabel;
                                            }
                                            if (headers[j].contains("Exercise Density")) {
                                                item = localFormat.format(sdf.parse(workbook.getSheet(headers[j]).getCell(1, 0).getContents())) + " " + Constants.exerciseDensityRecLogLabel;
                                            }
                                            if (headers[j].contains("Abnormal Waveform")) {
                                                item = localFormat.format(sdf.parse(workbook.getSheet(headers[j]).getCell(1, 0).getContents())) + " " + Constants.abnormalWaveformRecLogLabel;
                                            }
                                            if (headers[j].contains("Normal Waveform")) {
                                                item = localFormat.format(sdf.parse(workbook.getSheet(headers[j]).getCell(1, 0).getContents())) + " " + Constants.normalWaveformRecLogLabel;
                                            }
                                            historyGroups.get(historyGroups.size() - 1).getSections().get(historyGroups.get(historyGroups.size() - 1).getSections().size() - 1).getItems().add(item);
                                        }
                                    } else {
                                        historyGroups.get(historyGroups.size() - 1).getSections().get(historyGroups.get(historyGroups.size() - 1).getSections().size() - 1).getItems().add(headers[j]);
                                    }
                                }
                            }
                            workbook.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (jxl.read.biff.BiffException e) {
                            e.printStackTrace();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // Orders groups by name, largest first: the comparator returns 1 when the first name sorts
        // lower, so "B" is placed before "A".
        Collections.sort(historyGroups, new Comparator<DeviceGroup>() {
            @Override
            public int compare(DeviceGroup obj1, DeviceGroup obj2) {
                return compareGroups(obj1, obj2);
            }

            public int compareGroups(DeviceGroup dg1, DeviceGroup dg2) {
                return dg1.getGroupName().compareTo(dg2.getGroupName()) < 0 ? 1 : -1;
            }
        });
        // Message 15 clears loading and hands the groups to the adapter on the UI thread.
        loadedGroups = historyGroups;
        // The message carries no Bundle, since case 15 reads only loadedGroups.
        handler.sendEmptyMessage(15);
    }

    /**
     * Only true starts a load; passing false does nothing, because the flag is cleared by message
     * 15.
     */
    public void setLoading(boolean loading) {
        if (loading) {
            this.loading = loading;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    loadHistory();
                }
            }).start();
        }
    }

    public boolean isLoading() {
        return this.loading;
    }

    /**
     * With true, it posts pendingLoadTask, which waits until the current load ends and then starts
     * another one.
     */
    public void setPendingLoad(boolean pendingLoad) {
        this.pendingLoad = pendingLoad;
        if (pendingLoad)
            handler.post(pendingLoadTask);
    }
}
