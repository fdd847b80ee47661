/*
 * Lets the user pick a value as three digits on hundreds, tens and units pickers and sends it to a
 * handler. show() stores the handler and type and splits the passed string into the three digit
 * fields. When nothing is showing, it builds the dialog with type-specific picker ranges and those
 * digits. On OK, onClick turns the picker values into a string, caps or clamps it per type, sends
 * it in a Bundle with a message code and key chosen by the type, then dismisses. Both dismiss()
 * and the dismiss listener clear the dialog, so each later show() builds it anew.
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

public class ThreeDigitPickerDialog implements View.OnClickListener {

    private Handler handler;
    private Dialog dialog;

    private Button cancelButton, okButton;
    private boolean showing = false;

    private NumberPicker hundredsPicker, tensPicker, unitsPicker;
    /**
     * Only 2, 3, 4, 8 and 9 are handled; with any other value the pickers keep the layout's ranges
     * and OK sends nothing before closing.
     */
    private int type = 0;
    /**
     * Digits parsed by show(), applied to the pickers only when the dialog is built.
     */
    private int hundredsValue = 0;
    private int tensValue = 0;
    private int unitsValue = 0;

    /**
     * The dialog is kept while it shows, so picker ranges come from the type in use when it was
     * built.
     */
    public Dialog createDialog(Context context) {

        if (dialog != null) {
            return dialog;
        }

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_para_setting_np3, null);
        ConstraintLayout dialogLayout = (ConstraintLayout) view.findViewById(R.id.dialog_view);

        hundredsPicker = (NumberPicker) view.findViewById(R.id.numberPicker1);
        tensPicker = (NumberPicker) view.findViewById(R.id.numberPicker2);
        unitsPicker = (NumberPicker) view.findViewById(R.id.numberPicker3);
        okButton = (Button) view.findViewById(R.id.btn_ok);
        cancelButton = (Button) view.findViewById(R.id.btn_cancel);

        // picker ranges depend on the setting type
        if (type == 2) {
            // Type 2: digits 0..1, 0..9 and 0..9, so the pickers reach 199, though OK sends at
            // most 100.
            hundredsPicker.setMaxValue(1);
            hundredsPicker.setMinValue(0);
            tensPicker.setMaxValue(9);
            tensPicker.setMinValue(0);
            unitsPicker.setMaxValue(9);
            unitsPicker.setMinValue(0);
        } else if (type == 3) {
            // Type 3: hundreds 0..2 and tens 0..1, so the largest pick is 219, which OK changes to
            // 216.
            hundredsPicker.setMaxValue(2);
            hundredsPicker.setMinValue(0);
            tensPicker.setMaxValue(1);
            tensPicker.setMinValue(0);
            unitsPicker.setMaxValue(9);
            unitsPicker.setMinValue(0);
        } else if (type == 4) {
            // Type 4: the units picker holds index 0 or 1 into the labels "0" and "5", so picks
            // step by 5 up to 195, and OK sends at most 100.
            hundredsPicker.setMaxValue(1);
            hundredsPicker.setMinValue(0);
            tensPicker.setMaxValue(9);
            tensPicker.setMinValue(0);
            unitsPicker.setMaxValue(1);
            unitsPicker.setMinValue(0);
            unitsPicker.setDisplayedValues(new String[] { "0", "5" });
        } else if (type == 8) {
            // Type 8: 000 to 299 on the pickers; OK caps what it sends at 240.
            hundredsPicker.setMaxValue(2);
            hundredsPicker.setMinValue(0);
            tensPicker.setMaxValue(9);
            tensPicker.setMinValue(0);
            unitsPicker.setMaxValue(9);
            unitsPicker.setMinValue(0);
        } else if (type == 9) {
            // Type 9: 000 to 699 on the pickers; OK clamps what it sends to 5..600.
            hundredsPicker.setMaxValue(6);
            hundredsPicker.setMinValue(0);
            tensPicker.setMaxValue(9);
            tensPicker.setMinValue(0);
            unitsPicker.setMaxValue(9);
            unitsPicker.setMinValue(0);
        }

        // Applied after this type's ranges are set, so each value is placed within those ranges.
        hundredsPicker.setValue(hundredsValue);
        tensPicker.setValue(tensValue);
        unitsPicker.setValue(unitsValue);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        dialog = new Dialog(context , R.style.dialog_loading);
        dialog.setContentView(dialogLayout);
        // Outside touches don't close it; the back key still can, since show() makes it
        // cancelable.
        dialog.setCanceledOnTouchOutside(false);

        // A back-key dismissal clears the dialog too, so the next show builds it from its value
        // and type.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showing = false;
                ThreeDigitPickerDialog.this.dialog = null;
            }
        });

        return dialog;
    }

    /**
     * A value of 1 to 3 characters is read right-aligned into the digits, e.g. "85" gives 0, 8, 5
     * and "7" gives 0, 0, 7. A longer string leaves all three at 0, and null or empty keeps the
     * previous digits. A non-digit character makes Integer.valueOf throw NumberFormatException. If
     * a dialog already shows, the new digits wait for the next build, while onClick already uses
     * the new type.
     */
    public void show(Context context, Handler handler, int type, String value) {
        this.handler = handler;
        this.type = type;

        if (value != null && !value.equals("")) {
            hundredsValue = 0;
            tensValue = 0;
            unitsValue = 0;
            if (value.length() == 1) {
                unitsValue = Integer.valueOf(value.substring(0, 1));
            } else if (value.length() == 2) {
                tensValue = Integer.valueOf(value.substring(0, 1));
                unitsValue = Integer.valueOf(value.substring(1, 2));
            } else if (value.length() == 3) {
                hundredsValue = Integer.valueOf(value.substring(0, 1));
                tensValue = Integer.valueOf(value.substring(1, 2));
                unitsValue = Integer.valueOf(value.substring(2, 3));
            }
        }

        if (!showing) {
            showing = true;
            dialog = createDialog(context);
            dialog.setCancelable(true);
            dialog.show();
        }
    }

    /**
     * Clears showing before dialog.dismiss(), and the listener clears both fields as well, so a
     * repeated call does nothing; exceptions from dismissing are ignored and the dialog field is
     * cleared regardless.
     */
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
                // Each type sends a Bundle string under its own code and key: 2 uses 33 and "T", 3
                // uses 37 and "I", 4 uses 38 and "N", 8 uses 42 and "T4", 9 uses 62 and
                // "HRV_TIME".
                Message msg = new Message();
                if (type == 2) {
                    msg.what = 33;
                    Bundle bundle = new Bundle();
                    String result = "";
                    // Any nonzero hundreds digit sends "100" whatever the lower digits, so 1,5,3
                    // gives "100"; otherwise leading zeros are dropped, so 0,4,2 gives "42" and
                    // 0,0,7 gives "7".
                    if (hundredsPicker.getValue() > 0) {
                        result = "100";
                    } else if (tensPicker.getValue() > 0) {
                        result = String.valueOf(tensPicker.getValue()) + String.valueOf(unitsPicker.getValue());
                    } else {
                        result = String.valueOf(unitsPicker.getValue());
                    }
                    bundle.putString("T", result);
                    msg.obj = bundle;
                    handler.sendMessage(msg);
                } else if (type == 3) {
                    msg.what = 37;
                    Bundle bundle = new Bundle();
                    String result = "";
                    if (hundredsPicker.getValue() > 0) {
                        result = result + String.valueOf(hundredsPicker.getValue());
                    }
                    // Hundreds 2 with a nonzero tens digit and units above 6 sends 6 as the units
                    // digit. So 2,1,9 gives "216", 1,1,9 gives "119", and 0,0,9 gives "9".
                    if (hundredsPicker.getValue() == 2 && tensPicker.getValue() > 0 && unitsPicker.getValue() > 6) {
                        result = result + String.valueOf(tensPicker.getValue()) + "6";
                    } else if (hundredsPicker.getValue() > 0 || tensPicker.getValue() > 0) {
                        result = result + String.valueOf(tensPicker.getValue()) + String.valueOf(unitsPicker.getValue());
                    } else {
                        result = result + String.valueOf(unitsPicker.getValue());
                    }
                    bundle.putString("I", result);
                    msg.obj = bundle;
                    handler.sendMessage(msg);
                } else if (type == 4) {
                    msg.what = 38;
                    Bundle bundle = new Bundle();
                    String result = "";
                    // As for type 2, any hundreds digit sends "100"; below that the units label is
                    // appended, so tens 7 with index 1 gives "75" and tens 0 with index 1 gives
                    // "5".
                    if (hundredsPicker.getValue() > 0) {
                        result = "100";
                    } else if (tensPicker.getValue() > 0) {
                        result = String.valueOf(tensPicker.getValue()) + unitsPicker.getDisplayedValues()[unitsPicker.getValue()];
                    } else {
                        result = unitsPicker.getDisplayedValues()[unitsPicker.getValue()];
                    }
                    bundle.putString("N", result);
                    msg.obj = bundle;
                    handler.sendMessage(msg);
                } else if (type == 8) {
                    msg.what = 42;
                    Bundle bundle = new Bundle();
                    String result = "";
                    if (hundredsPicker.getValue() > 0) {
                        result = result + String.valueOf(hundredsPicker.getValue());
                    }
                    // With hundreds at 2 and the lower two digits above 40, the result is "240", so
                    // 2,4,5 gives "240" and 2,3,1 gives "231".
                    if (hundredsPicker.getValue() == 2 && tensPicker.getValue() * 10 + unitsPicker.getValue() > 40) {
                        result = result + "40";
                    } else if (hundredsPicker.getValue() > 0 || tensPicker.getValue() > 0) {
                        result = result + String.valueOf(tensPicker.getValue()) + String.valueOf(unitsPicker.getValue());
                    } else {
                        result = result + String.valueOf(unitsPicker.getValue());
                    }
                    bundle.putString("T4", result);
                    msg.obj = bundle;
                    handler.sendMessage(msg);
                } else if (type == 9) {
                    msg.what = 62;
                    Bundle bundle = new Bundle();
                    // All three digits are joined as they stand, leading zeros included, e.g.
                    // 0,4,5 gives "045".
                    String result = String.valueOf(hundredsPicker.getValue()) + String.valueOf(tensPicker.getValue()) + String.valueOf(unitsPicker.getValue());
                    // clamp to the range 5..600
                    if (Integer.valueOf(result) > 600) {
                        result = "600";
                    } else if (Integer.valueOf(result) <= 5) {
                        result = "5";
                    }

                    // Integer.valueOf drops leading zeros, so "045" is sent as "45", while 6,5,0
                    // is sent as "600" and 0,0,3 as "5".
                    bundle.putString("HRV_TIME", String.valueOf(Integer.valueOf(result)));
                    msg.obj = bundle;
                    handler.sendMessage(msg);
                }
                // Runs for every type, including ones that sent nothing, after the message is
                // queued.
                dismiss();
                break;
        }
    }
}
