/*
 * Wraps only a contact id. The name, nickname, icon and group presence are looked up through
 * GroupManager on every call. getIconResource combines blacklist status, lock state, role and tag
 * into a drawable id.
 */
package app.contact;

import com.raltevex.cbip.R;

public class Member
{
	private long contactId;

	public Member(long contactId)
	{
		this.contactId = contactId;
	}

	public String getName()
	{
		return GroupManager.getInstance().getUserTitle(contactId);
	}

	public String getIconId()
	{
		return GroupManager.getInstance().getUserIconId(contactId);
	}

	public long getContactId()
	{
		return contactId;
	}

	public String getNickname()
	{
		return GroupManager.getInstance().getNicknameOrUnknown(contactId);
	}

	/**
	 * Blacklisted icons are black, locked members get red and everyone else gets green. A membership
	 * state of 1 or 2 picks a shield; otherwise the tag picks the dual-mike icon over the circle.
	 * Only unlocked members tell 2 (blue) apart from 1 (green).
	 */
	public int getIconResource(int role, long groupId)
	{
		final boolean hasTag = GroupManager.getInstance().hasUserTag(contactId);

		if (GroupManager.getInstance().isBlacklisted(contactId))
		{
			if (role == 2 || role == 1)
			{
				return R.drawable.icon_shield_black;
			}
			else
			{
				if (hasTag)
				{
					return R.drawable.icon_zenbevel_black;
				}
				else
				{
					return R.drawable.icon_circle_black;
				}
			}
		}
		else
		{
			final Group group = GroupManager.getInstance().findGroup(groupId);
			// A member is locked only when the group is found and active but isInGroup fails for
			// it. An unknown group never locks.
			final boolean isLocked = group != null && group.isActive() && !isInGroup(groupId);

			if (isLocked)
			{
				if (role == 2 || role == 1)
				{
					return R.drawable.icon_shield_red;
				}
				else
				{
					if (hasTag)
					{
						return R.drawable.icon_zenbevel_red;
					}
					else
					{
						return R.drawable.icon_circle_red;
					}
				}
			}
			else
			{
				if (role == 2)
				{
					return R.drawable.icon_shield_blue;
				}
				else if (role == 1)
				{
					return R.drawable.icon_shield_green;
				}
				else
				{
					if (hasTag)
					{
						return R.drawable.icon_zenbevel_green;
					}
					else
					{
						return R.drawable.icon_circle_green;
					}
				}
			}
		}
	}

	/**
	 * True only when the user record exists, its last-seen value equals groupId, and it is pinned.
	 * A missing user gives false.
	 */
	public boolean isInGroup(long groupId)
	{
		final Contact user = GroupManager.getInstance().getUser(contactId);
		return (user != null) && (groupId == user.getLastSeen()) && user.isPinned();
	}
}
