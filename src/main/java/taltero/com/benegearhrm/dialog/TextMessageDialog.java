/*
 * Shows a text message in a dialog that closes by itself after three seconds, or sooner on a touch
 * outside or the back key. showTimed gets an instance through getInstance(), which creates a new
 * object on every call and stores it in the static field. That instance inflates the layout and
 * keeps the message view.
 */
package taltero.com.benegearhrm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.taltero.TalteRoHRM.R;

import java.util.Timer;
import java.util.TimerTask;

public class TextMessageDialog {

    private TextView messageView;

    private static TextMessageDialog instance = null;

    public static TextMessageDialog getInstance() {
        instance = new TextMessageDialog();
        return instance;
    }

    public Dialog createDialog(Context context, String msg) {

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_iv_message, null);
        ConstraintLayout layoutDialog = view.findViewById(R.id.ll_root);
        messageView = view.findViewById(R.id.tv_message);
        messageView.setText(msg);

        Dialog dialog = new Dialog(context , R.style.dialog_loading);
        dialog.setContentView(layoutDialog);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    public void showTimed(Context context, String msg) {
        final Dialog dialog = getInstance().createDialog(context , msg);
        dialog.setCancelable(true);
        dialog.show();
        final Timer timer = new Timer();
        // The task runs on the timer's own thread after 3000 ms; cancel() then ends that thread,
        // and any exception from dismissing is ignored.
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                if (dialog != null) {
                    try {
                        dialog.dismiss();
                        timer.cancel();
                    } catch (Exception e) {
                    }
                }
            }
        }, 3000);
    }
}
