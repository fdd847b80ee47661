/*
 * Asks for a password for a given SmoothedDevice item and hands both to a Handler. show stores the
 * handler, the MainActivity and the item, then builds and shows the dialog unless one is already
 * showing; onClick reads those fields. A non-empty password is sent as code 60 and closes the
 * dialog. An empty one only shows a toast, and the fork closes the dialog without sending
 * anything.
 */
package taltero.com.benegearhrm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import taltero.com.benegearhrm.MainActivity;
import taltero.com.benegearhrm.data.SmoothedDevice;

import com.taltero.TalteRoHRM.R;

public class PasswordDialog implements View.OnClickListener {

    private SmoothedDevice wifiItem;
    private Handler handler;
    private TextView titleView;
    private EditText passwordInput;
    private MainActivity activity;
    private ImageView forkView;
    private ImageView tickView;
    private Dialog dialog;

    /**
     * Cleared by dismiss and by the dismiss listener. While it is true, show only updates the
     * handler, activity and item.
     */
    private boolean showing = false;

    public Dialog createDialog(Context context) {
        if (dialog != null) {
            return dialog;
        }
        View mView = LayoutInflater.from(context).inflate(R.layout.dialog_enter_password, null);
        ConstraintLayout layoutDialog = mView.findViewById(R.id.dialog_view);
        titleView = mView.findViewById(R.id.tv_title);
        passwordInput = mView.findViewById(R.id.ed_password);
        forkView = mView.findViewById(R.id.iv_fork);
        tickView = mView.findViewById(R.id.iv_tick);
        // The title comes from the activity set in show, so createDialog must not run before
        // show.
        titleView.setText(activity.getString(R.string.enter_password));
        tickView.setOnClickListener(this);
        forkView.setOnClickListener(this);
        dialog = new Dialog(context, R.style.dialog_loading);
        dialog.setContentView(layoutDialog);
        dialog.setCanceledOnTouchOutside(false);
        // Only resets showing; dialog stays set. After a back-key close, the next show reuses the
        // same Dialog, including any text already typed in it.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showing = false;
            }
        });

        return dialog;
    }

    public void show(final Context context, Handler handler, SmoothedDevice wifiItem) {
        this.handler = handler;
        // context must be a MainActivity, or the cast throws.
        this.activity = (MainActivity) context;
        this.wifiItem = wifiItem;

        if (!showing) {
            showing = true;
            dialog = createDialog(context);
            dialog.setCancelable(true);
            dialog.show();
        }
    }

    public void dismiss() {
        showing = false;
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }
            dialog = null;
        }
    }

    @Override
    public void onClick(View view) {
        android.os.Message msg = new android.os.Message();
        Bundle confirmData = new Bundle();
        switch (view.getId()) {
            case R.id.iv_tick:
                // Only the empty string is rejected; text made only of spaces passes.
                if (!passwordInput.getText().toString().equals("")) {
                    msg.what = 60;

                    confirmData.putString("password", passwordInput.getText().toString());
                    // The item goes into the Bundle as a Serializable, so the receiver reads it
                    // with getSerializable.
                    confirmData.putSerializable("wifiItem", wifiItem);
                    msg.obj = confirmData;
                    handler.sendMessage(msg);

                    dismiss();
                } else {
                    // The dialog stays open so the user can type again.
                    Toast.makeText(activity, activity.getString(R.string.prompt_message_password_cannot_empty), Toast.LENGTH_LONG).show();
                }

                break;

            case R.id.iv_fork:

                dismiss();
                break;
        }
    }

}
