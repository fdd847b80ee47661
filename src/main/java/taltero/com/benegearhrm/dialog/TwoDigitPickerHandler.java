/*
 * Turns two picker values into a short decimal string on OK and sends it to the handler as message
 * 32 under key "G", then closes its dialog; Cancel only closes it.
 */
package taltero.com.benegearhrm.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.NumberPicker;

import com.taltero.TalteRoHRM.R;

public class TwoDigitPickerHandler implements View.OnClickListener {

    private Handler handler;
    private Dialog dialog;

    /**
     * dismiss() acts only while this is true, and resets it before closing the dialog.
     */
    private boolean showing = false;

    private NumberPicker tensPicker, unitsPicker;
    private int selectedTens = 0;
    private int selectedUnits = 0;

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

                // Tens 3 with units 5 gives "3.5"; a tens value of 8 or more gives only the tens
                // value whatever the units; units 0 gives the tens value alone, e.g. "3".
                if (unitsPicker.getValue() > 0 && tensPicker.getValue() < 8) {
                    result = String.valueOf(tensPicker.getValue()) + "."
                            + String.valueOf(unitsPicker.getValue());
                } else if (tensPicker.getValue() == 8) {
                    result = String.valueOf(tensPicker.getValue());
                } else {
                    result = String.valueOf(tensPicker.getValue());
                }

                bundle.putString("G", result);
                msg.obj = bundle;

                handler.sendMessage(msg);
                dismiss();
                break;
        }
    }
}
