/*
 * Lists contacts for one of four modes chosen by the factory methods, with text filtering. The
 * private constructor issues a first filter request, and factories that change the source call
 * refilter. UserFilter picks the source list on its worker thread, customList if set and otherwise
 * by mode, narrows it by the query and remembers the query in filterText; publishResults swaps
 * items and redraws. getView shows name, role label and an extra line whose content depends on
 * mode. removeUser, setExcludedUsers and setCustomList refilter with a null query, which clears
 * any search in effect.
 */
package app.group2;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import app.common.lang.text.StringBuilders;
import app.contact.Contact;
import app.contact.Group;
import app.contact.GroupManager;
import app.media.util.AppUtils;

import com.raltevex.cbip.R;
import com.raltevex.widget.IconView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UserListAdapter extends ForwardingIconAdapter implements Filterable {
	private CharSequence filterText;
	private LayoutInflater inflater;
	private List<Contact> items = new ArrayList<Contact>();
	private UserFilter filter;
	private Context context;
	/**
	 * When non-null it overrides mode as the source list; only createCustom creates it, and
	 * setCustomList replaces it only in mode 3.
	 */
	private List<Contact> customList;
	/**
	 * Applied only in mode 2 when there is no custom list.
	 */
	private List<Contact> excludedUsers;
	/**
	 * 0 by default from createSelectable, or 1, 2 or 3 from the other factories; it picks the
	 * source list and what each row shows.
	 */
	private int mode;

	private UserListAdapter(Context ctx) {
		super();
		this.context = ctx;

		inflater = LayoutInflater.from(ctx);

		// This request is issued before the factory methods set mode and customList, so those that
		// set them filter again.
		getFilter().filter(null);
	}

	public static UserListAdapter createAllUsers(Context ctx) {
		UserListAdapter adapter = new UserListAdapter(ctx);
		// No icon click listener is set for this mode.
		adapter.setIconListener(null);
		adapter.mode = 2;
		adapter.refilter();
		return adapter;
	}

	public static UserListAdapter createSelectable(Context ctx, Object iconListener) {
		UserListAdapter adapter = new UserListAdapter(ctx);
		adapter.setIconListener(iconListener);
		// Mode stays 0 and the constructor's request already covers it, so no refilter is issued.
		return adapter;
	}

	public static UserListAdapter createCustom(Context ctx, Object listener) {
		UserListAdapter adapter = new UserListAdapter(ctx);
		adapter.mode = 3;
		// Starts empty, so this adapter shows no rows until setCustomList supplies contacts.
		adapter.customList = new ArrayList<Contact>();
		adapter.setIconListener(listener);
		adapter.refilter();
		return adapter;
	}

	public static UserListAdapter createRecent(Context ctx, Object iconListener) {
		UserListAdapter adapter = new UserListAdapter(ctx);
		adapter.mode = 1;
		adapter.setIconListener(iconListener);
		adapter.refilter();
		return adapter;
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new UserFilter();
		}

		return filter;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are user ids.
		return items.get(position).getUserId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserListRowHolder rowHolder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.base_user_row, parent, false);

			rowHolder = new UserListRowHolder();
			rowHolder.icon = (IconView) convertView.findViewById(R.id.imageViewBaseUserRowUserIcon);
			rowHolder.icon.setOnUrlClickListener(iconListener);
			rowHolder.type = (ImageView) convertView.findViewById(R.id.imageViewBaseUserRowType);
			rowHolder.banned = (ImageView) convertView.findViewById(R.id.imageViewBanned);
			rowHolder.busy = (ImageView) convertView.findViewById(R.id.imageViewBusy);
			rowHolder.background = (ImageView) convertView.findViewById(R.id.imageViewBaseUserRowBackground);
			rowHolder.name = (TextView) convertView.findViewById(R.id.textViewBaseUserRowFirst);
			rowHolder.subtitle = (TextView) convertView.findViewById(R.id.textViewBaseUserRowSecond);
			rowHolder.extra = (TextView) convertView.findViewById(R.id.textViewBaseUserRowThird);

			convertView.setTag(rowHolder);
		} else {
			rowHolder = (UserListRowHolder) convertView.getTag();
		}

		Contact user = items.get(position);

		// The first line is getName; getDisplayName feeds the extra line and the filter.
		rowHolder.name.setText(user.getName());

		String extraText = null;
		String name = user.getDisplayName();
		long userId = user.getUserId();
		boolean hasName = name != null && name.length() > 0;
		int level = GroupManager.getInstance().getPrivilegeLevel(userId);

		rowHolder.type.setImageResource(R.drawable.icon_type_other);
		AppUtils.bindRoleLabel(context, rowHolder.subtitle, level, userId);

		// The second argument is true only in mode 3.
		rowHolder.background.setImageResource(user.getIconResource(level, mode == 3));

		// The current user's row never gets an extra line.
		if (userId != GroupManager.getInstance().getUserId()) {
			if (mode == 0) {
				// The badge text takes precedence over the last-seen group, and only mode 0 builds
				// either.
				if (user.hasBadge())
					extraText = "LI";
				else if (user.getUserId() != GroupManager.getInstance().getUserId()) {
					// Show the group the user was last seen in, unless it is a standard one
					long lastSeenId = user.getLastSeen();

					// Last-seen ids 1 and 2 give no group text; for other ids the group's name is
					// used only when the group is found and not standard.
					if (lastSeenId == 1L ||
						lastSeenId == 2L)
						extraText = null;
					else {
						Group group = GroupManager.getInstance().findGroup(lastSeenId);

						if (group != null && !group.isStandard())
							extraText = group.name;
					}
				}
			}

			// Example: group text G and display name D give "G - D"; with no group text the
			// display name alone is used.
			if (extraText == null) {
				if (hasName) extraText = name;
			} else {
				if (hasName) extraText = StringBuilders.concat(extraText, " - ", name);
			}
		}
			
		if (extraText != null) {
			rowHolder.extra.setVisibility(View.VISIBLE);
			rowHolder.extra.setText(extraText);
		} else
			rowHolder.extra.setVisibility(View.GONE);

		boolean banned = GroupManager.getInstance().isBlocked(user.getUserId());
		// The banned marker is hidden in mode 2, and the busy marker shows only in mode 0.
		rowHolder.banned.setVisibility(mode != 2 && banned ? View.VISIBLE : View.INVISIBLE);
		rowHolder.busy.setVisibility(mode == 0 && GroupManager.getInstance().hasUserFlag(user.getUserId()) ? View.VISIBLE : View.INVISIBLE);

		// Banned users get null instead of their icon id.
		rowHolder.icon.loadImage(banned ? null : user.getIconId(), false);
		rowHolder.icon.setBackgroundColor(Color.WHITE);

		return convertView;
	}

	public Contact getUserAt(int position) {
		return items.get(position);
	}

	public void refilter() {
		getFilter().filter(filterText);
	}

	/**
	 * Searches items, the filtered rows, so a user hidden by the current query is not found and
	 * nothing is removed.
	 */
	public void removeUser(long userId) {
		if (mode == 3)
		{
			Contact target = null;

			for (int index = 0; index < getCount(); ++index) {
				if (getUserAt(index).getUserId() == userId) {
					target = getUserAt(index);
					break;
				}
			}

			if (target != null) {
				customList.remove(target);

				// A null query clears the stored filterText, so the whole custom list shows again.
				getFilter().filter(null);
			}
		}
	}

	/**
	 * Takes effect only in mode 2 with no custom list; the null query also clears any search.
	 */
	public void setExcludedUsers(List<Contact> users) {
		excludedUsers = users;
		getFilter().filter(null);
	}

	public void setCustomList(List<Contact> userList) {
		// A null list is ignored and the current one kept.
		if (mode == 3 && userList != null) {
			customList = userList;
			getFilter().filter(null);
		}
	}

	class UserFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			filterText = constraint;
			FilterResults results = new FilterResults();
			List<Contact> list;

			if (customList != null)
				list = customList;
			else if (mode == 2) {
				// removeAll and itr.remove edit the list that getSortedUsers returned, in place.
				list = GroupManager.getInstance().getSortedUsers();

				if (excludedUsers != null)
					list.removeAll(excludedUsers);

				// Keep only users with permission flag 2 and no privilege level
				for (Iterator<Contact> itr = list.iterator(); itr.hasNext();)
				{
					Contact contact = itr.next();

					// Example: a contact with flag 2 and level 0 stays; with level 1, or without
					// the flag, it is removed.
					if (AppUtils.hasFlag(contact.getPermissions(), 2) && GroupManager.getInstance().getPrivilegeLevel(contact.getUserId()) <= 0)
						continue;

					itr.remove();
				}
			} else if (mode == 1)
				list = GroupManager.getInstance().getBlacklistedUsers();
			else
				list = GroupManager.getInstance().getSortedUsers();

			// An empty query publishes the source list itself, not a copy.
			if (constraint == null || constraint.length() == 0) {
				results.values = list;
				results.count = list.size();
			} else {
				List<Contact> filteredList = new ArrayList<Contact>();
				String filter = constraint.toString().toUpperCase();

				for (Contact item : list) {
					// Case-insensitive substring match on name or display name; a contact may have
					// no display name.
					if (item.getName().toUpperCase().contains(filter) || (item.getDisplayName() != null && item.getDisplayName().toUpperCase().contains(filter))) {
						filteredList.add(item);
					}
				}

				results.values = filteredList;
				results.count = filteredList.size();
			}

			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Runs on the UI thread, so items is replaced only there.
			items = (List<Contact>) results.values;
			notifyDataSetChanged();
		}
	}

	private class UserListRowHolder {
		IconView icon;
		TextView name;
		TextView subtitle;
		TextView extra;
		ImageView background;
		ImageView type;
		ImageView busy;
		ImageView banned;
	}
}
