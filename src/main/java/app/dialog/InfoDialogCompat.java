/*
 * Builds the same dialog as InfoDialog, for androidx fragments. There is no newInstance, so
 * callers put "title" and "message" into the arguments themselves, and OK goes to no target
 * fragment.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.raltevex.cbip.R;

/**
 * InfoDialog for androidx fragments: "title" and "message" come in the arguments. OK is reported
 * to the host activity when it is an InfoDialogListener.
 */
public class InfoDialogCompat extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String title = args.getString("title");
        // requireActivity throws instead of returning null when the fragment is not attached.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
        // A missing title shows the default information title.
        builder.setTitle(title != null ? title : getString(R.string.default_infodialog_title));
        builder.setMessage(args.getString("message"));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FragmentActivity activity = getActivity();
                if (activity instanceof InfoDialogListener) {
                    ((InfoDialogListener) activity).onOk();
                }
            }
        });
        return builder.create();
    }
}
