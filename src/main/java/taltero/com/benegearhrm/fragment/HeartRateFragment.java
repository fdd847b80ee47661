/*
 * Shows live readings from the devices MainActivity reports as connected, as a chart with a moving
 * time axis, a recording-time label and a device list. getInstance hands out one shared instance.
 * While sampling, a Runnable on the fragment's Handler reposts itself each second, moves the chart
 * window from the activity's processing count and sends MSG_REFRESH. updateData rebuilds the chart
 * series from each device, and it and resetData also end with MSG_REFRESH, so the label, list and
 * chart are redrawn on the handler's thread. The running flag is checked before each start so a
 * second loop is not posted.
 */
package taltero.com.benegearhrm.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint.Align;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import taltero.com.benegearhrm.MainActivity;
import taltero.com.benegearhrm.adapter.ConnectedDeviceListAdapter;

import com.taltero.TalteRoHRM.R;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Acts as its own click listener; onClick handles only the clear button.
 */
public class HeartRateFragment extends android.support.v4.app.Fragment implements View.OnClickListener {
    /**
     * Created lazily by getInstance, so the same object is returned on each call until this public
     * field is reassigned.
     */
    public static HeartRateFragment instance;

    private Context context;
    private MainActivity activity;

    private LinearLayout hrChartLayout;
    private TextView recTimeView;
    private ListView connListView;
    private ImageView clearButton;

    org.a.b_2 chart;
    private org.a.b.c_2 dataSet = new org.a.b.c_2();
    private org.a.c.d_2 renderer = new org.a.c.d_2();
    /**
     * True while updateTask is scheduled; onCreateView, onDataReceived and startRecording all test
     * it before posting the task.
     */
    private boolean running = false;

    private ConnectedDeviceListAdapter deviceAdapter;

    public static HeartRateFragment getInstance() {
        if (instance == null) {
            instance = new HeartRateFragment();
        }
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreateView reads activity without a null check, so the fragment must be attached to
        // its activity before its view is created.
        context = getContext();
        if (getActivity() != null) {
            // The cast throws ClassCastException if the host activity is not a MainActivity.
            this.activity = (MainActivity) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_hrm, container, false);

        recTimeView = (TextView) mainView.findViewById(R.id.tv_recTime);
        connListView = (ListView) mainView.findViewById(R.id.lv_connList);
        clearButton = (ImageView) mainView.findViewById(R.id.iv_clearBtn);
        hrChartLayout = (LinearLayout) mainView.findViewById(R.id.ll_hrChart);
        // The adapter wraps the activity's connected-device map; MSG_REFRESH later calls
        // refreshKeys so added or removed devices show up.
        deviceAdapter = new ConnectedDeviceListAdapter(context, activity.getConnectedDevices());
        connListView.setAdapter(deviceAdapter);
        // setupRenderer must run before setupChart, because the chart is built from the renderer
        // it configures.
        setupRenderer(savedInstanceState);
        setupChart();
        clearButton.setOnClickListener(this);

        // If sampling is already under way when the view is rebuilt, the loop is restarted here.
        if (activity.isSampling() && !running) {
            running = true;
            handler.post(updateTask);
        }

        return mainView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The old children are removed and the four renderer values are saved under the keys
        // setupRenderer looks for, so the rebuilt view keeps the current window instead of the
        // defaults.
        ViewGroup parent = (ViewGroup) getView();
        parent.removeAllViewsInLayout();
        Bundle inBundle = new Bundle();
        inBundle.putDouble("viewMinX", renderer.R());
        inBundle.putDouble("viewMaxX", renderer.S());
        inBundle.putDouble("viewMinY", renderer.T());
        inBundle.putDouble("viewMaxY", renderer.U());
        parent.addView(onCreateView(getActivity().getLayoutInflater(), parent, inBundle));
        activity.refreshPage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing running as well as removing the callback keeps a run that is already executing
        // from posting itself again.
        if (running) {
            running = false;
            handler.removeCallbacks(updateTask);
        }
    }

