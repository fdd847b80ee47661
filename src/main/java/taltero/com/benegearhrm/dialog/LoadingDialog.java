/*
 * Shows one app-wide, non-cancelable progress dialog with an info text, reached through a lazily
 * created singleton. show records the text and, when nothing is showing, builds and shows the
 * dialog. For the connecting and disconnecting texts, it also schedules a Timer that dismisses
 * that same dialog after 3 seconds. show, dismiss and isShowing synchronize on the instance, and
 * the timer task takes the same lock before checking which dialog is current. Cancelling the
 * dialog is announced by a local "dialog_cancel" broadcast.
 */
package taltero.com.benegearhrm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.taltero.TalteRoHRM.R;

import java.util.Timer;
import java.util.TimerTask;

public class LoadingDialog {

    /**
     * getInstance creates it on first use, without locking.
     */
    private static LoadingDialog instance = null;
    private Dialog loadingDialog;
    private String info;
    private TextView infoView;
    private boolean showing = false;

    public static LoadingDialog getInstance() {
        if (instance == null) {
            instance = new LoadingDialog();
        }
        return instance;
    }

    public Dialog createDialog(final Context context, int visibility) {
        // Returns the existing dialog unchanged; the info text is applied only when a new view is
        // inflated.
        if (loadingDialog != null) {
            return loadingDialog;
        }
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
        ConstraintLayout layoutDialog = view.findViewById(R.id.dialog_view);
        infoView = view.findViewById(R.id.tv_load_info);
        infoView.setText(info);
        loadingDialog = new Dialog(context, R.style.dialog_loading);
        loadingDialog.setContentView(layoutDialog);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The local broadcast lets other components react to a cancel without holding a
                // reference to this object.
                Intent dialog_cancel = new Intent("dialog_cancel");
                LocalBroadcastManager.getInstance(context).sendBroadcast(dialog_cancel);
            }
        });

        return loadingDialog;
    }

    public synchronized void show(final Context context, String info, int visibility) {
        // info is updated even while a dialog is up, so getInfo returns the latest text while the
        // shown text stays as first set.
        this.info = info;

        if (!showing) {
            showing = true;
            // Builds through the singleton rather than through this object.
            loadingDialog = LoadingDialog.getInstance().createDialog(context, visibility);
            loadingDialog.setCancelable(false);
            loadingDialog.show();

            if (this.info.equals(context.getString(R.string.ble_connecting)) || this.info.equals(context.getString(R.string.ble_disconnecting))) {
                // Close the connecting/disconnecting dialog automatically after 3 seconds
                final Timer tm = new Timer();
                final Dialog shown = loadingDialog;
                // The task runs on the Timer thread, not the main thread; it ends the timer, and
                // dismisses only the dialog shown here, not a later one shown after it closed.
                tm.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        tm.cancel();
                        synchronized (LoadingDialog.this) {
                            if (loadingDialog == shown) {
                                try {
                                    dismiss();
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                }, 3000);
            }
        }
    }

    public synchronized void dismiss() {
        // Does nothing unless a dialog is showing, so a repeated or late call, such as the timer
        // firing after a manual dismiss, has no effect.
        if (showing && loadingDialog != null) {
            try {
                showing = false;
                loadingDialog.dismiss();
            } catch (Exception e) {
            }
            loadingDialog = null;
        }
    }

    public String getInfo() {
        return info;
    }

    public synchronized boolean isShowing() {
        return showing;
    }

}
