/*
 * Shows a two-button AlertDialog built only from its argument Bundle. The host activity is picked
 * up in onAttach, and both click handlers report to it when it implements ConfirmListener.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.raltevex.cbip.R;

/**
 * A question with a positive and a negative button. The answer goes to the host activity, when it
 * is a ConfirmListener, together with the dialog id and the caller's value.
 */
public class ConfirmDialog extends DialogFragment {
    private ConfirmListener listener;

    public interface ConfirmListener {
        void onPositive(int dialogId, int userData);

        void onNegative(int dialogId, int userData);
    }

    /**
     * Every setting is stored under a fixed key that onCreateDialog reads back; userData is
     * returned unchanged with the answer.
     */
    public static ConfirmDialog newInstance(int dialogId, String title, String message, String positive, String negative, int userData) {
        ConfirmDialog dialog = new ConfirmDialog();
        Bundle args = new Bundle();
        args.putInt("dialog_id", dialogId);
        args.putString("title", title);
        args.putString("message", message);
        args.putString("positive", positive);
        args.putString("negative", negative);
        args.putInt("user_data", userData);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ConfirmListener) {
            // When the host is not a ConfirmListener, listener stays null and both buttons only
            // close the dialog.
            listener = (ConfirmListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Expects the Bundle that newInstance sets.
        Bundle args = getArguments();
        // Read once here and captured by the click handlers, so each answer carries the id and
        // value given to newInstance.
        final int dialogId = args.getInt("dialog_id");
        final int userData = args.getInt("user_data");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle(args.getString("title"));
        builder.setMessage(args.getString("message"));
        builder.setPositiveButton(args.getString("positive"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onPositive(dialogId, userData);
                }
            }
        });
        builder.setNegativeButton(args.getString("negative"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onNegative(dialogId, userData);
                }
            }
        });
        return builder.create();
    }
}