    public void onDataReceived(String address, String type, String value) {
        // Heart-rate and battery-level messages both only start the loop, and only when sampling
        // is on and the loop is not already running; other types are ignored.
        if (type.equals(activity.getBleService().DATA_TYPE_HEART_RATE)) {
            if (activity.isSampling() && !running) {
                running = true;
                handler.post(updateTask);
            }
        } else if (type.equals(activity.getBleService().DATA_TYPE_BATTERY_LEVEL)) {
            if (activity.isSampling() && !running) {
                running = true;
                handler.post(updateTask);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_clearBtn:
                resetData();
                break;
        }
    }

    public void resetData() {
        // Clearing each connected device's descriptor, then resetting the x range to 0..6 and
        // stopping processing, returns the chart to its starting window.
        if (activity.getConnectedDevices().size() > 0) {
            for (String address : activity.getConnectedDevices().keySet()) {
                activity.getConnectedDevices().get(address).clearDescriptor();
            }
        }
        renderer.a(0.0);
        renderer.b(6.0);
        activity.stopProcessing();
        handler.sendEmptyMessage(MSG_REFRESH);
    }

    private void setupChart() {
        // The chart keeps the shared dataSet and renderer, so later changes to them appear after
        // the next invalidate.
        chart = org.a.a_2.a(context, dataSet, renderer);

        hrChartLayout.addView(chart);
        chart.invalidate();
        // keep the visible range inside the chart limits while panning
        chart.a(new org.a.d.d_2() {
            public void a() {
                // For example, if U() returns 250 after a pan, d(240.0) is called; T() is held
                // within 0..237, U() is held at 3 or more, R() at 0 or more and S() at 6 or more.
                if (renderer.U() > 240)
                    renderer.d(240.0);
                if (renderer.T() > 237)
                    renderer.c(237.0);
                if (renderer.U() < 3)
                    renderer.d(3.0);
                if (renderer.T() < 0)
                    renderer.c(0.0);
                if (renderer.R() < 0)
                    renderer.a(0.0);
                if (renderer.S() < 6)
                    renderer.b(6.0);
            }
        });
        // keep the visible range inside the chart limits while zooming
        chart.a(new org.a.d.g() {
                    public void a(org.a.d.f event) {
                        if (renderer.U() > 240)
                            renderer.d(240.0);
                        if (renderer.T() < 0)
                            renderer.c(0.0);
                        if (renderer.R() < 0)
                            renderer.a(0.0);
                        // For example, with S() at 2500 a(700.0) is called, leaving a span of 1800
                        // between the two values.
                        if (renderer.S() > 1800)
                            renderer.a(renderer.S() - 1800);
                    }

                    public void a() {
                        if (renderer.U() > 240)
                            renderer.d(240.0);
                        if (renderer.T() < 0)
                            renderer.c(0.0);
                        if (renderer.R() < 0)
                            renderer.a(0.0);
                    }
                }, true, true);
        chart.invalidate();
    }

    private void setupRenderer(Bundle savedInstanceState) {
        renderer.a(true);
        renderer.a(new int[]{20, 50, 20, 10});
        renderer.b(Color.WHITE);
        renderer.t(Color.WHITE);
        renderer.d(Color.BLACK);
        renderer.c(Color.BLACK);
        renderer.z(Color.BLACK);
        renderer.b(0, Color.BLACK);
        renderer.v(Integer.MIN_VALUE);
        renderer.a(Align.CENTER);
        renderer.b(Align.RIGHT);
        // Each key is restored on its own; a missing key falls back to the same default as a null
        // bundle: 0, 6, 20 and 240.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("viewMinX"))
                renderer.a(savedInstanceState.getDouble("viewMinX"));
            else
                renderer.a(0.0);
            if (savedInstanceState.containsKey("viewMaxX"))
                renderer.b(savedInstanceState.getDouble("viewMaxX"));
            else
                renderer.b(6.0);
            if (savedInstanceState.containsKey("viewMinY"))
                renderer.c(savedInstanceState.getDouble("viewMinY"));
            else
                renderer.c(20.0);
            if (savedInstanceState.containsKey("viewMaxY"))
                renderer.d(savedInstanceState.getDouble("viewMaxY"));
            else
                renderer.d(240.0);
        } else {
            renderer.c(20.0);
            renderer.d(240.0);
            renderer.a(0.0);
            renderer.b(6.0);
        }
        // Portrait passes 5 to q and landscape passes 10; any other orientation leaves q
        // unchanged.
        if (activity.getOrientation() == Configuration.ORIENTATION_PORTRAIT)
            renderer.q(5);
        else if (activity.getOrientation() == Configuration.ORIENTATION_LANDSCAPE)
            renderer.q(10);

        renderer.a((float) 25);
        renderer.b((float) 25);
        renderer.g(true);
        renderer.c(true);
        renderer.f(true);
        renderer.b(true, true);
        renderer.c(true, true);
        renderer.a(true, true);

        // x axis values are seconds, shown as HH:mm:ss
        final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        // With UTC there is no local offset, so a value of 0 shows as 00:00:00.
        sdf.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
        NumberFormat nf = new NumberFormat() {
            @Override
            public StringBuffer format(double value, StringBuffer buffer, FieldPosition field) {
                // Seconds are turned into milliseconds, for example 3725 becomes 3725000 and is
                // shown as 01:02:05.
                return sdf.format(new Date((long) value * 1000), buffer, field);
            }

            @Override
            public StringBuffer format(long value, StringBuffer buffer, FieldPosition field) {
                return sdf.format(value, buffer, field);
            }

            @Override
            public Number parse(String string, ParsePosition position) {
                // The result is milliseconds from the epoch, read in the UTC zone set above.
                return sdf.parse(string, position).getTime();
            }
        };
        renderer.a(nf);
    }

