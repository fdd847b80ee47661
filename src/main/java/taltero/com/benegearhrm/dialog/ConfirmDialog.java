/*
 * Shows a yes/no confirmation dialog and turns the user's answer into an android.os.Message sent
 * to a caller-supplied Handler. show records the handler, action type and target, then builds and
 * shows the dialog through createDialog unless one is already showing. onClick reads those fields
 * when the tick or fork image is tapped. The action type picks the message code and payload, and
 * some types parse a file name or firmware version back out of the displayed message text. Both
 * buttons end in dismiss, which clears the showing flag and the dialog reference, so the next show
 * inflates a fresh view.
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
import android.widget.ImageView;
import android.widget.TextView;

import taltero.com.benegearhrm.Util.Constants;

import com.taltero.TalteRoHRM.R;

public class ConfirmDialog implements View.OnClickListener {

    private Handler handler;
    private TextView titleView;
    private TextView messageView;
    private ImageView forkView;
    private ImageView tickView;
    private Dialog dialog;

    /**
     * Selects the branch in onClick. It is set by show and reset to 0 only by the fork button, so
     * a tick with a type outside 1 to 9 sends nothing and just dismisses.
     */
    private int actionType;
    /**
     * Holds the device address for types other than 8 and 9. For those two, show stores its target
     * in secondaryTarget instead, and onClick sends it as the file name.
     */
    private String target;
    private String secondaryTarget;
    /**
     * True from show until dismiss or the dismiss listener runs. While it is true, show only
     * updates the handler, type and target, and does not rebuild or reshow the dialog.
     */
    private boolean showing = false;

    public Dialog createDialog(final Context context, String title, String message) {
        // The dialog is cleared whenever it closes, so each show builds it with its own title and
        // message; the message text is what the tick branches parse.
        if (dialog != null) {
            return dialog;
        }
        View mView = LayoutInflater.from(context).inflate(R.layout.dialog_confirmation_message, null);
        ConstraintLayout layoutDialog = mView.findViewById(R.id.dialog_view);
        titleView = mView.findViewById(R.id.tv_title);
        messageView = mView.findViewById(R.id.tv_message);
        forkView = mView.findViewById(R.id.iv_fork);
        tickView = mView.findViewById(R.id.iv_tick);
        titleView.setText(title);
        messageView.setText(message);
        tickView.setOnClickListener(this);
        forkView.setOnClickListener(this);
        // Uses the same dialog_loading style as the other dialogs here. Outside touches do not
        // close it, but show makes it cancelable, so the back key can.
        dialog = new Dialog(context, R.style.dialog_loading);
        dialog.setContentView(layoutDialog);
        dialog.setCanceledOnTouchOutside(false);
        // Runs when the dialog closes by any route, including a back-key cancel, so the flag and
        // reference are cleared even without dismiss(). The identity check stops an older dialog's
        // callback from clearing a newer one.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showing = false;
                if (ConfirmDialog.this.dialog == dialog) {
                    ConfirmDialog.this.dialog = null;
                }
            }
        });

        return dialog;
    }

    public void show(final Context context, Handler handler, String title, String message, int actionType, String target) {
        this.handler = handler;
        this.actionType = actionType;
        // Types 8 and 9 pass a file name rather than an address, so it goes to a separate field
        // and target keeps the previous address.
        if (actionType == 8 || actionType == 9)
        {
            secondaryTarget = target;
        }
        else
        {
            this.target = target;
        }

        if (!showing) {
            showing = true;
            dialog = createDialog(context, title, message);
            // Cancelable, so the back key closes it. The dismiss listener then resets state, but
            // no message reaches the handler.
            dialog.setCancelable(true);
            dialog.show();
        }
    }

    public void dismiss() {
        showing = false;
        // Any exception from Dialog.dismiss is ignored, so the reference is still cleared.
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }
            dialog = null;
        }
    }

    public boolean isShowing() {
        return showing;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_tick:
                // Types 1 and 6 send only the address, under codes 11 and 31.
                if (actionType == 1) {
                    android.os.Message msg = new android.os.Message();
                    msg.what = 11;
                    Bundle confirmData = new Bundle();
                    confirmData.putString(Constants.KEY_ADDRESS, target);
                    msg.obj = confirmData;
                    handler.sendMessage(msg);
                }
                else if (actionType == 2) {
                    android.os.Message msg = new android.os.Message();
                    msg.what = 12;
                    Bundle confirmData = new Bundle();
                    confirmData.putString(Constants.KEY_ADDRESS, target);
                    String message = messageView.getText().toString();
                    // Cuts the text between the end of the file-name label and the next newline.
                    // If the label is L and the message contains L + "a.bin\n", fileName is
                    // "a.bin". The message must contain the label followed by a newline, and
                    // dialog must still be set when this runs.
                    String fileName = message.substring(message.indexOf(dialog.getContext().getString(R.string.title_FileName)) + dialog.getContext().getString(R.string.title_FileName).length(),
                            message.indexOf("\n", message.indexOf(dialog.getContext().getString(R.string.title_FileName)) + dialog.getContext().getString(R.string.title_FileName).length()));
                    confirmData.putString(Constants.filenameKey, fileName);
                    msg.obj = confirmData;
                    handler.sendMessage(msg);
                } else if (actionType == 3) {
                    String message = messageView.getText().toString();
                    android.os.Message msg = new android.os.Message();
                    msg.what = 21;
                    Bundle confirmData = new Bundle();
                    confirmData.putString(Constants.KEY_ADDRESS, target);
                    // Same cut as for the file name, but using the latest-firmware-version label,
                    // so the version is the text after that label up to the next newline. It is
                    // sent under code 21 together with the address.
                    String latestVersion = message.substring(message.indexOf(dialog.getContext().getString(R.string.latest_firmware_version)) + dialog.getContext().getString(R.string.latest_firmware_version).length(),
                            message.indexOf("\n", message.indexOf(dialog.getContext().getString(R.string.latest_firmware_version)) + dialog.getContext().getString(R.string.latest_firmware_version).length()));
                    confirmData.putString(Constants.latestFirmwareVersionKey, latestVersion);
                    msg.obj = confirmData;
                    handler.sendMessage(msg);
                }
                else if (actionType == 4) {
                    // Types 4 and 5 carry no payload; only the codes 26 and 27 tell the handler
                    // which action was confirmed.
                    handler.sendEmptyMessage(26);
                }
                else if (actionType == 5)
                {
                    handler.sendEmptyMessage(27);
                }
                else if (actionType == 6) {
                    android.os.Message msg = new android.os.Message();
                    msg.what = 31;
                    Bundle confirmData = new Bundle();
                    confirmData.putString(Constants.KEY_ADDRESS, target);
                    msg.obj = confirmData;
                    handler.sendMessage(msg);
                }
                else if (actionType == 7) {
                    android.os.Message msg = new android.os.Message();
                    msg.what = 47;
                    Bundle confirmData = new Bundle();
                    confirmData.putString(Constants.KEY_ADDRESS, target);
                    String message = messageView.getText().toString();
                    String fileName = message.substring(message.indexOf(dialog.getContext().getString(R.string.title_FileName)) + dialog.getContext().getString(R.string.title_FileName).length(),
                            message.indexOf("\n", message.indexOf(dialog.getContext().getString(R.string.title_FileName)) + dialog.getContext().getString(R.string.title_FileName).length()));
                    confirmData.putString(Constants.filenameKey, fileName);
                    msg.obj = confirmData;
                    handler.sendMessage(msg);
                }
                else if (actionType == 8) {
                    android.os.Message msg = new android.os.Message();
                    msg.what = 48;
                    Bundle confirmData = new Bundle();
                    // Sends the name kept from show in secondaryTarget, not text parsed from the
                    // message.
                    confirmData.putString(Constants.filenameKey, secondaryTarget);
                    msg.obj = confirmData;
                    handler.sendMessage(msg);
                }
                else if (actionType == 9) {
                    android.os.Message msg = new android.os.Message();
                    msg.what = 51;
                    Bundle confirmData = new Bundle();
                    confirmData.putString(Constants.filenameKey, secondaryTarget);
                    msg.obj = confirmData;
                    handler.sendMessage(msg);
                }

                // Dismiss comes last because the branches above read dialog.getContext(), and
                // dismiss sets dialog to null.
                dismiss();
                break;

            case R.id.iv_fork:

                android.os.Message msg = new android.os.Message();
                // Every decline goes out as code 14 with the action type, so one handler case can
                // tell which confirmation was refused.
                msg.what = 14;
                Bundle confirmData = new Bundle();
                confirmData.putString(Constants.KEY_ADDRESS, target);
                confirmData.putInt(Constants.confirmationTypeKey, actionType);
                // Only type 2 adds the parsed file name to the decline. Type 7 also parses a file
                // name on tick, but its decline carries none.
                if (actionType == 2) {
                    String message = messageView.getText().toString();
                    String fileName = message.substring(message.indexOf(dialog.getContext().getString(R.string.title_FileName)) + dialog.getContext().getString(R.string.title_FileName).length(),
                            message.indexOf("\n", message.indexOf(dialog.getContext().getString(R.string.title_FileName)) + dialog.getContext().getString(R.string.title_FileName).length()));
                    confirmData.putString(Constants.filenameKey, fileName);
                }
                msg.obj = confirmData;
                handler.sendMessage(msg);

                // Resets type and target after a decline. The tick path leaves them as they are
                // until the next show.
                actionType = 0;
                target = "";

                dismiss();
                break;
        }
    }

}
