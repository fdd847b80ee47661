/*
 * Lets the user pick a value digit by digit on four number pickers and sends it back through a
 * Handler. show() splits the given string into four digit fields, aligned to the right, and builds
 * the dialog on first use; createDialog() sets the ranges for types 6 and 7 and loads the digits
 * into the pickers. OK turns the pickers back into a string without leading zeros and posts it in
 * a Bundle (key "T2" for type 6, "T3" for type 7) before closing. Cancel, the back key and
 * dismiss() only close it, and a closed dialog is dropped so the next show() rebuilds it.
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
import android.widget.NumberPicker;

import com.taltero.TalteRoHRM.R;

public class NumberPickerDialog implements View.OnClickListener {

    private Dialog dialog;
    private NumberPicker pickerHundreds;
    private NumberPicker pickerTens;
    private NumberPicker pickerUnits;
    private NumberPicker pickerFraction;
    private Button okButton;
    private Button cancelButton;
    private Handler handler;
    private boolean showing = false;

    /**
     * Kind of value being edited; only 6 and 7 set picker ranges here and produce a result message
     * on OK.
     */
    private int type = 0;
    /**
     * Digits from the last show(), in picker order from first to fourth; createDialog() copies
     * them into the pickers.
     */
    private int valueHundreds = 0;
    private int valueTens = 0;
    private int valueUnits = 0;
    private int valueFraction = 0;


    /**
     * Built once and kept while it shows. Changing the value through show() meanwhile does not
     * update the pickers.
     */
    public Dialog createDialog(Context context) {
        if (dialog != null)
            return dialog;

        View root = LayoutInflater.from(context).inflate(R.layout.dialog_para_setting_np4, null);
        ConstraintLayout cl = root.findViewById(R.id.dialog_view);

        pickerHundreds = root.findViewById(R.id.numberPicker1);
        pickerTens = root.findViewById(R.id.numberPicker2);
        pickerUnits = root.findViewById(R.id.numberPicker3);
        pickerFraction = root.findViewById(R.id.numberPicker4);

        okButton = root.findViewById(R.id.btn_ok);
        cancelButton = root.findViewById(R.id.btn_cancel);

        // 6 = T2 setting, 7 = T3 setting
        if (type == 6 || type == 7) {
            // First picker 0 to 2, the rest 0 to 9; because OK turns any first digit of 2 into
            // "2000", the results run from "0" to "2000".
            pickerHundreds.setMaxValue(2);
            pickerHundreds.setMinValue(0);
            pickerTens.setMaxValue(9);
            pickerTens.setMinValue(0);
            pickerUnits.setMaxValue(9);
            pickerUnits.setMinValue(0);
            pickerFraction.setMaxValue(9);
            pickerFraction.setMinValue(0);
        }

        pickerHundreds.setValue(valueHundreds);
        pickerTens.setValue(valueTens);
        pickerUnits.setValue(valueUnits);
        pickerFraction.setValue(valueFraction);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        dialog = new Dialog(context, R.style.dialog_loading);
        dialog.setContentView(cl);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // a back-key dismissal clears the dialog too, so the next show uses the new value
                showing = false;
                NumberPickerDialog.this.dialog = null;
            }
        });

        return dialog;
    }

    public void show(Context context, Handler handler, int type, String value) {
        this.handler = handler;
        this.type = type;

        // A null or empty value keeps the digits from the previous call; any other value resets
        // all four before filling them.
        if (value != null && !value.equals("")) {
            valueHundreds = 0;
            valueTens = 0;
            valueUnits = 0;
            valueFraction = 0;

            // Digits fill from the right: "25" sets the third picker to 2 and the fourth to 5, and
            // "1050" fills all four. A longer string leaves all four at zero, and a non-digit
            // character makes Integer.valueOf throw NumberFormatException.
            if (value.length() == 1) {
                valueFraction = Integer.valueOf(value.substring(0, 1));
            } else if (value.length() == 2) {
                valueUnits = Integer.valueOf(value.substring(0, 1));
                valueFraction = Integer.valueOf(value.substring(1, 2));
            } else if (value.length() == 3) {
                valueTens = Integer.valueOf(value.substring(0, 1));
                valueUnits = Integer.valueOf(value.substring(1, 2));
                valueFraction = Integer.valueOf(value.substring(2, 3));
            } else if (value.length() == 4) {
                valueHundreds = Integer.valueOf(value.substring(0, 1));
                valueTens = Integer.valueOf(value.substring(1, 2));
                valueUnits = Integer.valueOf(value.substring(2, 3));
                valueFraction = Integer.valueOf(value.substring(3, 4));
            }
        }

        if (!showing) {
            showing = true;
            dialog = createDialog(context);
            // setCancelable(true) lets the back key close it; the dismiss listener then clears
            // showing and dialog.
            dialog.setCancelable(true);
            dialog.show();
        }
    }


    /**
     * Posts nothing; OK calls it after sending its message, Cancel calls it alone.
     */
    public void dismiss() {
        if (showing && dialog != null) {
            try {
                // showing is cleared before dismiss() so it stays false even if dismiss() throws.
                showing = false;
                dialog.dismiss();
            } catch (Exception ignored) {
            }
            dialog = null;
        }
    }

    @Override
    public void onClick(View view) {
        Message message = null;
        Bundle bundle = null;
        String value = "";
        switch (view.getId()) {
            case R.id.btn_ok:
                message = new Message();
                // Any type other than 6 or 7 posts nothing, and the dialog simply closes.
                if (type == 6 || type == 7) {
                    if (type == 6) {
                        message.what = 40;
                    } else if (type == 7) {
                        message.what = 41;
                    }

                    value = "";

                    bundle = new Bundle();

                    // Build the value without leading zeros; 2 in the first picker means 2000
                    if (pickerHundreds.getValue() > 0) {
                        value += String.valueOf(pickerHundreds.getValue());
                    }

                    // A first digit of 2 discards the lower columns and sends "2000". A first
                    // digit of 1 keeps all lower digits, so 1,0,5,0 gives "1050".
                    if (pickerHundreds.getValue() == 2) {
                        value += "000";
                    } else if (pickerHundreds.getValue() > 0 || pickerTens.getValue() > 0) {
                        value += String.valueOf(pickerTens.getValue()) + String.valueOf(pickerUnits.getValue()) + String.valueOf(pickerFraction.getValue());
                    } else if (pickerUnits.getValue() > 0) {
                        value += String.valueOf(pickerUnits.getValue()) + String.valueOf(pickerFraction.getValue());
                    } else {
                        value += String.valueOf(pickerFraction.getValue());
                    }

                    if (type == 6) {
                        bundle.putString("T2", value);
                    } else if (type == 7) {
                        bundle.putString("T3", value);
                    }

                    message.obj = bundle;
                    // The handler is the one from the last show(); the receiver reads the Bundle
                    // from message.obj.
                    handler.sendMessage(message);
                }
                dismiss();
                break;
            case R.id.btn_cancel:
                dismiss();
                break;
        }
    }
}
