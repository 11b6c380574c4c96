/*
 * Shows a confirm/cancel AlertDialog that hands the path from its arguments to the host activity
 * when that activity implements FilePathListener.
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
 * Asks whether to send the emergency recording at "path". On confirm the host gets the path.
 */
public class EmergencyConfirmDialog extends DialogFragment {
    private FilePathListener listener;

    public interface FilePathListener {
        void onPathSelected(String path);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof FilePathListener) {
            listener = (FilePathListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read once when the dialog is built and captured by the confirm handler.
        final String path = getArguments().getString("path");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.zenbevel_front_function_emergency);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    // When the host is not a FilePathListener, confirm only closes the dialog.
                    listener.onPathSelected(path);
                }
            }
        });
        // Cancel closes the dialog without a report.
        builder.setNegativeButton(R.string.cancel, null);
        Dialog dialog = builder.create();
        // Touches outside the dialog do not close it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
