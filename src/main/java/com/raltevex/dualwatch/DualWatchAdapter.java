/*
 * Backs the dual-watch grid with the regular groups from GroupManager and marks one selected group
 * id. getView binds each group's name and an icon: a country flag for types 3 and 5, otherwise the
 * generic group icon. It shows the selected group at full alpha with a border and dims the rest.
 * setSelectedGroupId redraws the grid so the highlight follows the choice.
 */
package com.raltevex.dualwatch;

import app.contact.Group;
import app.contact.GroupManager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltevex.cbip.R;
import com.raltevex.countries.Country;
import com.raltevex.countries.CountryLookup;

import java.util.List;

public class DualWatchAdapter extends BaseAdapter {

	private final Context context;
	private final LayoutInflater inflater;
	/**
	 * Fetched once in the constructor; a null list reports a count of zero.
	 */
	private List<Group> groups;
	private long selectedGroupId;

	public DualWatchAdapter(Context context) {
		this.context = context;
		this.groups = GroupManager.getInstance().getRegularGroups();
		this.inflater = LayoutInflater.from(context);
	}

	public long getSelectedGroupId() {
		return selectedGroupId;
	}

	public void setSelectedGroupId(long selectedGroupId) {
		this.selectedGroupId = selectedGroupId;
		// Forces every visible row to rebind, which moves the highlight.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (groups != null) ? groups.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return (groups == null) ? null : groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		Group group = (groups == null) ? null : groups.get(position);
		// A missing group reports id 0.
		return (group != null) ? group.groupId : 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		GroupViewHolder holder;
		// Inflates a row only when there is none to recycle; the holder caches the child views in
		// the tag.
		if (view == null) {
			view = inflater.inflate(R.layout.select_group_row, parent, false);
			holder = new GroupViewHolder();
			holder.layout = (RelativeLayout) view.findViewById(R.id.groupFullLayout);
			holder.iconView = (ImageView) view.findViewById(R.id.groupIcon);
			holder.nameView = (TextView) view.findViewById(R.id.groupName);
			view.setTag(holder);
		}
		else {
			holder = (GroupViewHolder) view.getTag();
		}

		Group group = groups.get(position);

		holder.nameView.setText(group.groupName);
		// Groups of type 3 and 5 show a country flag looked up from group.language. All others
		// show the generic group icon.
		if (group.getType() == 3 || group.getType() == 5) {
			Country c = CountryLookup.find(context, group.language);
			// When no country is found, resource 0 clears the icon instead of keeping a recycled
			// flag.
			holder.iconView.setImageResource( c != null ? c.flagResId : 0 );
		}
		else {
			holder.iconView.setImageResource(R.drawable.icon_group);
		}

		// Selection is matched on groupId, so every row with that id is highlighted.
		boolean isSelected = (selectedGroupId == group.groupId);

		holder.layout.setAlpha(isSelected ? 1.f : 0.35f);
		// A background of 0 removes the border from a recycled row that was selected before.
		holder.layout.setBackgroundResource(isSelected ? R.drawable.group_selected_border : 0);

		return view;
	}

	private class GroupViewHolder {

		private RelativeLayout layout;
		private ImageView iconView;
		private TextView nameView;
	}
}
