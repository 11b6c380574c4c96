package app.group2;

import android.content.Context;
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
 * Lists known users plus preselected ones. selectedIds holds the rows, while a row's checkbox
 * shows whether its id is in userIds.
 */
public class SelectedUserAdapter extends BaseAdapter {
	private List<Long> selectedIds = new ArrayList<Long>();
	private Context context;
	private LayoutInflater inflater;
	private long selfId;
	List<Long> userIds;
	private boolean excludeSelf;

	private boolean sorted = false;

	/**
	 * Each Long unboxes, so ids compare by value.
	 */
	private boolean containsSelected(long selectedId) {

	for (int index = 0; index < selectedIds.size(); ++index)
	{
		if (selectedIds.get(index) == selectedId)
			return true;
	}

	return false;
}

	/**
	 * Only appends, so entries are never removed, and containsSelected keeps each id once. Reads
	 * userIds, so it must be set and non-null.
	 */
	private void rebuildSelected() {
		boolean include;

		// Add known users; when excluding self with the device feature enabled, only special ones
		List<Contact> contacts = GroupManager.getInstance().getSortedUsers();
	
		for (int index = 0; index<contacts.size(); ++index) {
			Contact contact = contacts.get(index);
			long userId = contact.getUserId();

			// Contacts with id 0 are skipped.
			if (userId != 0) {
				if (contact.getUserId() == GroupManager.getInstance().getUserId())
					include = !excludeSelf;
				else
					include = excludeSelf && GroupManager.getInstance().isDeviceFeatureEnabled() ? contact.isSpecial() : true;

				if (include)
				{
					if (!containsSelected(userId))
						selectedIds.add(userId);
				}
			}
		}

		// Add preselected users
		for (int index = 0; index<userIds.size(); ++index) {
			long userId = userIds.get(index);

			if (!containsSelected(userId))
			{
				// A preselected id is added only if the manager returns a contact with a non-zero
				// id.
				Contact contact = GroupManager.getInstance().getUser(userId);

				if (contact != null)
				{
					if (contact.getUserId() != 0)
						selectedIds.add(contact.getUserId());
				}
			}
		}

		// Sorts only on the first rebuild. Ids added by later setUserIds calls stay after the
		// sorted ones, in arrival order.
		if (!sorted) {
			sorted = true;
			Collections.sort(selectedIds, new SelectedFirstComparator(this));
		}
	}

	public List<Long> getUserIds() {
		return userIds;
	}

	public void setUserIds(List<Long> userList) {
		userIds = userList;
		rebuildSelected();
		notifyDataSetChanged();
	}

	public SelectedUserAdapter(Context context, List<Long> userList, long locallySelectedMemberId, boolean removeCurrentUser) {
		this.context = context;
		this.selfId = locallySelectedMemberId;
		// Assigned before rebuildSelected, which reads it.
		this.userIds = userList;
		this.inflater = LayoutInflater.from(context);
		this.excludeSelf = removeCurrentUser;

		rebuildSelected();
	}

	@Override
	public int getCount() {
		return selectedIds.size();
	}

	@Override
	public Object getItem(int arg0) {
		return selectedIds.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return selectedIds.get(arg0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SelectedUserRowHolder rowHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.user_row_check, parent, false);
			rowHolder = new SelectedUserRowHolder();
			rowHolder.icon = (IconView) convertView.findViewById(R.id.imageViewBaseUserRowUserIcon);
			rowHolder.icon.setBackgroundColor(0xFFFFFFFF);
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

		long userId = selectedIds.get(position);
		
		if (GroupManager.getInstance().hasUserTag(userId))
			rowHolder.background.setImageResource(R.drawable.icon_zenbevel_green);
		else
			rowHolder.background.setImageResource(R.drawable.icon_circle_green);

		// The self row shows level 2, and its checkbox cannot be toggled.
		boolean isSelf = userId == selfId;
		int level = isSelf ? 2 : 0;
		rowHolder.check.setEnabled(!isSelf);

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
