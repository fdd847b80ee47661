/*
 * Edits the I, N and T1 to T4 parameters, shown as button labels, and sends them as two command
 * strings. show() copies six values from a SensorData into fields and builds the dialog once; the
 * build writes them onto the buttons and creates one picker dialog per parameter. Tapping a
 * parameter button opens its picker with the button's current text; the picker posts its result to
 * messageHandler, which updates that button, and a new N also recomputes T1 to T4. Write reads all
 * six button texts, posts both commands to the handler from show() and closes the dialog.
 */
package taltero.com.benegearhrm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import taltero.com.benegearhrm.data.SensorData;

import com.taltero.TalteRoHRM.R;

public class PpgSettingDialog implements View.OnClickListener {

    /**
     * Set by show(); onClick passes it on to the picker dialogs.
     */
    private Context context;
    private Dialog dialog;
    private Button buttonI;
    private Button buttonN;
    private Button buttonT1;
    private Button buttonT2;
    private Button buttonT3;
    private Button buttonT4;
    private Button buttonWrite;
    private Button buttonCancel;
    private Handler handler;
    private boolean showing = false;
    /**
     * Copied from SensorData in show() and used only when a dialog is built; edits made afterwards
     * live only in the button texts.
     */
    private String valueI;
    private String valueN;
    private String valueT1;
    private String valueT2;
    private String valueT3;
    private String valueT4;

    /**
     * Created again on every build of this dialog; each one reports its choice back through
     * messageHandler.
     */
    private TwoDigitPickerDialog dialogT1;
    private ThreeDigitPickerDialog dialogI;
    private ThreeDigitPickerDialog dialogN;
    private ThreeDigitPickerDialog dialogT4;
    private NumberPickerDialog dialogT2;
    private NumberPickerDialog dialogT3;


