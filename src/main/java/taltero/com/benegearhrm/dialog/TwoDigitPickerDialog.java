/*
 * Lets the user pick a two-digit value on tens and units pickers and sends it to a handler. show()
 * stores the handler and type, splits the passed string into the digit fields, then builds and
 * shows the dialog when none is showing. OK sends message 39 with the value under "T1" for type 5
 * only and then dismisses; Cancel only dismisses. dismiss() and the dismiss listener both clear
 * the dialog, so the next show() builds it again.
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

public class TwoDigitPickerDialog implements View.OnClickListener {

    private Handler handler;
    private Dialog dialog;

    private Button cancelButton, okButton;
    private boolean showing = false;

    private NumberPicker tensPicker, unitsPicker;
    /**
     * Only 5 is handled: other types keep the layout's picker ranges, and OK closes without
     * sending.
     */
    private int type = 0;
    private int tensValue = 0;
    private int unitsValue = 0;

    /**
     * Once built, the dialog is kept while it shows, and picker ranges are set only here. A different
     * type passed to show() has no effect until the dialog closes and is cleared.
     */
    public Dialog createDialog(Context context) {

        if (dialog != null) {
            return dialog;
        }

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_para_setting_np2, null);
        ConstraintLayout dialogLayout = (ConstraintLayout) view.findViewById(R.id.dialog_view);

        tensPicker = (NumberPicker) view.findViewById(R.id.numberPicker1);
        unitsPicker = (NumberPicker) view.findViewById(R.id.numberPicker2);
        okButton = (Button) view.findViewById(R.id.btn_ok);
        cancelButton = (Button) view.findViewById(R.id.btn_cancel);

        // Type 5 allows 00 to 19.
        if (type == 5) {
            tensPicker.setMaxValue(1);
            tensPicker.setMinValue(0);
            unitsPicker.setMaxValue(9);
            unitsPicker.setMinValue(0);
        }

        tensPicker.setValue(tensValue);
        unitsPicker.setValue(unitsValue);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        dialog = new Dialog(context , R.style.dialog_loading);
        dialog.setContentView(dialogLayout);
        dialog.setCanceledOnTouchOutside(false);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // A back-key dismissal clears the dialog too, so the next show builds it from the
                // passed value.
                showing = false;
                TwoDigitPickerDialog.this.dialog = null;
            }
        });

        return dialog;
    }

    public void show(Context context, Handler handler, int type, String value) {
        this.handler = handler;
        this.type = type;

        // One character fills only the units, e.g. "7" gives 0 and 7; two characters fill both, so
        // "12" gives 1 and 2. Longer strings leave both at 0, null or empty keeps the previous
        // digits, and a non-digit makes Integer.valueOf throw NumberFormatException. If a dialog
        // already shows, the new digits wait for the next build.
        if (value != null && !value.equals("")) {
            tensValue = 0;
            unitsValue = 0;
            if (value.length() == 1) {
                unitsValue = Integer.valueOf(value.substring(0, 1));
            } else if (value.length() == 2) {
                tensValue = Integer.valueOf(value.substring(0, 1));
                unitsValue = Integer.valueOf(value.substring(1, 2));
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
     * Clears showing before dialog.dismiss(), so a second call does nothing; exceptions from
     * dismissing are ignored and the field is cleared regardless.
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

                Message msg = new Message();

                // type 5: value is sent under "T1" with message 39
                if (type == 5) {
                    msg.what = 39;

                    Bundle bundle = new Bundle();
                    // A tens digit of 0 is left out, so 0,7 sends "7" and 1,3 sends "13".
                    String result = tensPicker.getValue() > 0 ?
                            (String.valueOf(tensPicker.getValue()) + String.valueOf(unitsPicker.getValue()))
                            : (String.valueOf(unitsPicker.getValue()));

                    bundle.putString("T1", result);
                    msg.obj = bundle;
                    handler.sendMessage(msg);
                }
                // Closes after the message is queued, and also for types that sent nothing.
                dismiss();
                break;
        }
    }
}
