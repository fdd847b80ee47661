/*
 * Shows a live waveform, heart rate and signal quality for one connected sensor, picked from a
 * spinner, and lets the user switch that sensor's waveform mode and gain. Samples enter through
 * pushValue and go to a SignalPlotThread, which is given the second and third chart series and
 * messageHandler. Device events arrive through handleDataEvent, and heart rate is shown by a
 * one-second poller that runs through the same handler. The selected SensorData is found by
 * checking whether the spinner text contains a device label. onCreate must set activity before
 * onCreateView builds the chart and thread, because pushValue and clearWaveform both need
 * dataThread.
 */
package taltero.com.benegearhrm.fragment;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.taltero.TalteRoHRM.R;

import taltero.com.benegearhrm.MainActivity;
import taltero.com.benegearhrm.Util.Constants;
import taltero.com.benegearhrm.adapter.StringSpinnerAdapter;
import taltero.com.benegearhrm.ble.SignalPlotThread;
import taltero.com.benegearhrm.data.SensorData;
import taltero.com.benegearhrm.dialog.MessageDialog;

import java.util.ArrayList;

public class WaveformFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Lists the connected devices, one entry per device in the form "name\n(label)", filled by
     * updateDeviceList.
     */
    private Spinner deviceSpinner;
    /**
     * Last spinner position matched to a device, reapplied when the list is rebuilt.
     */
    private int selectedIndex = 0;
    private StringSpinnerAdapter deviceAdapter;
    private ArrayList<String> deviceNames = new ArrayList<String>();
    private TextView heartRateView;
    private TextView sqView;
    private Spinner mVSpinner;
    /**
     * Starts at position 2 of the gain spinner, which onItemSelected maps to scale 4, the same
     * scale passed to the plot thread's constructor.
     */
    private int mVIndex = 2;
    private TextView recTimeView;
    private TextView waveModeView;
    private ImageView waveModeIcon;
    private SignalPlotThread dataThread;
    private org.a.b_2 chartView;
    private org.a.b.c_2 chartData = new org.a.b.c_2();
    private org.a.c.d_2 chartOptions = new org.a.c.d_2();
    private org.a.c.e firstSeriesStyle = new org.a.c.e();
    private org.a.b.d_2 firstSeries = new org.a.b.d_2("");
    private org.a.c.e secondSeriesStyle = new org.a.c.e();
    private org.a.b.d_2 secondSeries = new org.a.b.d_2("");
    private org.a.c.e thirdSeriesStyle = new org.a.c.e();
    private org.a.b.d_2 thirdSeries = new org.a.b.d_2("");
    private org.a.b.d_2 fourthSeries = new org.a.b.d_2("");
    /**
     * Always 0 here; only passed to the plot thread's constructor.
     */
    private int sampleCount = 0;

    private MainActivity activity;
    /**
     * Runs on the thread that created the fragment; the message codes are 2 for a heart-rate
     * refresh, 3 for a chart redraw and 5 for a reset of the readouts and chart.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 2:
                    // When no device has been resolved yet, the selected spinner text is matched
                    // against each device label, and the first device whose label it contains is
                    // cached and shown.
                    if (selectedDevice != null) {
                        heartRateView.setText(selectedDevice.getHeartRate());
                    } else {
                        if (activity.getConnectedDevices().size() > 0) {
                            if (deviceSpinner.getSelectedItem() != null && deviceSpinner.getSelectedItem().toString() != null && !deviceSpinner.getSelectedItem().toString().equals("")) {
                                for (String key : activity.getConnectedDevices().keySet()) {
                                    if (deviceSpinner.getSelectedItem().toString().contains(activity.getConnectedDevices().get(key).getDeviceLabel())) {
                                        selectedDevice = activity.getConnectedDevices().get(key);
                                        heartRateView.setText(selectedDevice.getHeartRate());
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 3:
                    // Only redraws; the series contents are changed by the plot thread.
                    chartView.invalidate();
                    break;
                case 5:
                    // Sent by clearWaveform after both plot series are emptied.
                    heartRateView.setText("0");
                    sqView.setText("0");
                    chartView.invalidate();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Reposts itself every 1000 ms while heartRateStarted is true, so each tick sends a refresh
     * (code 2) that reads selectedDevice's heart rate.
     */
    private Runnable heartRatePoller = new Runnable() {
        @Override
        public void run() {
            if (heartRateStarted) {
                messageHandler.sendEmptyMessage(2);
                messageHandler.postDelayed(this, 1000);
            }
        }
    };
    private boolean paused = false;
    private boolean heartRateStarted = false;
    private SensorData selectedDevice;

    public static WaveformFragment instance = null;

    /**
     * Lazily creates one shared instance kept in the public static field, so later calls return
     * the same fragment.
     */
    public static WaveformFragment getInstance() {
        if (instance == null) {
            instance = new WaveformFragment();
        }
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // activity stays null if the fragment is not attached yet; onCreateView, updateDeviceList
        // and the handlers dereference it.
        if (getActivity() != null) {
            activity = (MainActivity) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_wm, container, false);

        deviceSpinner = (Spinner) view.findViewById(R.id.sp_dev);
        heartRateView = (TextView) view.findViewById(R.id.tv_hr);
        sqView = (TextView) view.findViewById(R.id.tv_sq);
        mVSpinner = (Spinner) view.findViewById(R.id.sp_mV);
        recTimeView = (TextView) view.findViewById(R.id.tv_recTime);
        chartLayout = (LinearLayout) view.findViewById(R.id.ll_wvChart);
        waveModeView = (TextView) view.findViewById(R.id.tv_wvMode);
        waveModeIcon = (ImageView) view.findViewById(R.id.iv_wvMode);

        deviceAdapter = new StringSpinnerAdapter(activity, deviceNames);
        deviceSpinner.setAdapter(deviceAdapter);

        waveModeView.setOnClickListener(this);
        waveModeIcon.setOnClickListener(this);

        deviceSpinner.setOnItemSelectedListener(this);

        // The gain spinner shows Constants.ecgGainLabels; setting selection to mVIndex fires
        // onItemSelected, but because the position equals mVIndex the scale is left unchanged.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.sp_string_item, R.id.tv);
        adapter.setDropDownViewResource(R.layout.sp_string_item);
        adapter.addAll(Constants.ecgGainLabels);
        mVSpinner.setAdapter(adapter);
        mVSpinner.setOnItemSelectedListener(this);
        mVSpinner.setSelection(mVIndex);

        // The chart must be configured before createChart, because createChart hands chartData and
        // chartOptions to the view factory.
        configureChart(savedInstanceState);
        createChart();

        // The thread is created only once, so a rebuilt view keeps the same thread and the same
        // series objects it writes into.
        if (dataThread == null) {
            dataThread = new SignalPlotThread(messageHandler, secondSeries, sampleCount, thirdSeries, chartOptions.U(), chartOptions.T(), 4);
            dataThread.start();
        }

        // Adds the chart to the layout; updateDeviceList then fills the device spinner and clears
        // the waveform.
        chartLayout.addView(chartView);

        updateDeviceList();

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rebuilds the whole layout in place instead of recreating the fragment. The Bundle passed
        // as savedInstanceState holds only the selected spinner text, so configureChart finds no
        // viewMinY or viewMaxY keys and falls back to -0.002 and 0.01.
        ViewGroup rootView = (ViewGroup) getView();
        rootView.removeAllViewsInLayout();
        Bundle args = new Bundle();
        if (deviceSpinner.getSelectedItem() != null) {
            args.putString(Constants.bleConnInfoKey, deviceSpinner.getSelectedItem().toString());
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        rootView.addView(onCreateView(inflater, rootView, args));

        activity.refreshPage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // sets up the chart renderer, its Y range and the three series
    private void configureChart(Bundle savedInstanceState) {
        chartOptions = new org.a.c.d_2();
        chartData = new org.a.b.c_2();

        chartOptions.a(true);
        chartOptions.b(Color.BLACK);
        chartOptions.t(Color.WHITE);
        chartOptions.d(Color.WHITE);
        chartOptions.c(Color.WHITE);

        // Saved "viewMinY" and "viewMaxY" values go to chartOptions.c and chartOptions.d; a
        // missing key uses -0.002 or 0.01 instead.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("viewMinY"))
                chartOptions.c(savedInstanceState.getDouble("viewMinY"));
            else
                chartOptions.c(-0.002);
            if (savedInstanceState.containsKey("viewMaxY"))
                chartOptions.d(savedInstanceState.getDouble("viewMaxY"));
            else
                chartOptions.d(0.01);
        } else {
            chartOptions.c(-0.002);
            chartOptions.d(0.01);
        }

        // dataThread is non-null only when the view is being rebuilt; it then receives the U() and
        // T() values of the new options.
        if (dataThread != null)
            dataThread.setBounds(chartOptions.U(), chartOptions.T());

        // Landscape passes 30 to chartOptions.q, any other orientation passes 20.
        if (activity.getOrientation() == Configuration.ORIENTATION_LANDSCAPE)
            chartOptions.q(30);
        else
            chartOptions.q(20);

        chartOptions.s(20);

        chartOptions.b(500.0);

        chartOptions.a(25.0f);

        chartOptions.b(50.0f);

        chartOptions.e(true);

        chartOptions.b(false);

        chartOptions.f(false);

        chartOptions.b(false, true);

        chartOptions.c(false, false);

        firstSeriesStyle.a(0xbeffffff);
        firstSeriesStyle.b(3f);
        secondSeriesStyle.a(Color.GREEN);
        secondSeriesStyle.a(true);
        secondSeriesStyle.b(5.0f);
        thirdSeriesStyle.a(Color.GREEN);
        thirdSeriesStyle.a(true);
        thirdSeriesStyle.b(5.0f);
        // The three styles are added in the same order as the three series below, first, second
        // and third.
        chartOptions.a(firstSeriesStyle);
        chartOptions.a(secondSeriesStyle);
        chartOptions.a(thirdSeriesStyle);

        // baseline series filled with zeros
        for (int x = 0; x < chartOptions.S(); ++x) {
            firstSeries.a(x, 0.0);
        }
        // The zero-filled series has chartOptions.S() points, at x from 0 up to S() - 1.
        chartData.a(firstSeries);

        // series filled by the plot thread
        chartData.a(secondSeries);

        // The third series is the other one handed to the plot thread in onCreateView.
        chartData.a(thirdSeries);
    }

    private LinearLayout chartLayout;

    private void createChart() {
        // The view is rebuilt from the current chartData and chartOptions, so configureChart must
        // run first.
        chartView = org.a.a_2.a(activity, chartData, chartOptions);
        chartView.a(chartListener);
    }

    private org.a.d.d_2 chartListener = new org.a.d.d_2() {
        @Override
        public void a() {
            // When the chart view fires this callback, the options get a(0.0) and b(S()), and the
            // resulting U() and T() values are passed to the plot thread through setBounds.
            chartOptions.a(0.0);
            chartOptions.b(chartOptions.S());
            dataThread.setBounds(chartOptions.U(), chartOptions.T());
        }
    };

    public void updateDeviceList() {
        // Devices whose name contains "AFG" are left out, so the spinner can hold fewer entries
        // than there are connected devices.
        deviceNames.clear();
        if (activity.getConnectedDevices().size() > 0) {
            for (String key : activity.getConnectedDevices().keySet()) {
                SensorData data = activity.getConnectedDevices().get(key);
                if (data.getDeviceName().contains("AFG")) {
                    continue;
                }
                deviceNames.add(data.getDeviceName() + "\n" + "(" + data.getDeviceLabel() + ")");
            }
        }
        // The posted runnable runs later on the spinner's queue, so the clearWaveform call at the
        // end of this method runs before the new selection is applied.
        deviceSpinner.post(new Runnable() {
            @Override
            public void run() {
                deviceAdapter.notifyDataSetChanged();
                // Keeps the stored position in range when the list shrinks; for example, position
                // 3 with only 2 entries becomes 0.
                if (selectedIndex >= deviceNames.size()) selectedIndex = 0;

                if (deviceNames.size() > 0) {
                    deviceSpinner.setSelection(selectedIndex);
                }
                if (activity.getConnectedDevices().size() > 0) {
                    // The selected label is matched to a device only when it is not empty, like the
                    // matching checks elsewhere.
                    if (deviceSpinner.getSelectedItem() != null && deviceSpinner.getSelectedItem().toString() != null && !deviceSpinner.getSelectedItem().toString().equals("")) {
                        for (String key : activity.getConnectedDevices().keySet()) {
                            SensorData data = activity.getConnectedDevices().get(key);
                            if (deviceSpinner.getSelectedItem().toString().contains(data.getDeviceLabel())) {
                                selectedDevice = data;
                                // Tells the BLE service which device is now selected, by its
                                // label.
                                activity.getBleService().selectDevice(selectedDevice.getDeviceLabel());
                                break;
                            }
                        }
                    }
                } else {
                    selectedDevice = null;
                }
            }
        });
        // Empties the plot so samples from the previous selection are not shown with the new one.
        clearWaveform();
    }

    public void handleDataEvent(String deviceLabel, String dataType, String value) {
        if (activity != null && activity.getConnectedDevices().size() > 0) {
            for (String key : activity.getConnectedDevices().keySet()) {
                SensorData data = activity.getConnectedDevices().get(key);
                // An event is handled only if its label equals a connected device's label and the
                // selected spinner text contains that label; the loop stops at the first such
                // device.
                if (data.getDeviceLabel().equals(deviceLabel) && deviceSpinner.getSelectedItem() != null && deviceSpinner.getSelectedItem().toString().contains(data.getDeviceLabel())) {
                    if (dataType.equals(activity.getBleService().DATA_TYPE_HEART_RATE)) {
                        // The first heart-rate event while the activity is sampling starts the
                        // one-second poller; later events only confirm that it is already running.
                        if (activity.isSampling() && !heartRateStarted) {
                            heartRateStarted = true;
                            messageHandler.post(heartRatePoller);
                        }
                    } else if (dataType.equals(activity.getBleService().DATA_TYPE_WAVEFORM)) {
                    } else if (dataType.equals(activity.getBleService().DATA_TYPE_SQ)) {
                        sqView.setText(value);
                    } else if (dataType.equals(activity.getBleService().DATA_TYPE_WAVEFORM_MODE)) {
                        // The device reports its mode in lowercase, and the label text set here is
                        // what onClick compares to choose the next mode.
                        if (value.equals("normal")) {
                            waveModeView.setText(getString(R.string.wv_mode_normal));
                            waveModeIcon.setBackgroundResource(R.mipmap.normal_icon);
                        } else if (value.equals("exercise")) {
                            waveModeView.setText(getString(R.string.wv_mode_exercise));
                            waveModeIcon.setBackgroundResource(R.mipmap.exercise_icon);
                        } else if (value.equals("No support change waveform mode.")) {
                            // This exact reply text makes the fragment show a dialog instead of
                            // changing the label.
                            MessageDialog.getInstance().show(activity, getString(R.string.prompt_message_not_support_wm_mode), R.mipmap.fork, activity.getOrientation());
                        }
                    }
                    break;
                }
            }
        }
    }

    // hands a sample of the selected device to the plot thread
    public void pushValue(String device, float value) {
        // Matches with contains, so a device string that is any part of the selected entry, such
        // as its label, is accepted.
        if (deviceSpinner.getSelectedItem() != null && deviceSpinner.getSelectedItem().toString().contains(device)) {
            dataThread.addSample(value);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_wvMode || v.getId() == R.id.iv_wvMode) {
            // Resolves the selected device the same way as the heart-rate handler if it is still
            // null.
            if (selectedDevice == null) {
                if (activity.getConnectedDevices().size() > 0) {
                    if (deviceSpinner.getSelectedItem() != null && deviceSpinner.getSelectedItem().toString() != null && !deviceSpinner.getSelectedItem().toString().equals("")) {
                        for (String key : activity.getConnectedDevices().keySet()) {
                            SensorData data = activity.getConnectedDevices().get(key);
                            if (deviceSpinner.getSelectedItem().toString().contains(data.getDeviceLabel())) {
                                selectedDevice = data;
                                break;
                            }
                        }
                    }
                }
            }

            if (selectedDevice != null) {
                // Asks for the opposite mode based on the shown label: "Normal" sends "Exercise"
                // and "Exercise" sends "Normal". The label changes only when the device replies
                // through handleDataEvent.
                if (waveModeView.getText().toString().equals(getString(R.string.wv_mode_normal))) {
                    activity.getBleService().setWaveformMode(selectedDevice.getDeviceLabel(), "Exercise");
                } else if (waveModeView.getText().toString().equals(getString(R.string.wv_mode_exercise))) {
                    activity.getBleService().setWaveformMode(selectedDevice.getDeviceLabel(), "Normal");
                }
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.sp_dev:
                // The position is stored only when an entry matches a connected device; the
                // waveform is cleared either way.
                if (activity.getConnectedDevices().size() > 0) {
                    for (String key : activity.getConnectedDevices().keySet()) {
                        SensorData data = activity.getConnectedDevices().get(key);
                        if (deviceAdapter.getItem(position).toString().contains(data.getDeviceLabel())) {
                            selectedDevice = data;
                            this.selectedIndex = position;
                            activity.getBleService().selectDevice(selectedDevice.getDeviceLabel());
                            break;
                        }
                    }
                } else {
                    selectedDevice = null;
                }
                clearWaveform();
                break;
            case R.id.sp_mV:
                // Acts only when the position changes. Positions 0 to 4 map to scales 1, 2, 4, 10
                // and 20, and any other position falls back to 4.
                if (mVIndex != position) {
                    mVIndex = position;
                    switch (position) {
                        case 0:
                            dataThread.setScale(1);
                            break;
                        case 1:
                            dataThread.setScale(2);
                            break;
                        case 2:
                            dataThread.setScale(4);
                            break;
                        case 3:
                            dataThread.setScale(10);
                            break;
                        case 4:
                            dataThread.setScale(20);
                            break;
                        default:
                            dataThread.setScale(4);
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    public void clearWaveform() {
        // Asks the plot thread to reset, then spins until isBusy returns false before emptying the
        // two series, so they are cleared only after the thread has stopped working.
        dataThread.requestReset();
        // wait for the plot thread to finish
        while (dataThread.isBusy()) {
        }
        secondSeries.c();
        thirdSeries.c();
        // Code 5 makes the handler zero the heart-rate and signal-quality readouts and redraw the
        // emptied chart.
        messageHandler.sendEmptyMessage(5);
    }

    public void setRecTime(final String text) {
        // Posts to the view's queue, so the text is set on the UI thread whichever thread calls
        // this.
        recTimeView.post(new Runnable() {
            public void run() {
                recTimeView.setText(text);
            }
        });
    }
}