    public Dialog createDialog(Context context) {
        // A cached dialog keeps its button texts, so new SensorData values appear only after it
        // has been closed and rebuilt.
        if (dialog != null)
            return dialog;

        View root = LayoutInflater.from(context).inflate(R.layout.dialog_para_setting_ppg, null);
        ConstraintLayout cl = root.findViewById(R.id.dialog_view);

        buttonI = root.findViewById(R.id.btn_i);
        buttonN = root.findViewById(R.id.btn_n);
        buttonT1 = root.findViewById(R.id.btn_t1);
        buttonT2 = root.findViewById(R.id.btn_t2);
        buttonT3 = root.findViewById(R.id.btn_t3);
        buttonT4 = root.findViewById(R.id.btn_t4);
        buttonWrite = root.findViewById(R.id.btn_write);
        buttonCancel = root.findViewById(R.id.btn_cancel);

        buttonI.setText(valueI);
        buttonN.setText(valueN);
        buttonT1.setText(valueT1);
        buttonT2.setText(valueT2);
        buttonT3.setText(valueT3);
        buttonT4.setText(valueT4);

        buttonI.setOnClickListener(this);
        buttonN.setOnClickListener(this);
        buttonT1.setOnClickListener(this);
        buttonT2.setOnClickListener(this);
        buttonT3.setOnClickListener(this);
        buttonT4.setOnClickListener(this);
        buttonWrite.setOnClickListener(this);
        buttonCancel.setOnClickListener(this);

        dialogI = new ThreeDigitPickerDialog();
        dialogN = new ThreeDigitPickerDialog();
        dialogT1 = new TwoDigitPickerDialog();
        dialogT2 = new NumberPickerDialog();
        dialogT3 = new NumberPickerDialog();
        dialogT4 = new ThreeDigitPickerDialog();

        dialog = new Dialog(context, R.style.dialog_loading);
        dialog.setContentView(cl);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on every close path, including dismiss() and the back key.
                showing = false;
                // closed by the back key: the next show() rebuilds the buttons from fresh values
                if (PpgSettingDialog.this.dialog == dialog) {
                    PpgSettingDialog.this.dialog = null;
                }
            }
        });

        return dialog;
    }

    public void show(Context context, Handler handler, SensorData sensorData) {
        this.handler = handler;
        this.context = context;
        // A null sensorData keeps the values from the previous call, which a rebuilt dialog shows
        // again.
        if (sensorData != null) {
            valueI = sensorData.getOffsetValue();
            valueN = sensorData.getGainValue();
            valueT1 = sensorData.getAxisXRaw();
            valueT2 = sensorData.getAxisYRaw();
            valueT3 = sensorData.getAxisZRaw();
            valueT4 = sensorData.getAxisWRaw();
        }
        // A call while showing only updates context, handler and the value fields; the visible
        // buttons stay as they are.
        if (!showing) {
            showing = true;
            dialog = createDialog(context);
            dialog.setCancelable(true);
            dialog.show();
        }
    }


    public void dismiss() {
        if (showing && dialog != null) {
            try {
                // showing is cleared before dismiss() so it stays false even if dismiss() throws;
                // dropping the dialog makes the next show() rebuild from the fields.
                showing = false;
                dialog.dismiss();
            } catch (Exception ignored) {
            }
            dialog = null;
        }
    }

    // Receives the values chosen in the picker dialogs (37 = I, 38 = N, 39..42 = T1..T4)
    private Handler messageHandler = new Handler() {
        // The no-argument Handler constructor binds this handler to the looper of the thread that
        // constructs this object, so the pickers' messages are handled there.
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // message.obj must be a Bundle; for codes outside 37 to 42 it is cast but never read.
            Bundle bundle = (Bundle) message.obj;
            int n = 0;
            switch (message.what) {
                case 37:
                    if (bundle.containsKey("I")) {
                        buttonI.setText(bundle.getString("I"));
                    }
                    break;
                case 38:
                    if (bundle.containsKey("N")) {
                        // N must parse as an int or Integer.valueOf throws. Example: N "12" sets
                        // T1 "2" (integer division 12/5), T2 "60", T3 "120" and T4 the fixed
                        // "120".
                        n = Integer.valueOf(bundle.getString("N"));

                        buttonN.setText(bundle.getString("N"));
                        buttonT1.setText(String.valueOf(n / 5));
                        buttonT2.setText(String.valueOf(n * 5));
                        buttonT3.setText(String.valueOf(n * 10));
                        buttonT4.setText("120");
                    }
                    break;
                case 39:
                    if (bundle.containsKey("T1")) {
                        buttonT1.setText(bundle.getString("T1"));
                    }
                    break;
                case 40:
                    if (bundle.containsKey("T2")) {
                        buttonT2.setText(bundle.getString("T2"));
                    }
                    break;
                case 41:
                    if (bundle.containsKey("T3")) {
                        buttonT3.setText(bundle.getString("T3"));
                    }
                    break;
                case 42:
                    if (bundle.containsKey("T4")) {
                        buttonT4.setText(bundle.getString("T4"));
                    }
                    break;
            }
        }
    };

    @Override
    public void onClick(View view) {
        Message message = null;
        Bundle bundle = null;
        switch (view.getId()) {
            case R.id.btn_i:
                // The number passed to each picker (3 to 8) is its type; NumberPickerDialog uses 6
                // for T2 and 7 for T3 to choose its result code and Bundle key.
                dialogI.show(context, messageHandler, 3, buttonI.getText().toString());
                break;
            case R.id.btn_n:
                dialogN.show(context, messageHandler, 4, buttonN.getText().toString());
                break;
            case R.id.btn_t1:
                dialogT1.show(context, messageHandler, 5, buttonT1.getText().toString());
                break;

            case R.id.btn_t2:
                dialogT2.show(context, messageHandler, 6, buttonT2.getText().toString());
                break;
            case R.id.btn_t3:
                dialogT3.show(context, messageHandler, 7, buttonT3.getText().toString());
                break;
            case R.id.btn_t4:
                dialogT4.show(context, messageHandler, 8, buttonT4.getText().toString());
                break;
            case R.id.btn_write:
                message = new Message();
                message.what = 45;
                bundle = new Bundle();

                // Commands come from the button texts, not the value fields. Example: I "50", N
                // "12" and T1 to T4 "2", "60", "120", "120" give "*I=50,N=12#" and
                // "*T=2,60,120,120#".
                String commandIN = "*I=" + buttonI.getText().toString() + "," + "N=" + buttonN.getText().toString() + "#";
                String commandT = "*T=" + buttonT1.getText().toString() + "," + buttonT2.getText().toString() + "," + buttonT3.getText().toString() + "," + buttonT4.getText().toString() + "#";

                bundle.putString("I_N_Command", commandIN);
                bundle.putString("T_Command", commandT);
                message.obj = bundle;
                // Posted with code 45 to the handler from show(); the dialog closes right after,
                // and the next show() rebuilds it from fresh SensorData values.
                handler.sendMessage(message);
                dismiss();
                break;
            case R.id.btn_cancel:
                dismiss();
                break;
        }
    }

}
