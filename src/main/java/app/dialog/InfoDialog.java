/*
 * Builds a one-button AlertDialog from a title and a message in its arguments. The OK handler
 * reports first to the host activity and then to the target fragment, each only when present.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.raltevex.cbip.R;

/**
 * A title, a message and an OK button. OK is reported to the host activity when it is an
 * InfoDialogListener, and to the target fragment as onActivityResult(request code, RESULT_OK).
 */
public class InfoDialog extends DialogFragment {

    /**
     * A null title shows the default information title.
     */
    public static InfoDialog newInstance(String title, String message) {
        // The arguments hold only the title and the message, which onCreateDialog reads back to
        // build the dialog.
        InfoDialog dialog = new InfoDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String title = args.getString("title");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        // Only a null title selects the default string resource.
        builder.setTitle(title != null ? title : getString(R.string.default_infodialog_title));
        builder.setMessage(args.getString("message"));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Activity activity = getActivity();
                if (activity instanceof InfoDialogListener) {
                    ((InfoDialogListener) activity).onOk();
                }
                Fragment target = getTargetFragment();
                if (target != null) {
                    // No Intent is passed, so the target gets RESULT_OK with null data.
                    target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                }
            }
        });
        return builder.create();
    }
}
