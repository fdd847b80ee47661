/*
 * Runs a test page for one connected sensor. The user picks a device, an ECG gain and an age, then
 * starts or stops the test through the activity's BLE service. The page shows heart rate, signal
 * quality, speed, grade and test results taken from BLE messages. Samples go from onDeviceValue to
 * a SignalPlotThread, which is given two chart series and uiHandler; uiHandler redraws on code 3,
 * refreshes heart rate on 2 and clears readouts on 5. onCreateView must run before any callback,
 * because the callbacks use the views and the sampler it creates; onConfigurationChanged rebuilds
 * the view in place with a bundle it fills itself.
 */
package taltero.com.benegearhrm.fragment;

import android.content.DialogInterface;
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.taltero.TalteRoHRM.R;

import taltero.benegearlib.BluetoothLeService;
import taltero.com.benegearhrm.MainActivity;
import taltero.com.benegearhrm.Util.Constants;
import taltero.com.benegearhrm.adapter.StringSpinnerAdapter;
import taltero.com.benegearhrm.ble.SignalPlotThread;
import taltero.com.benegearhrm.data.SensorData;
import taltero.com.benegearhrm.dialog.MessageDialog;

import java.util.ArrayList;
import java.util.List;

public class AtTestFragment extends Fragment implements View.OnClickListener,AdapterView.OnItemSelectedListener {
    /**
     * Shared instance returned by getInstance. It is created lazily on the first call, and nothing
     * in this class clears it, so fields such as sampler and selectedDeviceIndex carry over to
     * later uses of the page.
     */
    public static AtTestFragment instance;
    private MainActivity mainActivity;
    private StringSpinnerAdapter deviceAdapter;
    /**
     * Device whose data this page shows, or null when no connected device matches the spinner.
     * refreshDevices and onItemSelected set it, and uiHandler's code 2 sets it lazily.
     */
    private SensorData selectedDevice;
    /**
     * Spinner position of the last chosen device, applied again after refreshDevices rebuilds the
     * list; it drops back to 0 when the list has become shorter than it.
     */
    private int selectedDeviceIndex = 0;
    /**
     * Backing list of deviceAdapter. Each entry is the device name, a newline, then the label in
     * parentheses, so name "HR1" with label "A1" gives "HR1\n(A1)". Other code finds a device by
     * checking whether an entry contains its label.
     */
    private ArrayList<String> deviceLabels = new ArrayList<>();
    public static AtTestFragment getInstance() {
        if (instance == null) {
            instance = new AtTestFragment();
        }
        return instance;
    }

    private LinearLayout chartLayout;
    private Spinner deviceSpinner, mvSpinner,ageSpinner;
    private TextView heartRateView, sqView, speedView, gradeView, aperView,aperTitleView, anaerobicHrView;
    private Button testButton;

    /**
     * Position in the age spinner, not the age itself: position 0 is age 16, so position 14 is age
     * 30.
     */
    private int ageIndex;

    /**
     * Gain spinner position. It starts at 2, which onItemSelected maps to scale 4, the same scale
     * the sampler is built with, so the first selection changes nothing.
     */
    private int mvIndex = 2;
    private org.a.b.c_2 chartData = new org.a.b.c_2();
    private org.a.c.d_2 chartViewport = new org.a.c.d_2();

    private org.a.c.e series1Style = new org.a.c.e();
    private org.a.b.d_2 series1Data = new org.a.b.d_2("");

    private org.a.c.e series2Style = new org.a.c.e();
    private org.a.b.d_2 series2Data = new org.a.b.d_2("");

    private org.a.c.e series3Style = new org.a.c.e();
    private org.a.b.d_2 series3Data = new org.a.b.d_2("");

    private org.a.b_2 chartView;
    private SignalPlotThread sampler;
    private org.a.b.d_2 sampleBuffer = new org.a.b.d_2("");
    private int sampleIndex = 0;

