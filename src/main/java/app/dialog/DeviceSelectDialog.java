/*
 * Builds a list dialog from a Bundle list of BluetoothDevice objects and reports the tapped entry
 * to the host activity when it implements DeviceListener.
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

import app.group2.DeviceListAdapter;

import java.util.List;

/**
 * Lists the devices passed under "device" and reports the one tapped.
 */
public class DeviceSelectDialog extends DialogFragment {
    private DeviceListener listener;

    public interface DeviceListener {
        void onDeviceSelected(BluetoothDevice device);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof DeviceListener) {
            listener = (DeviceListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The caller must put the list under "device"; DeviceListAdapter wraps it for the rows.
        List<BluetoothDevice> devices = getArguments().getParcelableArrayList("device");
        final DeviceListAdapter adapter = new DeviceListAdapter(getActivity(), devices);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.pttdual_name);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    // which is the index of the tapped row, which the adapter turns back into its
                    // device.
                    listener.onDeviceSelected(adapter.getDevice(which));
                }
            }
        });
        // With a null listener, Cancel only closes the dialog and reports nothing.
        builder.setNegativeButton(R.string.cancel, null);
        Dialog dialog = builder.create();
        // Touches outside the dialog do not close it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
