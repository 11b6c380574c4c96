/*
 * Shows the names of the groups passed under "available_list" as a tappable list and reports the
 * groupId of the tapped entry to a host activity that implements Listener. The list is read in
 * onCreate and must be set before onCreateDialog builds the items.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.raltevex.cbip.R;

import app.contact.Group;

import java.util.List;

public class WheelChoiceDialog extends DialogFragment {
    private List<Group> groups;
    /**
     * Stays null unless the host activity implements Listener; taps are then ignored.
     */
    private Listener listener;

    public interface Listener {
        void onWheelSelected(long groupId);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof WheelChoiceDialog.Listener) {
            listener = (WheelChoiceDialog.Listener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
            groups = (List<Group>) getArguments().getSerializable("available_list");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);

        dialogBuilder.setTitle(getString(R.string.wheel_choice));

        // items[i] mirrors groups.get(i), so the clicked index maps straight back to its group.
        String[] items = new String[groups.size()];
        for (int i = 0; i < groups.size(); i++)
            items[i] = groups.get(i).groupName;

        dialogBuilder.setNegativeButton(getString(R.string.close), null);

        dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                if (listener != null)
                    listener.onWheelSelected(groups.get(which).groupId);
            }
        });

        Dialog d = dialogBuilder.create();
        // Only outside touches are blocked; the back button and the close button still dismiss the
        // dialog.
        d.setCanceledOnTouchOutside(false);
        return d;
    }
}
