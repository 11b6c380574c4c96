/*
 * Builds rows from GroupManager's known users and the ids in userIds, and sorts them once with
 * SelectedFirstComparator so selected users lead. setUserIds replaces the selection and rebuilds,
 * but rows are only appended, and only the first build is sorted. getView recomputes every row
 * from GroupManager and from userIds, which SelectedFirstComparator reads directly through package
 * access.
 */
package app.group2;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.contact.Contact;
import app.contact.GroupManager;
import app.media.util.AppUtils;

import com.raltevex.cbip.R;
import com.raltevex.widget.IconView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists known users plus preselected ones. rowIds holds the rows, while a row's checkbox
 * shows whether its id is in userIds.
 */
public class SelectedUserAdapter extends BaseAdapter {
	private List<Long> rowIds = new ArrayList<Long>();
	private Context context;
	private LayoutInflater inflater;
	private long ownerId;
	List<Long> userIds;
	private boolean excludeSelf;

	/**
	 * Set by the first sort; later rebuilds append new ids at the end without sorting.
	 */
	private boolean sorted = false;

	/**
	 * Linear scan; each Long is unboxed before ==, so equal ids match even when they are distinct
	 * objects.
	 */
	private boolean containsRow(long id) {

	for (int index = 0; index < rowIds.size(); ++index)
	{
		if (rowIds.get(index) == id)
			return true;
	}

	return false;
}

	/**
	 * Only appends, so entries are never removed, and containsRow keeps each id once. Reads
	 * userIds, so it must be set and non-null.
	 */
	private void rebuildRows() {
		boolean include;

		// Add known users; when excluding self with the device feature enabled, only special ones
		List<Contact> contacts = GroupManager.getInstance().getSortedUsers();
	
		for (int index = 0; index<contacts.size(); ++index) {
			Contact contact = contacts.get(index);
			long userId = contact.getUserId();

			// Contacts with user id 0 never become rows.
			if (userId != 0) {
				// The current user's row is kept only when excludeSelf is false. For others, &&
				// binds before ?:, so other users are limited to special ones only when both
				// excludeSelf and the device feature are on; otherwise all are kept.
				if (contact.getUserId() == GroupManager.getInstance().getUserId())
					include = !excludeSelf;
				else
					include = excludeSelf && GroupManager.getInstance().isDeviceFeatureEnabled() ? contact.isSpecial() : true;

				if (include)
				{
					if (!containsRow(userId))
						rowIds.add(userId);
				}
			}
		}

		// Add preselected users
		for (int index = 0; index<userIds.size(); ++index) {
			// Preselected ids not already listed are added only if GroupManager returns a contact
			// with a nonzero id, so unknown ids are dropped.
			long userId = userIds.get(index);

			if (!containsRow(userId))
			{
				Contact contact = GroupManager.getInstance().getUser(userId);

				if (contact != null)
				{
					if (contact.getUserId() != 0)
						rowIds.add(contact.getUserId());
				}
			}
		}

		if (!sorted) {
			sorted = true;
			// Example: with userIds [B] and rows [A, B, C], sorting gives B first, then A and C by
			// nickname.
			Collections.sort(rowIds, new SelectedFirstComparator(this));
		}
	}

	public List<Long> getUserIds() {
		return userIds;
	}

	/**
	 * Rows are never removed, so ids left out of the new list stay on as unchecked rows.
	 */
	public void setUserIds(List<Long> userList) {
		userIds = userList;
		rebuildRows();
		notifyDataSetChanged();
	}

	public SelectedUserAdapter(Context context, List<Long> userList, long ownerId, boolean removeCurrentUser) {
		this.context = context;
		this.ownerId = ownerId;
		// Assigned before rebuildRows, which reads it.
		this.userIds = userList;
		this.inflater = LayoutInflater.from(context);
		this.excludeSelf = removeCurrentUser;

		rebuildRows();
	}

	@Override
	public int getCount() {
		return rowIds.size();
	}

	@Override
	public Object getItem(int position) {
		return rowIds.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are user ids.
		return rowIds.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SelectedUserRowHolder rowHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.user_row_check, parent, false);
			rowHolder = new SelectedUserRowHolder();
			rowHolder.icon = (IconView) convertView.findViewById(R.id.imageViewBaseUserRowUserIcon);
			rowHolder.icon.setBackgroundColor(Color.WHITE);
			rowHolder.background = (ImageView) convertView.findViewById(R.id.imageViewBaseUserRowBackground);
			rowHolder.type = (ImageView) convertView.findViewById(R.id.imageViewBaseUserRowType);
			rowHolder.type.setImageResource(R.drawable.icon_type_other);
			rowHolder.name = (TextView) convertView.findViewById(R.id.textViewBaseUserRowFirst);
			rowHolder.detail = (TextView) convertView.findViewById(R.id.textViewBaseUserRowSecond);
			rowHolder.check = (CheckBox) convertView.findViewById(R.id.checkBoxSelected);
			rowHolder.check.setVisibility(View.VISIBLE);
			convertView.setTag(rowHolder);
		} else {
			rowHolder = (SelectedUserRowHolder) convertView.getTag();
		}

		long userId = rowIds.get(position);
		
		if (GroupManager.getInstance().hasUserTag(userId))
			rowHolder.background.setImageResource(R.drawable.icon_zenbevel_green);
		else
			rowHolder.background.setImageResource(R.drawable.icon_circle_green);

		// The owner's row shows level 2, and its checkbox cannot be toggled.
		boolean isOwner = userId == ownerId;
		// Everyone else gets level 0, so bindRoleLabel receives only 0 or 2 here.
		int level = isOwner ? 2 : 0;
		rowHolder.check.setEnabled(!isOwner);

		// The checked state comes from userIds on every bind, so a recycled row does not carry
		// over its previous state.
		rowHolder.check.setChecked(userIds.contains(userId));
		rowHolder.name.setText(GroupManager.getInstance().getNicknameOrUnknown(userId));
		AppUtils.bindRoleLabel(context, rowHolder.detail, level, userId);
		rowHolder.icon.loadImage(GroupManager.getInstance().getUserIconId(userId), false);

		return convertView;
	}

	private class SelectedUserRowHolder {
		public IconView icon;
		public ImageView background;
		public ImageView type;
		public TextView name;
		public TextView detail;
		public CheckBox check;
	}
}
