/*
 * Shows a short message with an icon in a dialog that closes on an outside touch, on the back key,
 * or by itself after 3 seconds. Each getInstance call makes a new object, so every show builds its
 * own views and dialog, and nothing is shared between messages.
 */
package taltero.com.benegearhrm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltero.TalteRoHRM.R;

import java.util.Timer;
import java.util.TimerTask;

public class MessageDialog {

    private static MessageDialog instance = null;
    private ImageView iconView;
    private TextView messageView;

    public static MessageDialog getInstance() {
        instance = new MessageDialog();

        return instance;
    }

    public Dialog createDialog(final Context context, String message, int backgroundResource, int visibility) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_iv_message, null);
        ConstraintLayout layoutDialog = view.findViewById(R.id.ll_root);
        iconView = view.findViewById(R.id.iv_icon);
        iconView.setBackgroundResource(backgroundResource);
        messageView = view.findViewById(R.id.tv_message);
        messageView.setText(message);
        Dialog dialog = new Dialog(context, R.style.dialog_loading);
        dialog.setContentView(layoutDialog);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    public void show(final Context context, String message, int backgroundResource, int visibility) {
        final Dialog dialog = MessageDialog.getInstance().createDialog(context, message, backgroundResource, visibility);
        dialog.setCancelable(true);
        dialog.show();

        // Close the message automatically after 3 seconds
        final Timer tm = new Timer();
        // The task runs on the Timer's thread, not the main thread. It dismisses the dialog
        // captured in show even if the user has already closed it, then cancels the timer.
        tm.schedule(new TimerTask() {
            @Override
            public void run() {
                if (dialog != null) {
                    try {
                        dialog.dismiss();
                        tm.cancel();
                    } catch (Exception e) {
                    }
                }
            }
        }, 3000);
    }
}