    private boolean chartEnabled = false;
    /**
     * Ensures that only one heartRatePoller chain is started. It is set on the first heart-rate
     * message that arrives while the activity is sampling.
     */
    private boolean heartRateRunning = false;
    /**
     * Bound to the looper of the thread that constructs the fragment. The sampler, heartRatePoller
     * and resetChart send it codes 2, 3 and 5.
     */
    private Handler uiHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 2:
                    if(selectedDevice!=null){
                        heartRateView.setText(selectedDevice.getHeartRate());
                    }else{
                        // When no device is cached yet, finds the connected device whose label
                        // appears in the spinner text and caches it, so later ticks read
                        // selectedDevice directly.
                        if(mainActivity.getConnectedDevices().size()>0 && deviceSpinner.getSelectedItem()!=null && deviceSpinner.getSelectedItem().toString()!=null && !deviceSpinner.getSelectedItem().toString().equals("")){

                            for (String key: mainActivity.getConnectedDevices().keySet()) {
                                if(deviceSpinner.getSelectedItem().toString().contains(mainActivity.getConnectedDevices().get(key).getDeviceLabel())){
                                    selectedDevice = mainActivity.getConnectedDevices().get(key);
                                    heartRateView.setText(selectedDevice.getHeartRate());
                                    break;
                                }
                            }
                        }
                    }
                    break;
                case 3:{
                    chartView.invalidate();
                    break;
                }
                // Sent by resetChart after both series are cleared; it zeroes heart rate and
                // signal quality and redraws the emptied chart.
                case 5:{
                    heartRateView.setText("0");
                    sqView.setText("0");
                    chartView.invalidate();
                    break;
                }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getActivity()!=null){
            // The host must be MainActivity, or this cast throws ClassCastException.
            mainActivity = (MainActivity)getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_at, container, false);

        deviceSpinner = (Spinner)v.findViewById(R.id.sp_dev);
        heartRateView = (TextView)v.findViewById(R.id.tv_hr);
        sqView = (TextView)v.findViewById(R.id.tv_sq);
        speedView = (TextView)v.findViewById(R.id.tv_speed);
        gradeView = (TextView)v.findViewById(R.id.tv_grade);
        aperTitleView = (TextView)v.findViewById(R.id.tv_aper_title);
        aperView = (TextView)v.findViewById(R.id.tv_aper);
        anaerobicHrView = (TextView)v.findViewById(R.id.tv_ahr);
        chartLayout = (LinearLayout)v.findViewById(R.id.ll_wvChart);
        mvSpinner = (Spinner)v.findViewById(R.id.sp_mV);
        ageSpinner = (Spinner)v.findViewById(R.id.sp_age);
        testButton = (Button)v.findViewById(R.id.btn_test);

        // The adapter wraps deviceLabels itself, so changes made by refreshDevices appear after
        // notifyDataSetChanged.
        deviceAdapter = new StringSpinnerAdapter(mainActivity,deviceLabels);
        deviceSpinner.setAdapter(deviceAdapter);
        // Matches the saved spinner text against deviceLabels as the previous refreshDevices left
        // it. If the list is empty, nothing is selected here.
        if(savedInstanceState!=null && savedInstanceState.containsKey(Constants.bleConnInfoKey)){
            for(int i = 0;i<deviceLabels.size();i++){
                if(deviceLabels.get(i).equals(savedInstanceState.getString(Constants.bleConnInfoKey))){
                    deviceSpinner.setSelection(i);
                    break;
                }
            }
        }
        // Restores the readouts from the bundle that onConfigurationChanged builds, so values from
        // a running test survive a rotation.
        if(savedInstanceState!=null){
            if(savedInstanceState.containsKey(Constants.speedKey)){
                speedView.setText(savedInstanceState.getString(Constants.speedKey));
            }
            if(savedInstanceState.containsKey(Constants.gradeKey)){
                gradeView.setText(savedInstanceState.getString(Constants.gradeKey));
            }
            if(savedInstanceState.containsKey(Constants.aTitleKey)){
                aperTitleView.setText(savedInstanceState.getString(Constants.aTitleKey));
            }
            if(savedInstanceState.containsKey(Constants.aValueKey)){
                aperView.setText(savedInstanceState.getString(Constants.aValueKey));
            }
            if(savedInstanceState.containsKey(Constants.ahrKey)){
                anaerobicHrView.setText(savedInstanceState.getString(Constants.ahrKey));
            }
        }
        deviceSpinner.setOnItemSelectedListener(this);

        ArrayAdapter<String> mvAdapter = new ArrayAdapter<>(mainActivity, R.layout.sp_string_item,
                R.id.tv);
        mvAdapter.setDropDownViewResource(R.layout.sp_string_item);
        // The order of ecgGainLabels must match the switch in onItemSelected, which maps positions
        // 0 to 4 onto scales 1, 2, 4, 10 and 20.
        mvAdapter.addAll(Constants.ecgGainLabels);
        mvSpinner.setAdapter(mvAdapter);
        mvSpinner.setOnItemSelectedListener(this);
        // Because this position equals mvIndex, the resulting onItemSelected call leaves the
        // sampler's scale unchanged.
        mvSpinner.setSelection(mvIndex);

        List<String> ageList = new ArrayList<String>();
        // Ages 16 to 100 inclusive give 85 entries; position p stands for age p + 16.
        for(int i=16;i<=100;i++){
            ageList.add(String.valueOf(i));
        }
        ArrayAdapter<String> ageAdapter = new ArrayAdapter<>(mainActivity, R.layout.sp_string_item,
                R.id.tv);
        ageAdapter.setDropDownViewResource(R.layout.sp_string_item);
        ageAdapter.addAll(ageList);
        ageSpinner.setAdapter(ageAdapter);
        ageSpinner.setOnItemSelectedListener(this);
        // The saved value is a spinner position, taken from ageIndex, not an age.
        if(savedInstanceState!=null && savedInstanceState.containsKey(Constants.ageKey)){
            ageSpinner.setSelection(savedInstanceState.getInt(Constants.ageKey));
        }else{
            ageSpinner.setSelection(ageIndex);
        }

        // Must run before createChartView, which builds the view from chartData and chartViewport;
        // configureChart replaces both with new objects.
        configureChart(savedInstanceState);
        createChartView();
        // Only one sampler is created for the fragment's lifetime. Later view rebuilds keep the
        // existing thread, which still refers to the first series2Data and series3Data.
        if (sampler == null) {
            sampler = new SignalPlotThread(uiHandler,
                    series2Data, sampleIndex, series3Data, chartViewport.U(),
                    chartViewport.T(), 4);
            sampler.start();
        }
        chartLayout.addView(chartView);
        testButton.setOnClickListener(this);
        // refreshDevices ends with resetChart, so it needs the sampler created above.
        refreshDevices();
        return v;
    }

    /**
     * Rebuilds the layout in place instead of recreating the fragment. The current device text,
     * age position and readouts go into a fresh bundle, and onCreateView is called with it as if
     * it were restoring state.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ViewGroup mContainer = (ViewGroup) getView();
        // Old child views are removed first, so the newly inflated layout is the only content of
        // the container.
        mContainer.removeAllViewsInLayout();
        Bundle mBundle = new Bundle();
        if(deviceSpinner.getSelectedItem()!=null){
            mBundle.putString(Constants.bleConnInfoKey,deviceSpinner.getSelectedItem().toString());
        }
        mBundle.putInt(Constants.ageKey,ageIndex);
        mBundle.putString(Constants.speedKey, speedView.getText().toString());
        mBundle.putString(Constants.gradeKey, gradeView.getText().toString());
        mBundle.putString(Constants.aTitleKey, aperTitleView.getText().toString());
        mBundle.putString(Constants.aValueKey, aperView.getText().toString());
        mBundle.putString(Constants.ahrKey, anaerobicHrView.getText().toString());
        mContainer.addView(onCreateView(getActivity().getLayoutInflater(),mContainer, mBundle));
        mainActivity.refreshPage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Replaces chartViewport and chartData with new objects and sets them up. The three style
     * objects and three series objects are reused, not recreated, across calls.
     */
    private void configureChart(Bundle savedInstanceState) {
        chartViewport = new org.a.c.d_2();
        chartData = new org.a.b.c_2();

        chartViewport.a(true);
        chartViewport.b(Color.BLACK);
        chartViewport.t(Color.WHITE);
        chartViewport.d(Color.WHITE);
        chartViewport.c(Color.WHITE);
        // The defaults are -0.002 and 0.01 unless the bundle holds viewMinY or viewMaxY.
        // onConfigurationChanged never writes those keys, so a rotation always falls back to the
        // defaults.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("viewMinY")) {
                chartViewport.c(savedInstanceState.getDouble("viewMinY"));
            } else {
                chartViewport.c(-0.002);
            }
            if (savedInstanceState.containsKey("viewMaxY")) {
                chartViewport.d(savedInstanceState
                        .getDouble("viewMaxY"));
            } else {
                chartViewport.d(0.01);
            }
        } else {
            chartViewport.c(-0.002);
            chartViewport.d(0.01);
        }
        // On a rebuild, the sampler that already exists gets U() and T() from the new
        // chartViewport, so it follows the replacement object.
        if (sampler != null) {
            sampler.setBounds(chartViewport.U(),
                    chartViewport.T());
        }
        // Passes 30 in landscape and 20 otherwise.
        if(mainActivity.getOrientation()==Configuration.ORIENTATION_LANDSCAPE){
            chartViewport.q(30);
        }else {
            chartViewport.q(20);
        }
        chartViewport.s(20);
        chartViewport.b(500.0);
        chartViewport.a(25.0F);
        chartViewport.b(50.0F);
        chartViewport.e(true);
        chartViewport.b(false);
        chartViewport.f(false);
        chartViewport.b(false, true);
        chartViewport.c(false, false);

        // Android ARGB color: white with alpha 0xbe, which is 190 of 255.
        series1Style.a(0xbeffffff);
        series1Style.b(3.0F);
        series2Style.a(Color.GREEN);
        series2Style.a(true);
        series2Style.b(5.0F);
        series3Style.a(Color.GREEN);
        series3Style.a(true);
        series3Style.b(5.0F);

        chartViewport.a(series1Style);
        chartViewport.a(series2Style);
        chartViewport.a(series3Style);

        // Runs S() times with x from 0, passing a zero value for each x.
        for (int x = 0; x < chartViewport.S(); x++) {
            series1Data.a(x, 0.0);
        }

        chartData.a(series1Data);
        chartData.a(series2Data);
        chartData.a(series3Data);

    }

    private void createChartView() {
        chartView = org.a.a_2.a(mainActivity, chartData, chartViewport);

        chartView.a(chartListener);
    }

    /**
     * When its a() is called, this listener calls a(0.0) and b(S()) on chartViewport, then hands
     * the sampler the new U() and T(), so the thread stays in step with the chart.
     */
    private org.a.d.d_2 chartListener = new org.a.d.d_2() {

        @Override
        public void a() {
            chartViewport.a(0.0);
            chartViewport.b(chartViewport.S());
            sampler.setBounds(chartViewport.U(),
                    chartViewport.T());
        }
    };

    /**
     * Rebuilds deviceLabels from the connected devices, skipping any whose name contains "AFG". It
     * then restores the selection and resolves selectedDevice on the spinner's queue. The chart is
     * cleared at once, before the posted work runs.
     */
    public void refreshDevices(){
        deviceLabels.clear();
        if(mainActivity.getConnectedDevices().size()>0){
            for (String key: mainActivity.getConnectedDevices().keySet()) {
                if(!mainActivity.getConnectedDevices().get(key).getDeviceName().contains("AFG")){
                    deviceLabels.add(mainActivity.getConnectedDevices().get(key).getDeviceName()+"\n("+mainActivity.getConnectedDevices().get(key).getDeviceLabel()+")");
                }
            }
        }
        // Deferred with post so that the adapter change and the selection run on the UI thread
        // after the current work. For example, with three labels and selectedDeviceIndex 4, the
        // index drops to 0.
        deviceSpinner.post(new Runnable() {
            @Override
            public void run() {
                deviceAdapter.notifyDataSetChanged();
                if(selectedDeviceIndex>=deviceLabels.size()) selectedDeviceIndex = 0;
                if(deviceLabels.size()>0) deviceSpinner.setSelection(selectedDeviceIndex);
                if(mainActivity.getConnectedDevices().size()>0){
                    if(deviceSpinner.getSelectedItem()!=null && deviceSpinner.getSelectedItem().toString()!=null && !deviceSpinner.getSelectedItem().toString().equals("")){
                        for (String key: mainActivity.getConnectedDevices().keySet()) {
                            if(deviceSpinner.getSelectedItem().toString().contains(mainActivity.getConnectedDevices().get(key).getDeviceLabel())){
                                selectedDevice = mainActivity.getConnectedDevices().get(key);
                                // Tells the BLE service which device the page now follows.
                                mainActivity.getBleService().setCurrentDevice(selectedDevice.getDeviceLabel());
                                break;
                            }
                        }
                    }
                }else{
                    // With no connected devices, the cached device is cleared, so the test button
                    // reports that no device is connected.
                    selectedDevice = null;
                }
            }
        });
        resetChart();
    }
    /**
     * Handles a message only when its label belongs to a connected device whose label appears in
     * the spinner's selected text; messages from other devices are ignored. Heart-rate messages
     * start the one-second poller instead of writing their value. AT-test messages are parsed by
     * substring, and the first marker found decides the branch.
     */
    public void onBleData(String label,String type,String value){
        if(mainActivity!=null && mainActivity.getConnectedDevices().size()>0){
            for (String key: mainActivity.getConnectedDevices().keySet()) {
                if(mainActivity.getConnectedDevices().get(key).getDeviceLabel().equals(label) && deviceSpinner.getSelectedItem()!=null && deviceSpinner.getSelectedItem().toString().contains(mainActivity.getConnectedDevices().get(key).getDeviceLabel())){
                    if(type.equals(BluetoothLeService.DATA_TYPE_HEART_RATE)){
                        // The poller starts at most once, and only while the activity reports
                        // sampling.
                        if (mainActivity.isSampling() && !heartRateRunning) {
                            heartRateRunning = true;
                            uiHandler.post(heartRatePoller);
                        }
                    }
                    else if(type.equals(BluetoothLeService.DATA_TYPE_SQ)){
                        sqView.setText(value);
                    }
                    else if(type.equals("taltero.bluetooth.le.DATA_TYPE_AT_TEST")){
                        if(value.contains("A%=")){
                            if(aperTitleView.getText().toString().equals("AT : ")){
                                aperTitleView.setText("A% : ");
                            }
                            // Shows the text after "A%="; for example, "A%=63" shows "63".
                            aperView.setText(value.substring(value.indexOf("A%=") + ("A%=").length()));
                        }
                        else if(value.contains("AT=")){
                            if(aperTitleView.getText().toString().equals("A% : ")){
                                aperTitleView.setText("AT : ");
                            }
                            aperView.setText(value.substring(value.indexOf("AT=") + ("AT=").length()));
                            // An AT result of exactly "NG" while a test runs (tag "stop") shows an
                            // alert and turns the button back to start.
                            if(value.substring(value.indexOf("AT=") + ("AT=").length()).equals("NG") && testButton.getTag().toString().equals("stop")){
                                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(mainActivity);
                                builder.setTitle("注意!!");
                                builder.setMessage("AT NG");
                                builder.setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                                // 显示对话框
                                android.support.v7.app.AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                                testButton.setTag("start");
                                testButton.setBackgroundResource(R.mipmap.start);
                            }
                        }
                        else if(value.contains("Finish")){
                            if(testButton.getTag().toString().equals("stop")){
                                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(mainActivity);
                                builder.setTitle("Finish");
                                // Shows the text after "Finish\n". If that marker is missing,
                                // indexOf returns -1 and the text starts at index 6.
                                builder.setMessage(value.substring(value.indexOf("Finish\n")+("Finish\n").length()));
                                builder.setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                                builder.create().show();
                                // Takes the text from after "Anaerobic HR: " up to the next
                                // newline, so "Anaerobic HR: 152\n" gives "152". Without a newline
                                // after the value, substring throws.
                                anaerobicHrView.setText(value.substring(value.indexOf("Anaerobic HR: ") + ("Anaerobic HR: ").length(),value.indexOf("\n", value.indexOf("Anaerobic HR: "))));
                                testButton.setTag("start");
                                testButton.setBackgroundResource(R.mipmap.start);
                            }
                        }
                        else if(value.contains("Please connected to the treadmill and retry.")){
                            // The message is shown as a toast; a running test is marked stopped
                            // here, but no stop command is sent.
                            Toast.makeText(getContext(),value,Toast.LENGTH_LONG).show();
                            if(testButton.getTag().toString().equals("stop")){
                                testButton.setTag("start");
                                testButton.setBackgroundResource(R.mipmap.start);
                            }
                        }
                        else if(value.contains("Speed=")){
                            // "Speed=8.0,Grade=2" sets speed to "8.0" and grade to "2". ",Grade="
                            // must follow the speed, or substring throws.
                            speedView.setText(value.substring(value.indexOf("Speed=")+("Speed=").length(),value.indexOf(",Grade=")));
                            gradeView.setText(value.substring(value.indexOf(",Grade=")+(",Grade=").length()));
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * A sample is forwarded only when the spinner's selected text contains deviceName.
     */
    public void onDeviceValue(final String deviceName, final float val) {
        if(deviceSpinner.getSelectedItem()!=null && deviceSpinner.getSelectedItem().toString().contains(deviceName)){
            sampler.addSample(val);
        }
    }

    /**
     * Asks the sampler to reset and spins until isBusy() returns false before clearing series2Data
     * and series3Data, the series the sampler was given. Code 5 then zeroes the readouts and
     * redraws the chart.
     */
    public void resetChart() {
        sampler.requestReset();
        while (sampler.isBusy());
        series2Data.c();
        series3Data.c();
        uiHandler.sendEmptyMessage(5);
    }

    private Runnable heartRatePoller = new Runnable() {

        // While heartRateRunning is true, each run sends code 2 and schedules itself again one
        // second later, so the heart rate refreshes once a second.
        public void run() {

            if (heartRateRunning) {
                uiHandler.sendEmptyMessage(2);
                uiHandler.postDelayed(this, 1000);
            }

        }
    };

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
        // One listener serves all three spinners and is dispatched by view id.
        switch (parent.getId()){
            case R.id.sp_dev:
                if(mainActivity.getConnectedDevices().size()>0){
                    for (String key: mainActivity.getConnectedDevices().keySet()) {
                        // The device is matched by label containment. If no connected device
                        // matches, selectedDevice keeps its previous value.
                        if(deviceAdapter.getItem(position).toString().contains(mainActivity.getConnectedDevices().get(key).getDeviceLabel())){
                            selectedDevice = mainActivity.getConnectedDevices().get(key);
                            selectedDeviceIndex = position;
                            mainActivity.getBleService().setCurrentDevice(selectedDevice.getDeviceLabel());
                            break;
                        }
                    }
                }else{
                    selectedDevice = null;
                }
                // The chart is cleared on each device selection, so traces from different devices
                // do not mix.
                resetChart();
                break;
            case R.id.sp_mV:
                // Acts only when the position actually changes. Positions 0 to 4 map to scales 1,
                // 2, 4, 10 and 20, and any other position falls back to 4.
                if (mvIndex != position) {
                    mvIndex = position;
                    switch (position) {
                        case 0:
                            sampler.setScale(1);
                            break;
                        case 1:
                            sampler.setScale(2);
                            break;
                        case 2:
                            sampler.setScale(4);
                            break;
                        case 3:
                            sampler.setScale(10);
                            break;
                        case 4:
                            sampler.setScale(20);
                            break;
                        default:
                            sampler.setScale(4);
                            break;
                    }
                }
                break;
            case R.id.sp_age:
                // Stores the position only; the age is position + 16, read from the spinner text
                // when the test starts.
                ageIndex = position;
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_test:
                // The button's tag holds the test state: "start" means idle and "stop" means a
                // test is running. onBleData also sets it back to "start" when a test ends or
                // fails.
                if(testButton.getTag().toString().equals("start")){
                    // With no device selected, the page tells that none is connected and no test
                    // starts. The age sent is the spinner text, from 16 to 100, not the index.
                    if(selectedDevice==null){
                        MessageDialog.getInstance().show(mainActivity, getString(R.string.prompt_message_are_not_any_devices_connect), R.mipmap.fork, mainActivity.getOrientation());
                        break;
                    }
                    // Parses the selected spinner text as an integer age and starts the test for
                    // the selected device's label.
                    mainActivity.getBleService().startAtTest(selectedDevice.getDeviceLabel(),Integer.valueOf(ageSpinner.getSelectedItem().toString()));
                    testButton.setTag("stop");
                    testButton.setBackgroundResource(R.mipmap.stop);
                    // Clears the previous results so that values from the new run are not confused
                    // with old ones.
                    aperTitleView.setText("A% : ");
                    aperView.setText(" - ");
                    anaerobicHrView.setText(" - ");
                }else{
                    // Once the selected device has been cleared, there is no test to stop on it.
                    if(selectedDevice!=null){
                        mainActivity.getBleService().stopAtTest(selectedDevice.getDeviceLabel());
                    }
                    testButton.setTag("start");
                    testButton.setBackgroundResource(R.mipmap.start);
                }
                break;
        }
    }
}
