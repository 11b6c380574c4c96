/*
 * Builds a yes/no AlertDialog whose yes handler reports to the fragment set as target. No result
 * arrives unless the caller sets a target fragment before showing it.
 */
package app.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.raltevex.cbip.R;

import app.contact.GroupManager;

/**
 * "Leave group?" On confirm the target fragment gets onActivityResult(request code, 2) with the
 * own user id under "id_response_param", the member to remove from the group.
 */
public class ExitGroupDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.exit_from_group);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without a target fragment, yes only closes the dialog.
                Fragment target = getTargetFragment();
                if (target != null) {
                    Intent data = new Intent();
                    // The id is read when yes is tapped, not when the dialog is built.
                    data.putExtra("id_response_param", GroupManager.getInstance().getUserId());
                    target.onActivityResult(getTargetRequestCode(), 2, data);
                }
            }
        });
        // With a null listener, no only closes the dialog and sends no result.
        builder.setNegativeButton(R.string.no, null);
        return builder.create();
    }
}
