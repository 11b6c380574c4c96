/*
 * Builds the navigation drawer's rows as title, icon and a fixed numeric id, and binds them into
 * reused row views. The owned-group count, GroupManager.canAddGroups, and MainApp's PTT-dual and
 * engine flags decide which optional rows appear. rebuildMenu re-evaluates those conditions. Rows
 * 105, 108 and 109 also show live state: the engine connection and battery level, or the
 * press-mode setting read from AppPreferences. getItemId returns the row's fixed id, which the
 * drawer fragment uses to tell the rows apart.
 */
package com.raltevex.fragment.navigationdrawer;

import app.contact.GroupManager;
import app.zenbevel.audio.ZenbeVelMainFragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.raltevex.cbip.R;
import com.raltevex.mainapp.AppPreferences;
import com.raltevex.mainapp.MainApp;

import java.util.ArrayList;
import java.util.List;

public class NavigationDrawerAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<DrawerRow> menuItems;
	private Context context;
	/**
	 * Read on every bind of rows 108 and 109, so the switch always reflects the stored toggle.
	 */
	private final AppPreferences appSettings;

	public NavigationDrawerAdapter(Context context) {
		appSettings = new AppPreferences(context);
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		buildMenu();
	}

	/**
	 * Replaces the whole list, so calling it again drops rows whose conditions no longer hold. Ids
	 * run 100–111 and do not follow the display order.
	 */
	private void buildMenu() {

		menuItems = new ArrayList<DrawerRow>();
		menuItems.add(new DrawerRow(context.getString(R.string.action_contacts), R.drawable.menu_rubrica, 100));
		menuItems.add(new DrawerRow(context.getString(R.string.action_detail_group), R.drawable.menu_users, 101));

		// One count drives two choices: the blacklist title variant and whether the edit-groups
		// row (111) is added.
		int size = GroupManager.getInstance().getOwnedGroupIds().size();
		String title = context.getString((size > 0) ? R.string.action_blacklist_ban : R.string.action_blacklist);
		menuItems.add(new DrawerRow(title, R.drawable.menu_blacklist, 102));

		menuItems.add(new DrawerRow(context.getString(R.string.dualwatch_screen_title), R.drawable.settings_dualwatch, 103));
		menuItems.add(new DrawerRow(context.getString(R.string.additional_lang_title), R.drawable.settings_languages, 104));

		if (GroupManager.getInstance().canAddGroups()) {
			menuItems.add(new DrawerRow(context.getString(R.string.add_groups_title), R.drawable.menu_group_add, 110));
		}
		
		if (size > 0) {
			menuItems.add(new DrawerRow(context.getString(R.string.edit_groups_title), R.drawable.menu_group_edit, 111));
		}
		
		menuItems.add(new DrawerRow(context.getString(R.string.settings_zenbevel_title), R.drawable.settings_zenbevel, 105));
		
		if (MainApp.getInstance().isPttDualSupported()) {
			menuItems.add(new DrawerRow(context.getString(R.string.pttdual_title), R.drawable.menu_pttdual, 108));
		}

		if (MainApp.getInstance().isEngineActive()) {
			menuItems.add(new DrawerRow(context.getString(R.string.dualheadset_name), R.drawable.menu_dualheadset, 109));
		}
		menuItems.add(new DrawerRow(context.getString(R.string.action_settings), R.drawable.menu_settings, 106));
		menuItems.add(new DrawerRow(context.getString(R.string.action_support), R.drawable.settings_aiuto, 107));
	}

	/**
	 * Call after group ownership or engine state changes; notifyDataSetChanged makes the list
	 * redraw with the new rows.
	 */
	public void rebuildMenu() {
		buildMenu();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return menuItems.size();
	}

	@Override
	public Object getItem(int position) {
		return menuItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns the fixed row id rather than the position, so click handling does not depend on
		// which optional rows are present.
		return menuItems.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		MenuRowHolder holder;

		if (convertView == null) {

			convertView = inflater.inflate(R.layout.navigation_drawer_row, parent, false);
			holder = new MenuRowHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.textViewName);
			holder.summaryView = (TextView) convertView.findViewById(R.id.textViewSummary);
			holder.iconView = (ImageView) convertView.findViewById(R.id.imageViewIcon);
			holder.checkBox = (SwitchCompat) convertView.findViewById(R.id.checkBoxValue);
			holder.batteryIcon = (ImageView) convertView.findViewById(R.id.zenbeVelBattery);
			holder.batteryPercentView = (TextView) convertView.findViewById(R.id.zenbeVelBatteryPercent);
			convertView.setTag(holder);
		}
		else {

			holder = (MenuRowHolder) convertView.getTag();
		}

		DrawerRow row = menuItems.get(position);
		holder.nameView.setText(row.title);
		// Summary shows for the device row and both toggle rows; the switch only for the two
		// toggles.
		boolean summaryVisible = (row.id == 105) || (row.id == 108) || (row.id == 109);
		holder.summaryView.setVisibility(summaryVisible ? View.VISIBLE : View.GONE);
		boolean checkBoxVisible = (row.id == 108) || (row.id == 109);
		holder.checkBox.setVisibility(checkBoxVisible ? View.VISIBLE : View.GONE);
		// Battery views are hidden on every bind because a recycled view may come from the device
		// row.
		holder.batteryPercentView.setVisibility(View.GONE);
		holder.batteryIcon.setVisibility(View.GONE);
		
		if (row.id == 105) {

			if (MainApp.getInstance().isEngineReady()) {
				holder.summaryView.setText(R.string.settings_zenbevel_connected);
				int status = MainApp.getInstance().getEngineBatteryLevel();
				// The battery icon and percent appear only for a positive level; 0 or less leaves
				// them hidden. A level of 80 shows "80%".
				if (status > 0) {
					holder.batteryIcon.setVisibility(View.VISIBLE);
					holder.batteryIcon.setImageResource(ZenbeVelMainFragment.batteryIconFor(status));
					holder.batteryPercentView.setVisibility(View.VISIBLE);
					holder.batteryPercentView.setText( String.format("%d%%", status) );
				}
			}
			else {
				holder.summaryView.setText(R.string.settings_zenbevel_not_connected);
			}
		} else if ((row.id == 108) || (row.id == 109)) {

			// A stored true means press-release mode: the switch shows unchecked with the
			// press-release summary. False shows it checked with press-hold.
			boolean isReleasePress = (row.id == 108) ? appSettings.isPttDualToggle() : appSettings.isDualHeadsetToggle();
			holder.checkBox.setChecked(!isReleasePress);
			holder.summaryView.setText(isReleasePress ? R.string.pttdual_press_release : R.string.pttdual_press_hold);
		}
		holder.iconView.setImageResource(row.iconRes);
		return convertView;
	}

	private class MenuRowHolder {

		TextView nameView;
		TextView summaryView;
		ImageView iconView;
		TextView batteryPercentView;
		ImageView batteryIcon;
		SwitchCompat checkBox;
	}

	/**
	 * One drawer entry; id is the value handed to the activity on selection.
	 */
	class DrawerRow {

		private int iconRes;
		private String title;
		private int id;

		public DrawerRow(String title, int iconRes, int id) {
			this.id = id;
			this.title = title;
			this.iconRes = iconRes;
		}
	}
}
