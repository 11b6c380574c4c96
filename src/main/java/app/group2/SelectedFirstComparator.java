/*
 * Orders user ids so that those in the owning adapter's userIds come first, and ids on the same
 * side sort by nickname, ignoring case. It reads userIds at each comparison, so the order depends
 * on that list at sort time.
 */
package app.group2;

import app.contact.GroupManager;

import java.util.Comparator;

class SelectedFirstComparator implements Comparator {
	final SelectedUserAdapter owner;

	SelectedFirstComparator(SelectedUserAdapter adapter) {
		owner = adapter;
	}

	@Override
	public int compare(Object left, Object right) {
		Long leftId = (Long) left;
		Long rightId = (Long) right;

		boolean leftSelected = owner.userIds.contains(leftId);
		boolean rightSelected = owner.userIds.contains(rightId);

		if (leftSelected != rightSelected) {
			if (leftSelected)
			{
				return -1;
			}
			else
				return +1;
		}

		String leftName = GroupManager.getInstance().getNicknameOrUnknown(leftId);
		String rightName = GroupManager.getInstance().getNicknameOrUnknown(rightId);

		return leftName.toUpperCase().compareTo(rightName.toUpperCase());
	}
}
