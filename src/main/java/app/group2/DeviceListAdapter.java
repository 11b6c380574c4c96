/*
 * Shows Bluetooth devices from a list supplied by the caller, one row each with an icon, name and
 * address. getView picks the icon by asking GaiaManager whether the device name matches, and rows
 * are recycled through a holder stored in the view tag. The adapter reads the given list on every
 * call, so changes to it show after notifyDataSetChanged.
 */
package app.group2;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.gaia.GaiaManager;

import com.raltevex.cbip.R;

import java.util.List;

public class DeviceListAdapter extends BaseAdapter {
	private List<BluetoothDevice> devices;
	private LayoutInflater inflater;

	public DeviceListAdapter(Context ctx, List<BluetoothDevice> deviceList) {
		this.devices = deviceList;
		inflater = LayoutInflater.from(ctx);
	}

	public BluetoothDevice getDevice(int pos) {
		// Same element as getItem, returned without the need for a cast.
		return devices.get(pos);
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they do not follow a device if the list is reordered.
		return position;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		DeviceRowHolder rowHolder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.dualdevice_row, parent, false);

			rowHolder = new DeviceRowHolder();
			rowHolder.icon = (ImageView) convertView.findViewById(R.id.dualDeviceIcon);
			rowHolder.name = (TextView) convertView.findViewById(R.id.dualDeviceName);
			rowHolder.address = (TextView) convertView.findViewById(R.id.dualDeviceAddress);

			convertView.setTag(rowHolder);
		} else {
			rowHolder = (DeviceRowHolder) convertView.getTag();
		}

		BluetoothDevice device = devices.get(pos);

		if (GaiaManager.isZenbeVelName(device.getName()))
			rowHolder.icon.setImageResource(R.drawable.settings_zenbevel);
		else
			rowHolder.icon.setImageResource(R.drawable.menu_dualheadset);

		rowHolder.name.setText(device.getName());
		rowHolder.address.setText(device.getAddress());

		return convertView;
	}

	private class DeviceRowHolder {
		public ImageView icon;
		public TextView name;
		public TextView address;
	}
}
