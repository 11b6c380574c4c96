/*
 * Shows a titled AlertDialog with one image and a close button. Through onDismiss it tells the
 * host activity when the dialog goes away, if the activity implements SpotDialogListener.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.raltevex.cbip.R;

/**
 * Presents the dual headset with its picture. The host is told once the dialog is gone, however
 * it was closed.
 */
public class ZenbeVelSpotDialog extends DialogFragment {
    private SpotDialogListener listener;

    public interface SpotDialogListener {
        void onDismissed();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof SpotDialogListener) {
            listener = (SpotDialogListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.dualheadset_name);
        ImageView image = new ImageView(getActivity());
        // Lets the view resize its bounds to keep the drawable's aspect ratio.
        image.setAdjustViewBounds(true);
        image.setImageResource(R.drawable.dm_spot_background);
        builder.setView(image);
        // The null listener means the button just closes the dialog; onDismiss below still reports
        // it.
        builder.setNegativeButton(R.string.close, null);
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // onDismiss runs for every way the dialog closes, so the host hears of the button, back
        // and outside taps alike.
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismissed();
        }
    }
}
