/*
 * Adapts a list of members for a list view, in relation to one group, with text filtering. The
 * constructor and updateItems hand the full list to ContactFilter, which on the filter's worker
 * thread picks matching members and remembers the query in filterText. publishResults then swaps
 * visibleItems and redraws. updateItems sorts the new list before refiltering with the remembered
 * query, so a refreshed list keeps the current search. getView reads only visibleItems and asks
 * GroupManager for each row's role, blocked state and flag.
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

import app.contact.Group;
import app.contact.GroupManager;
import app.contact.Member;
import app.media.util.AppUtils;

import com.raltevex.cbip.R;
import com.raltevex.widget.IconView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Shows members relative to the group groupId. visibleItems is what the filter last published, and
 * allItems is the unfiltered list.
 */
public class ContactAdapter extends ForwardingIconAdapter implements Filterable {
	private List<Member> allItems = new ArrayList<Member>();
	private List<Member> visibleItems = new ArrayList<Member>();
	private ContactFilter filter;
	/**
	 * Last constraint passed to performFiltering, and null after a null query; updateItems reuses
	 * it so a refreshed list stays filtered.
	 */
	private CharSequence filterText;
	private long groupId;
	private Context context;
	private LayoutInflater inflater;

	public ContactAdapter(Context context, List<Member> items, long groupId) {
		super();
		this.groupId = groupId;
		this.context = context;
		inflater = LayoutInflater.from(context);
		allItems = items;
		// An empty query publishes allItems as is, so visibleItems fills once the filter finishes;
		// until then it is the empty list and getCount returns 0.
		getFilter().filter(null);
	}

	/**
	 * Collections.sort works in place, so the caller's list itself is reordered, and that same
	 * list becomes allItems.
	 */
	public void updateItems(List<Member> items) {
		allItems = items;
		Group group = null;

		group = GroupManager.getInstance().findGroup(groupId);
		// With no group or an inactive one, no member counts as in the group, so the order is by
		// nickname alone.
		final boolean groupActive = group != null ? group.isActive() : false;

		// Members of the group come first, and ties sort by nickname ignoring case.
		Collections.sort(allItems, new Comparator() {
			@Override
			public int compare(Object lhs, Object rhs) {
				Member left = (Member) lhs;
				Member right = (Member) rhs;
				boolean lhsactive = groupActive ? left.isInGroup(groupId) : false;
				boolean rhsactive = groupActive ? right.isInGroup(groupId) : false;

				if (lhsactive == rhsactive)
					return left.getNickname().toUpperCase().compareTo(right.getNickname().toUpperCase());

				// Only one side is in the group here: for example, lhs in and rhs not gives -1, so
				// lhs sorts ahead.
				return lhsactive ? -1 : 1;
			}
		});

		// Filtering runs asynchronously, so visibleItems keeps the old list until publishResults
		// runs.
		getFilter().filter(filterText);
	}

	@Override
	public int getCount() {
		return visibleItems == null ? 0 : visibleItems.size();
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new ContactFilter();
		}

		return filter;
	}

	@Override
	public Object getItem(int position) {
		return visibleItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are contact ids, not positions, so they follow the member after resorting or
		// filtering.
		return visibleItems.get(position).getContactId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContactRowHolder rowHolder;
		// A row is inflated only when no recycled view is given; the holder saved as the tag
		// spares later findViewById calls.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.base_user_row, parent, false);

			rowHolder = new ContactRowHolder();
			rowHolder.icon = (IconView) convertView.findViewById(R.id.imageViewBaseUserRowUserIcon);
			// The click listener is bound once at inflation, so a recycled row keeps the listener
			// it was created with.
			rowHolder.icon.setOnUrlClickListener(this.iconListener);
			rowHolder.background = (ImageView) convertView.findViewById(R.id.imageViewBaseUserRowBackground);
			rowHolder.type = (ImageView) convertView.findViewById(R.id.imageViewBaseUserRowType);
			rowHolder.banned = (ImageView) convertView.findViewById(R.id.imageViewBanned);
			rowHolder.busy = (ImageView) convertView.findViewById(R.id.imageViewBusy);
			rowHolder.name = (TextView) convertView.findViewById(R.id.textViewBaseUserRowFirst);
			rowHolder.subtitle = (TextView) convertView.findViewById(R.id.textViewBaseUserRowSecond);
			rowHolder.extra = (TextView) convertView.findViewById(R.id.textViewBaseUserRowThird);
			convertView.setTag(rowHolder);
		} else
			rowHolder = (ContactRowHolder) convertView.getTag();

		Member item = visibleItems.get(position);
		// Role of this member in the group groupId. It picks both the background icon and the role
		// label.
		int role = GroupManager.getInstance().getGroupRole(item.getContactId(), groupId);

		rowHolder.background.setImageResource(item.getIconResource(role, groupId));
		rowHolder.type.setImageResource(R.drawable.icon_type_other);
		rowHolder.name.setText(item.getNickname());

		String extraText = null;
		String name = item.getName();
		long userId = item.getContactId();
		boolean hasName = name != null && name.length() > 0;

		AppUtils.bindRoleLabel(context, rowHolder.subtitle, role, userId);

		// The third line shows the member's name only for other users with a non-empty name; the
		// current user's row hides it with GONE even when a name exists.
		if (userId != GroupManager.getInstance().getUserId() && hasName)
			extraText = name;

		if (extraText != null) {
			rowHolder.extra.setVisibility(View.VISIBLE);
			rowHolder.extra.setText(extraText);
		} else
			rowHolder.extra.setVisibility(View.GONE);

		// INVISIBLE rather than GONE keeps the indicators' space, so rows line up whether or not
		// they are shown.
		rowHolder.banned.setVisibility(GroupManager.getInstance().isBlocked(item.getContactId()) ? View.VISIBLE : View.INVISIBLE);
		rowHolder.busy.setVisibility(GroupManager.getInstance().hasUserFlag(item.getContactId()) ? View.VISIBLE : View.INVISIBLE);

		rowHolder.icon.loadImage(item.getIconId(), false);
		rowHolder.icon.setBackgroundColor(Color.WHITE);
		return convertView;
	}

	class ContactFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Written from the filter's worker thread and read on the UI thread in updateItems.
			filterText = constraint;
			FilterResults results = new FilterResults();

			if (constraint == null || constraint.length() == 0) {
				// The unfiltered list itself is published, not a copy, so visibleItems and
				// allItems then refer to one list.
				results.values = allItems;
				results.count = allItems.size();
			} else {
				List<Member> filteredList = new ArrayList<Member>();
				String filter = constraint.toString().toUpperCase();

				for (Member item : allItems) {
					// Case-insensitive substring match on nickname or name; a member may have no name.
					if (item.getNickname().toUpperCase().contains(filter) || (item.getName() != null && item.getName().toUpperCase().contains(filter))) {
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
			// Runs on the UI thread, where the swap and notifyDataSetChanged keep the list view in
			// step with getCount.
			visibleItems = (List<Member>) results.values;
			notifyDataSetChanged();
		}
	}

	private class ContactRowHolder {
		public IconView icon;
		public TextView name;
		public TextView subtitle;
		public TextView extra;
		public ImageView background;
		public ImageView type;
		public ImageView banned;
		public ImageView busy;
	}
}
