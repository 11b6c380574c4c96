/*
 * Backs the multi-member call list with a fixed five rows, one per possible member, and shows rows
 * past the end of the members list as blank slots. Rows reuse their views through a holder stored
 * in the view tag. Each filled row shows the member's icon, role label and name, plus a progress
 * bar while the member has not joined.
 */
package com.raltevex.call;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.contact.Contact;
import app.contact.GroupManager;
import app.media.util.AppUtils;
import com.raltevex.cbip.R;
import com.raltevex.widget.IconView;

import java.util.List;

public class CallMemberAdapter extends BaseAdapter {

	private Context context;
	private int defaultColor;
	/**
	 * The caller's list, kept by reference; until setMembers runs it is null and every row is
	 * blank.
	 */
	private List<Contact> members;
	private int callId;
	private final LayoutInflater inflater;
	
	public CallMemberAdapter(Context context, int callId) {
		this.context = context;
		defaultColor = context.getResources().getColor(R.color.emergency_play_background);
		this.callId = callId;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		// Always five, whatever the member count, so empty slots still show their number.
		return 5;
	}

	@Override
	public Contact getItem(int position) {
		return members != null && position < members.size() ? members.get(position) : null;
	}

	public void setMembers(List<Contact> members) {
		this.members = members;
		notifyDataSetChanged();
	}
	
	@Override
	public long getItemId(int position) {
		Contact contact = getItem(position);
		// Empty slots report id 0.
		return contact != null ? contact.getUserId() : 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		CallMemberViewHolder holder;
		
		if (view == null) {
			view = inflater.inflate(R.layout.call_member_row, parent, false);
			holder = new CallMemberViewHolder();
			holder.memberIcon = (IconView) view.findViewById(R.id.memberIcon);
			holder.memberIcon.setIconBackgroundColor(defaultColor);
			holder.memberIcon.setPlaceholder(R.drawable.user_border_placeholder);
			holder.memberName = (TextView) view.findViewById(R.id.memberName);
			holder.memberId = (TextView) view.findViewById(R.id.memberId);
			holder.ordinal = (TextView) view.findViewById(R.id.textOrdinal);
			holder.progressBar = (ProgressBar) view.findViewById(R.id.progressCalling);
			view.setTag(holder);
		} else {
			holder = (CallMemberViewHolder) view.getTag();
		}
		
		// Ordinals start at 1, so position 0 shows "1".
		holder.ordinal.setText(String.format("%d", position + 1));
		
		Contact contact = getItem(position);
		if (contact != null) {
			holder.memberIcon.loadImage(contact.getIconId(), false);
			long userId = contact.getUserId();
			int level = GroupManager.getInstance().getPrivilegeLevel(userId);
			AppUtils.bindRoleLabel(context, holder.memberId, level, userId);
			holder.memberName.setText(contact.getName());
			// The spinner hides once the member's lastSeen equals callId, which is how a member
			// counts as joined; visibility is set only when it actually changes.
			int progressVisibility = contact.getLastSeen() == callId ? View.INVISIBLE : View.VISIBLE;
			if (holder.progressBar.getVisibility() != progressVisibility)
				holder.progressBar.setVisibility(progressVisibility);
		} else {
			// Blank slots clear everything that a reused row may still show from an earlier
			// member.
			holder.memberIcon.loadImage(null, false);
			holder.memberName.setText(null);
			holder.memberId.setText(null);
			if (holder.progressBar.getVisibility() != View.INVISIBLE)
				holder.progressBar.setVisibility(View.INVISIBLE);
		}

		return view;
		
	}

	private class CallMemberViewHolder {
		IconView memberIcon;
		TextView memberName;
		TextView memberId;
		ProgressBar progressBar;
		TextView ordinal;
	}

}
