/*
 * Shows a chart of the session's four buffers in a dialog sized to 70% of the screen height and
 * 80% of its width. show() stores the context, handler, start time and session data. When nothing
 * is showing, it has createDialog inflate the layout, fill the renderer and dataset from those
 * fields and add the chart view; while a dialog object still exists, createDialog only resizes it.
 * dismiss() and the dismiss listener share the showing and dismissRequested flags, so only a
 * closing the caller did not ask for sends message 50 to the handler. refresh() raises one
 * renderer bound when needed and redraws.
 */
package taltero.com.benegearhrm.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.taltero.TalteRoHRM.R;

import taltero.com.benegearhrm.data.SessionData;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;

public class HrChartDialog {
    /**
     * Set only by show(); configureRenderer and setupChart read this field rather than
     * createDialog's parameter, so show() has to run before a dialog is first built.
     */
    private Context context;

    /**
     * Null until the first build; a rebuild after a dismissal replaces it with a new chart placed
     * in a newly inflated view.
     */
    private org.a.b_2 chart;
    private SessionData userInfo;
    private Handler handler;
    private View view;

    private Dialog dialog;
    /**
     * True from show() until dismiss() runs, whether called directly or by the dismiss listener;
     * while true, show() only updates the stored fields.
     */
    private boolean showing = false;
    /**
     * Set by each dismiss() call and read by the dismiss listener, which resets it to false
     * afterwards.
     */
    private boolean dismissRequested = false;

    /**
     * Base time in milliseconds for the x-axis labels, since the formatter adds 1000 times the x
     * value to it before formatting the sum as a date.
     */
    private long startTime;
    private org.a.b.c_2 dataset = new org.a.b.c_2();
    private org.a.c.d_2 renderer = new org.a.c.d_2();

    private ConstraintLayout dialogView;
    private LinearLayout chartContainer;

