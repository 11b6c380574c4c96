/*
 * Asks the user whether to pair with the Bluetooth device passed in the "device" argument and
 * hands the answer to the hosting activity, if that activity implements PairListener. The pair
 * button only records the choice. The answer is sent from onStop, so closing by cancel or back
 * reports false unless pair was pressed first.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.raltevex.cbip.R;

public class BluetoothPairDialog extends DialogFragment {
    private BluetoothDevice device;
    /**
     * Stays false until the pair button is clicked; onStop reads it.
     */
    private boolean confirmed;
    private PairListener listener;

    public interface PairListener {
        void onConfirm(BluetoothDevice device, boolean confirm);
    }

    public BluetoothPairDialog() {
        confirmed = false;
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof PairListener) {
            listener = (PairListener)activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle saved) {
        device = getArguments().getParcelable("device");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.pttdual_name);
        builder.setMessage(R.string.pttdual_found);
        builder.setPositiveButton(R.string.pttdual_pair, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                confirmed = true;
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), null);
        Dialog dialog = builder.create();
        // Outside taps are ignored, so the dialog closes only through a button or back.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (listener != null) {
            listener.onConfirm(device, confirmed);
            // Clearing the listener makes the answer go out at most once, even if the fragment
            // stops again later.
            listener = null;
        }
    }
}
