/*
 * Supplies rows for a list of user types: a fixed prompt row, then six types, each with a label
 * and an icon drawn over a blue circle. getView reuses rows through a ViewHolder, so each bind
 * resets visibility, icon and text colour for the row's position.
 */
package app.usertype;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltevex.cbip.R;

import java.util.ArrayList;
import java.util.List;

public class UserTypeAdapter extends BaseAdapter {

	private List<UserTypeItem> items;
	private LayoutInflater inflater;

	/**
	 * Colour for the type rows; the prompt row is always gray.
	 */
	private int textColor = Color.BLACK;

	public UserTypeAdapter(Context context) {
		final List<UserTypeItem> list = new ArrayList<UserTypeItem>();
		// Position 0 is the prompt, with icon resource 0, which getView treats as no icon.
		list.add(new UserTypeItem(context.getString(R.string.select_user_type), 0));
		list.add(new UserTypeItem(context.getString(R.string.user_type_1_truck), R.drawable.icon_type_truck));
		list.add(new UserTypeItem(context.getString(R.string.user_type_2_camper), R.drawable.icon_type_camper));
		list.add(new UserTypeItem(context.getString(R.string.user_type_3_radio), R.drawable.icon_type_radioamateur));
		list.add(new UserTypeItem(context.getString(R.string.user_type_4_4x4), R.drawable.icon_type_4x4));
		list.add(new UserTypeItem(context.getString(R.string.user_type_5_car), R.drawable.icon_type_car));
		list.add(new UserTypeItem(context.getString(R.string.user_type_6_tractor), R.drawable.icon_type_tractor));
		items = list;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Only rows bound after this call pick up the colour; nothing here refreshes rows already
	 * shown.
	 */
	public void setTextColor(int color) {
		this.textColor = color;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so id 0 is the prompt.
		return position;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		ViewHolder holder;

		if (row == null) {
			row = inflater.inflate(R.layout.user_type_row, parent, false);
			holder = new ViewHolder();
			holder.iconView = row.findViewById(R.id.imageViewUserTypeIcon);
			holder.backgroundView = row.findViewById(R.id.imageViewUserTypeBackground);
			// The blue circle is set once per inflated row because it is the same for every type;
			// only its visibility changes when the row is rebound.
			holder.backgroundView.setImageResource(R.drawable.icon_circle_blue);
			holder.nameView = row.findViewById(R.id.textViewUserTypeName);
			row.setTag(holder);
		}
		else {
			holder = (ViewHolder) row.getTag();
		}

		final UserTypeItem item = items.get(position);

		holder.iconView.setImageResource(item.iconResId);
		// A recycled row may come from a type row, so the prompt case hides both images and clears
		// the icon, and the else branch must restore visibility and colour.
		if (position == 0) {
			holder.backgroundView.setVisibility(View.GONE);
			holder.iconView.setVisibility(View.GONE);
			holder.iconView.setImageResource(0);
			holder.nameView.setTextColor(Color.GRAY);
		}
		else {
			holder.backgroundView.setVisibility(View.VISIBLE);
			holder.iconView.setVisibility(View.VISIBLE);
			holder.nameView.setTextColor(textColor);

		}
		holder.nameView.setText(item.label);

		return row;
	}

	private class ViewHolder {

		public ImageView iconView;
		public ImageView backgroundView;
		public TextView nameView;
	}
}
