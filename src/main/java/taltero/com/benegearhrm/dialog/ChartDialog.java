/*
 * Shows one recorded session: its start and stop times, G, T, counter and a chart of its logged
 * values. show() stores the context, handler and JSON text, then createDialog() parses the JSON
 * and fills the views; buildChart() reads the context field, so show() has to run before
 * createDialog(). A JSON object supplies the fields and a "Rec Log Data" byte-pair array, while a
 * JSON array is only kept in logArray and leaves the chart empty. The built dialog is cached until
 * dismiss() or a touch outside drops it, and the showing flag makes show() ignore new JSON while
 * one is open.
 */
package taltero.com.benegearhrm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import taltero.com.benegearhrm.Util.Constants;

import com.taltero.TalteRoHRM.R;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ChartDialog {

    private Context context;
    private Dialog dialog;
    private TextView startTimeView;
    private TextView stopTimeView;
    private TextView gView;
    private TextView tView;
    private TextView counterView;
    private LinearLayout chartLayout;
    private Handler handler;
    /**
     * Raw record text, stored by show() only when nothing is showing; createDialog() parses it
     * each time it builds a new dialog.
     */
    private String json;
    private JSONObject jsonObject;
    private JSONArray logArray;

    /**
     * Set by show() and cleared by dismiss() or the dismiss listener; while it is true, show()
     * keeps the current dialog and ignores the new JSON.
     */
    private boolean showing = false;

    /**
     * Created once per ChartDialog and shared by every dialog it builds, so each new chart view
     * draws from these same objects.
     */
    private org.a.b.c_2 dataset = new org.a.b.c_2();
    private org.a.c.d_2 renderer = new org.a.c.d_2();
    org.a.b_2 chartView;

    /**
     * Seconds since 2000, derived from the record's millisecond timestamps by dividing by 1000 and
     * subtracting Constants.epoch2000Seconds, then narrowed to int.
     */
    private int startTime;
    private int stopTime;
    /**
     * G is held in tenths and shown divided by 10, so 375 displays as "37.5"; T is shown as it is.
     */
    private int gValue;
    private int tValue;
    /**
     * Taken from the last byte pair of "Rec Log Data" and never reset, so a record that does not
     * set it shows the previous record's counter.
     */
    private int counter;

    /**
     * Argument of the last dismiss() call; the dismiss listener clears showing only while it is
     * false.
     */
    private boolean keepState = false;

    public Dialog createDialog(Context context) {
        // A cached dialog is returned untouched, so its labels and chart still show the JSON it
        // was built from.
        if (dialog != null)
            return dialog;

        View root = LayoutInflater.from(context).inflate(R.layout.dialog_ed_chart, null);
        ConstraintLayout cl = root.findViewById(R.id.dialog_view);

        startTimeView = root.findViewById(R.id.tv_startTime);
        stopTimeView = root.findViewById(R.id.tv_stopTime);
        this.gView = root.findViewById(R.id.tv_ED_G);
        this.tView = root.findViewById(R.id.tv_ED_T);
        this.counterView = root.findViewById(R.id.tv_ED_Counter);
        this.chartLayout = root.findViewById(R.id.ll_Chart);

        jsonObject = null;
        try {
            Object value = new JSONTokener(json).nextValue();
            if (value instanceof JSONObject) {
                jsonObject = (JSONObject) value;
                // A missing key makes getLong or getInt throw; the catch below then leaves the
                // remaining fields at their values from the previous record.
                startTime = (int) (jsonObject.getLong("Start Time") / 1000 - Constants.epoch2000Seconds);
                stopTime = (int) (jsonObject.getLong("Stop Time") / 1000 - Constants.epoch2000Seconds);
                gValue = jsonObject.getInt("G");
                tValue = jsonObject.getInt("T");

            } else if (value instanceof JSONArray) {

                logArray = (JSONArray) value;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Must run before the counter label is set, because buildChart() reads counter out of the
        // log data.
        buildChart();

        // The times are kept in seconds since 2000. epoch2000Seconds is added before converting to
        // milliseconds.
        startTimeView.setText(Constants.fileTimestampFormat.format((startTime + Constants.epoch2000Seconds) * 1000L));
        stopTimeView.setText(Constants.fileTimestampFormat.format((stopTime + Constants.epoch2000Seconds) * 1000L));
        gView.setText(String.valueOf((float) gValue / 10));
        tView.setText(String.valueOf(tValue));
        counterView.setText(String.valueOf(counter));

        addChartView();

        dialog = new Dialog(context, R.style.dialog_loading);
        dialog.setContentView(cl);
        dialog.setCanceledOnTouchOutside(true);
        // The listener runs on every close path; it drops the cached dialog only if the field
        // still refers to the closing one, so a dialog built in the meantime stays cached.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // After dismiss() showing is already false; for a touch-outside close it is
                // cleared only when the last dismiss() passed false or none was made.
                if (!keepState)
                    showing = false;
                // closed by a touch outside: the next show builds the new record's dialog
                if (ChartDialog.this.dialog == dialog)
                    ChartDialog.this.dialog = null;
            }
        });

        return dialog;
    }

    /**
     * renderer and dataset are fields; their series are cleared first, so a rebuilt dialog shows
     * only the current record.
     */
    private void buildChart() {
        renderer.c();
        dataset.a();
        renderer.d(context.getResources().getDimension(R.dimen.x60));
        renderer.a(new int[]{20, 100, 20, 10});
        renderer.a("Bpm");
        renderer.b("Number");

        renderer.b(Color.WHITE);
        renderer.t(Color.WHITE);
        renderer.e(Color.BLACK);
        renderer.d(Color.BLACK);
        renderer.c(Color.BLACK);
        renderer.z(Color.BLACK);
        renderer.b(0, Color.BLACK);
        renderer.b(true, true);
        renderer.c(true, true);
        renderer.a(context.getResources().getDimension(R.dimen.x30));
        renderer.f(false);
        renderer.e(25.0F);

        org.a.c.e r = new org.a.c.e();
        r.a(context.getResources().getColor(R.color.color_aaaaaa));
        renderer.a(r);

        org.a.b.d_2 series = new org.a.b.d_2("");
        dataset.a(series);
        int value = 0;


        // A JSON array or malformed JSON leaves jsonObject null: the chart stays empty
        if (jsonObject != null) {
            try {
                // Entries are 16-bit little-endian pairs; the last pair holds the counter
                JSONArray data = jsonObject.getJSONArray("Rec Log Data");
                // Steps two entries at a time; pairs before the last two entries become points,
                // e.g. [10,0,20,1,5,0] plots 10 and 276 (20 + 1*256) and sets counter to 5.
                for (int i = 0; i < data.length(); i = i + 2) {
                    // With an odd length the final step reads one entry past the end, throws
                    // JSONException and is caught, leaving counter unchanged.
                    if (i < data.length() - 2) {
                        value = data.getInt(i) + data.getInt(i + 1) * (int) Math.pow(2, 8);
                        series.a(series.h() + 1, value);
                    } else {
                        counter = data.getInt(i) + data.getInt(i + 1) * (int) Math.pow(2, 8);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Labels are shifted by 95; the first and last ones are open-ended
        renderer.a(new NumberFormat() {
            @Override
            public StringBuffer format(double value, StringBuffer buffer, FieldPosition field) {
                StringBuffer yLabels = new StringBuffer();

                // The value is shifted, then truncated to int: 1 renders "<96", 96 renders ">191",
                // and 50 renders "145".
                if (value == 1) {
                    yLabels.append("<" + String.valueOf((int) (value + 95)));
                } else if (value == 96) {
                    yLabels.append(">" + String.valueOf((int) (value + 95)));
                } else {
                    yLabels.append(String.valueOf((int) (value + 95)));
                }
                return yLabels;
            }

            @Override
            public StringBuffer format(long l, StringBuffer stringBuffer, FieldPosition fieldPosition) {
                return null;
            }

            @Override
            public Number parse(String s, ParsePosition parsePosition) {
                return null;
            }
        });
    }

    /**
     * Each call makes a new chart view over the shared dataset and renderer and adds it to the
     * chart container of the layout just inflated.
     */
    private void addChartView() {
        chartView = org.a.a_2.a(context,
                dataset, renderer, org.a.a.b_2.a_2.DEFAULT);
        chartLayout.addView(chartView);
        chartView.invalidate();
    }

    /**
     * Context and handler are replaced on every call, but json and the dialog only when nothing is
     * showing.
     */
    public void show(Context context, Handler handler, String json) {
        this.context = context;
        this.handler = handler;
        if (!showing) {
            showing = true;
            this.json = json;
            dialog = createDialog(context);
            dialog.setCancelable(true);
            dialog.show();
        }
    }


    /**
     * keepState is stored before the check, so it also governs later touch-outside closes even
     * when nothing is showing now.
     */
    public void dismiss(boolean keepState) {
        this.keepState = keepState;
        if (showing && dialog != null) {
            try {
                // showing is cleared before dismiss() so the flag is false even if dismiss()
                // throws; the field is then dropped so the next show() rebuilds.
                showing = false;
                dialog.dismiss();
            } catch (Exception ignored) {
            }
            dialog = null;
        }
    }

    public boolean isShowing() {
        return showing;
    }

    public String getJson() {
        return json;
    }
}
