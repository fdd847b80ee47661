package taltero.com.benegearhrm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.taltero.TalteRoHRM.R;

public class TwoDigitPickerHandler implements View.OnClickListener {

    private Handler handler;
    private Dialog dialog;

    private boolean showing = false;

    private NumberPicker tensPicker, unitsPicker;
    private int selectedTens = 0;
    private int selectedUnits = 0;

    /**
     * Opens the G picker (tens 0 to 8, units 0 to 9) at the digits of a "t.u" or "t" value. A null
     * or empty value keeps the previous digits.
     */
    public void show(Context context, Handler handler, String value) {
        this.handler = handler;
        if (value != null && !value.equals("")) {
            selectedTens = Integer.valueOf(value.substring(0, 1));
            selectedUnits = value.length() == 3 ? Integer.valueOf(value.substring(2, 3)) : 0;
        }

        if (!showing) {
            showing = true;
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_para_setting_np2, null);
            tensPicker = (NumberPicker) view.findViewById(R.id.numberPicker1);
            unitsPicker = (NumberPicker) view.findViewById(R.id.numberPicker2);
            tensPicker.setMaxValue(8);
            unitsPicker.setMaxValue(9);
            tensPicker.setValue(selectedTens);
            unitsPicker.setValue(selectedUnits);
            view.findViewById(R.id.btn_ok).setOnClickListener(this);
            view.findViewById(R.id.btn_cancel).setOnClickListener(this);

            dialog = new Dialog(context, R.style.dialog_loading);
            dialog.setContentView(view.findViewById(R.id.dialog_view));
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    showing = false;
                    TwoDigitPickerHandler.this.dialog = null;
                }
            });
            dialog.show();
        }
    }

    public void dismiss() {
        if (showing) {
            if (dialog != null) {

                try {
                    showing = false;
                    dialog.dismiss();
                } catch (Exception e) {
                }

                dialog = null;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.btn_ok:

                Message msg = new Message();
                msg.what = 32;

                Bundle bundle = new Bundle();

                String result = "";

                // Units above 0 with tens below 8 give "tens.units", for example 3 and 5 give
                // "3.5". Every other case sends the tens digit alone, so 8 and 5 give "8", and 3
                // and 0 give "3".
                if (unitsPicker.getValue() > 0 && tensPicker.getValue() < 8) {
                    result = String.valueOf(tensPicker.getValue()) + "."
                            + String.valueOf(unitsPicker.getValue());
                } else if (tensPicker.getValue() == 8) {
                    result = String.valueOf(tensPicker.getValue());
                } else {
                    result = String.valueOf(tensPicker.getValue());
                }

                // The result goes out under key "G" with message 32.
                bundle.putString("G", result);
                msg.obj = bundle;

                handler.sendMessage(msg);
                dismiss();
                break;
        }
    }
}
