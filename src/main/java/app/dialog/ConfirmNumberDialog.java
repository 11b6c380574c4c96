/*
 * Shows the phone number passed in the "number" argument and asks the user to confirm it. Yes
 * finishes the surrounding profile flow through the host activity's ProfileCallbacks, while Edit
 * only closes the dialog so the user can change the number.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.profile.fragments.ProfileCallbacks;

import com.raltevex.cbip.R;

public class ConfirmNumberDialog extends DialogFragment {
    private String number;
    private ProfileCallbacks listener;
    private TextView numberText;

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // If the host does not implement ProfileCallbacks, the listener stays null and Yes just
        // closes the dialog.
        if (activity instanceof ProfileCallbacks) {
            listener = (ProfileCallbacks)activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing "number" argument gives an empty string, so the text view is blank.
        number = getArguments().getString("number", "");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle saved) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.ConfirmNumberStyle);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_confirm_number, null);
        builder.setView(view);

        numberText = view.findViewById(R.id.textViewNumberConfirm);
        numberText.setText(number);
        // A null click listener means Edit only dismisses the dialog and calls nothing on the
        // host.
        builder.setNegativeButton(getString(R.string.edit), null);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // notify up flow through listener
                if (listener != null) {
                    listener.onFlowFinished();
                }
            }
        });
        return builder.create();
    }
}