    public void updateData() {
        // The renderer and dataSet are cleared first so each call rebuilds the series instead of
        // adding duplicates; devices whose name contains "AFG" are skipped, and each other device
        // adds its filter and its descriptor.
        renderer.c();
        dataSet.a();
        if (activity.getConnectedDevices().size() > 0) {
            for (String address : activity.getConnectedDevices().keySet()) {
                if (!activity.getConnectedDevices().get(address).getDeviceName()
                        .contains("AFG")) {
                    renderer.a(activity.getConnectedDevices().get(address)
                            .getFilter());
                    dataSet.a(activity.getConnectedDevices().get(address)
                            .getDeviceDescriptor());
                }
            }
        } else {
            // With no connected devices the window falls back to 0..6 and processing stops.
            renderer.a(0.0);
            renderer.b(6.0);
            activity.stopProcessing();
        }
        handler.sendEmptyMessage(MSG_REFRESH);
    }

    private static final int MSG_REFRESH = 2;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REFRESH:
                    // recordTime is whatever setRecordTime last stored, "00:00:00" until then.
                    recTimeView.setText(recordTime);
                    deviceAdapter.refreshKeys();
                    deviceAdapter.notifyDataSetChanged();
                    chart.invalidate();
                    break;
                default:
                    break;
            }
        }
    };

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        // Setting false ends the loop at its next run without removing the pending callback;
        // setting true without a post starts nothing.
        this.running = running;
    }

    // called by MainActivity when a recording starts: the x window follows the elapsed time
    public void startRecording() {
        if (!running) {
            running = true;
            handler.post(updateTask);
        }
    }

    private String recordTime = "00:00:00";

    public void setRecordTime(String time) {
        recordTime = time;
    }

    // moves the x axis along with the elapsed time, showing at most the last 1800 seconds
    private Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            if (running) {

                // With a count of 4, b gets 6.0; with 100, b gets 100.0; with 2000, b gets 2000.0
                // and a gets 200.0, so the window spans at most 1800 seconds.
                int pc = activity.getProcessingCount();
                if (pc <= 6)
                    renderer.b(6.0);
                else if (pc >= 1800)
                {
                    renderer.b((double)pc);
                    renderer.a((double)pc - 1800);
                }
                else if (pc > 6)
                    renderer.b((double)pc);
                handler.sendEmptyMessage(MSG_REFRESH);
                // The task posts itself again every second while running is true; clearing
                // running, as onDestroy() does, lets the next run end the loop.
                handler.postDelayed(this, 1000);
            }
        }
    };
}