    public Dialog createDialog(Context context) {

        // Reused dialog: only its size is recomputed from the current display, e.g. a 1080 by 1920
        // pixel portrait screen gives a width of 864 and a height of 1344. The cast means the
        // context must be an Activity.
        if (dialog != null) {
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.height = (int) (((Activity) context).getWindowManager().getDefaultDisplay()
                    .getHeight() * 0.7);
            lp.width = (int) (((Activity) context).getWindowManager().getDefaultDisplay()
                    .getWidth() * 0.8);
            dialog.setContentView(dialogView, lp);
            view.invalidate();

        } else {
            // First build, or a rebuild after dismiss() cleared the dialog: a new view is inflated
            // and a new chart is added to its container.
            view = LayoutInflater.from(context).inflate(R.layout.dialog_hr_chart, null);
            dialogView = (ConstraintLayout) view.findViewById(R.id.dialog_view);
            chartContainer = (LinearLayout) view.findViewById(R.id.ll_Chart);

            // setupChart passes renderer and dataset into the call that yields the chart, so both
            // are filled first.
            configureRenderer();
            setupChart();

            dialog = new Dialog(context , R.style.dialog_loading);
            dialog.setContentView(dialogView);
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.height = (int) (((Activity) context).getWindowManager().getDefaultDisplay()
                    .getHeight() * 0.7);
            lp.width = (int) (((Activity) context).getWindowManager().getDefaultDisplay()
                    .getWidth() * 0.8);
            dialog.setContentView(dialogView, lp);
            // A touch outside closes the dialog without dismiss(true), so the listener below
            // treats it as not requested and sends message 50.
            dialog.setCanceledOnTouchOutside(true);

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // closed by the system or a touch outside: reset state and notify
                    if (!dismissRequested) {
                        // dismiss(false) clears showing and the dialog field before the message is
                        // sent, so the handler sees isShowing() as false and the next show()
                        // builds a new dialog.
                        dismiss(false);
                        handler.sendEmptyMessage(50);
                    }
                    // the flag covers this dismissal only, so a later touch outside is reported
                    dismissRequested = false;
                }
            });
        }

        return dialog;
    }

    /**
     * Reads the userInfo and context fields, so show() must have stored them first.
     */
    private void configureRenderer() {
        renderer.a(true);
        renderer.t(Color.WHITE);
        renderer.a(new int[] { 20, 50, 20, 10 });
        renderer.b(Color.WHITE);
        renderer.d(Color.BLACK);
        renderer.c(Color.BLACK);
        renderer.z(Color.BLACK);
        renderer.b(0, Color.BLACK);
        renderer.v(Integer.MIN_VALUE);
        renderer.a(Paint.Align.CENTER);
        renderer.b(Paint.Align.RIGHT);
        renderer.c(20.0);
        renderer.d(240.0);
        renderer.a(0.0);
        // b() gets the larger of 100 and the primary buffer's k(): a k() of 80 gives 100, and a
        // k() of 150 gives 150.
        if (userInfo.getPrimaryBuffer().k() < 100.0) {
            renderer.b(100.0);
        } else {
            renderer.b(userInfo.getPrimaryBuffer().k());
        }
        renderer.e(false);

        // Portrait passes 5 and landscape 10 to q(); any other orientation value skips the call.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            renderer.q(5);
        } else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            renderer.q(10);
        }

        // Four series renderers at indices 0 to 3, black, red, blue and green, pair with the
        // dataset entries of the same index filled below; setupChart labels index 0 as "Line" and
        // indices 1 to 3 as "Scatter".
        org.a.c.e xyRenderer = new org.a.c.e();
        xyRenderer.a(Color.BLACK);
        xyRenderer.b(5f);
        renderer.a(0, xyRenderer);

        xyRenderer = new org.a.c.e();
        xyRenderer.a(Color.RED);
        xyRenderer.a(15f);
        renderer.a(1, xyRenderer);

        xyRenderer = new org.a.c.e();
        xyRenderer.a(Color.BLUE);
        xyRenderer.a(15f);
        renderer.a(2, xyRenderer);

        xyRenderer = new org.a.c.e();
        xyRenderer.a(Color.GREEN);
        xyRenderer.a(15f);
        renderer.a(3, xyRenderer);

        renderer.b(true, true);
        renderer.c(true, true);
        renderer.a(context.getResources().getDimension(R.dimen.x30));
        renderer.f(false);

        dataset.a(0, userInfo.getPrimaryBuffer());
        dataset.a(1, userInfo.getSecondaryBuffer());
        dataset.a(2, userInfo.getTertiaryBuffer());
        dataset.a(3, userInfo.getQuaternaryBuffer());

        // x values are seconds since startTime, shown as clock time
        renderer.a(new NumberFormat() {
            @Override
            public StringBuffer format(double time, StringBuffer toAppendTo,
                                        FieldPosition pos) {
                return new SimpleDateFormat("HH:mm:ss").format((long) (startTime + 1000.0 * time),
                        toAppendTo, pos);
            }

            @Override
            public StringBuffer format(long time, StringBuffer toAppendTo,
                                        FieldPosition pos) {
                return null;
            }

            @Override
            public Number parse(String string, ParsePosition position) {
                return null;
            }
        });

        // chart is still null on the first build because setupChart assigns it only after this
        // method, so this runs only on a rebuild, against the chart from the earlier build.
        if (chart != null) {
            chart.d();
        }
    }

    /**
     * Uses the renderer, the dataset and the inflated container, so configureRenderer and the
     * inflation must come first.
     */
    private void setupChart() {
        org.a.a.e.a_2[] types = new org.a.a.e.a_2[] {
                new org.a.a.e.a_2("Line", 0),
                new org.a.a.e.a_2("Scatter", 1, 2, 3) };
        chart = org.a.a_2.a(context, dataset, renderer, types);
        chartContainer.addView(chart);
        chart.invalidate();

        // keep the visible range within limits while zooming
        chart.a(new org.a.d.d_2() {
            @Override
            public void a() {
                if (renderer.U() > 240) {
                    renderer.d(240.0);
                }
                if (renderer.T() > 237) {
                    renderer.c(237.0);
                }
                if (renderer.U() < 3) {
                    renderer.d(3.0);
                }
                if (renderer.T() < 20) {
                    renderer.c(20.0);
                }
                if (renderer.R() < 0) {
                    renderer.a(0.0);
                }
                if (renderer.S() < 6) {
                    renderer.b(6.0);
                }
            }
        });

        // keep the visible range within limits while panning
        chart.a(new org.a.d.g() {
            @Override
            public void a(org.a.d.f event) {
                if (renderer.U() > 240) {
                    renderer.d(240.0);
                }
                if (renderer.T() < 20) {
                    renderer.c(20.0);
                }
                if (renderer.R() < 0) {
                    renderer.a(0.0);
                }
                if (renderer.S() > 1800) {
                    renderer.a(renderer.S() - 1800);
                }
            }

            @Override
            public void a() {
                // Same first three checks as the event method, without the 1800 rule.
                if (renderer.U() > 240) {
                    renderer.d(240.0);
                }
                if (renderer.T() < 20) {
                    renderer.c(20.0);
                }
                if (renderer.R() < 0) {
                    renderer.a(0.0);
                }
            }
        }, true, true);

        chart.invalidate();
    }

    /**
     * The fields are replaced on every call, but the chart and its dataset are built only when
     * nothing is showing. A call made while showing therefore changes what refresh() and the label
     * formatter read, not the buffers already in the dataset.
     */
    public void show(Context context, Handler handler, long startTime, SessionData userInfo) {
        this.context = context;
        this.handler = handler;
        this.startTime = startTime;
        this.userInfo = userInfo;

        if (!showing) {
            showing = true;
            dialog = createDialog(context);
            dialog.setCancelable(true);
            dialog.show();
        }
    }

    public void dismiss(boolean dismissRequested) {
        // The flag is stored first so the dismiss listener can tell a requested dismissal from any
        // other. Clearing showing before dialog.dismiss() makes the listener's nested
        // dismiss(false) do nothing. Exceptions are ignored, and the dialog field is cleared
        // regardless.
        this.dismissRequested = dismissRequested;
        if (showing) {
            if (dialog != null) {

                try {
                    showing = false;
                    dialog.dismiss();
                } catch (Exception e) {
                }

                // Clearing the field makes the next show() inflate a new view, reapply the
                // renderer settings and create a new chart instead of only resizing.
                dialog = null;
            }
        }
    }

    public boolean isShowing() {
        return showing;
    }


    /**
     * Only ever raises b(): when the primary buffer's k() exceeds S(), e.g. 130 against 100,
     * b(130) is called, and a smaller k() leaves it alone. Before the first build chart is null,
     * so nothing happens.
     */
    public void refresh() {
        if (chart != null) {
            if (userInfo.getPrimaryBuffer().k() > renderer.S()) {
                renderer.b(userInfo.getPrimaryBuffer().k());
            }
            chart.invalidate();
        }
    }
}
