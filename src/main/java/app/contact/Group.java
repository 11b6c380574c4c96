/*
 * Holds one group's settings and member list, plus per-member "added" and "removed" marks that
 * getMemberState turns into small codes. The type code drives the classification checks, and
 * getVisibleMembers uses type and activity to decide whether to filter members through
 * Member.isInGroup. getMemberIds and getStates build new collections from the internal ones. The
 * member list is never set by the no-argument constructor, so member methods need the full
 * constructor.
 */
package app.contact;

import app.dialog.InfoDialog;

import android.app.DialogFragment;
import android.app.Fragment;

import com.raltevex.cbip.R;
import com.raltevex.mainapp.MainApp;
import com.raltevex.mainapp.TalkManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Group implements Serializable
{
	/**
	 * Runs once when the class is first loaded and calls MainApp.getInstance() at that point, so a
	 * null instance there makes class initialization fail.
	 */
	static
	{
		MainApp _mainApp = MainApp.getInstance();

		_mainApp.getString(R.string.echo_test);
	}

	// Member data.
	public String groupName;
	public String name;
	public int level;

	public long groupId;
	private int type;
	public long adminId;
	private long callEnd;
	private int hexCode;
	public int language;

	public boolean locked;
	public boolean archived;
	public boolean shared;
	public boolean hidden;
	public boolean zoom;
	public boolean mute;
	public boolean hideAdmin;
	public boolean added;
	public int board;

	public int onlineCount;

	private List<Member> members;
	private Set<Long> addedIds = new HashSet<>();
	private Set<Long> removedIds = new HashSet<>();

	public Map<Long, Boolean> states = new HashMap<>();

	public Group()
	{
	}

	/**
	 * The member list is kept by reference, so later changes by the caller show up here.
	 * onlineCount is read once, here, and this class never refreshes it.
	 */
	public Group(long groupId, String name, List<Member> members, long adminId, int type, int language)
	{
		this.type = type;
		this.groupId = groupId;
		this.groupName = name;
		this.members = members;
		this.adminId = adminId;
		this.language = language;

		onlineCount = GroupManager.getInstance().getOnlineCount(this.groupId);
	}

	/**
	 * Shows an info dialog with request code 1 that targets the given fragment, then ends the
	 * current talk through TalkManager.
	 */
	public static void showGroupNotAvailable(Fragment fragment)
	{
		final DialogFragment dialog = InfoDialog.newInstance(null, fragment.getString(R.string.group_not_available));
		dialog.setTargetFragment(fragment, 1);
		dialog.show(fragment.getFragmentManager(), "genericdialog");

		TalkManager.getInstance().endTalk();
	}

	public void markAdded(long id)
	{
		addedIds.add(id);
	}

	public void markRemoved(long id)
	{
		removedIds.add(id);
	}

	public long getCallEnd()
	{
		return callEnd;
	}

	/**
	 * Builds a new list of contact ids in member order, so changing the result does not change the
	 * group.
	 */
	public List<Long> getMemberIds()
	{
		final List<Long> list = new ArrayList<>();
		for (int i = 0; i < members.size(); i++)
		{
			final Member member = members.get(i);
			list.add(member.getContactId());
		}
		return list;
	}

	public int getHexCode()
	{
		return hexCode;
	}

	/**
	 * Returns a copy of states, so the caller can change the result without changing the group's
	 * map.
	 */
	public Map<Long, Boolean> getStates()
	{
		final Map<Long, Boolean> map = new HashMap<>();
		final Set<Map.Entry<Long, Boolean>> entrySet = states.entrySet();
		for (Map.Entry<Long, Boolean> m : entrySet)
		{
			map.put(m.getKey(), m.getValue());
		}
		return map;
	}

	public int getType()
	{
		return type;
	}

	/**
	 * A type 8 group, or any group that is not active, returns a new list holding only members
	 * whose isInGroup(groupId) is true. An active standard group returns the internal list itself.
	 * Example: type 0 with adminId 5 returns every member, while type 0 with adminId 0 returns the
	 * filtered list.
	 */
	public List<Member> getVisibleMembers()
	{
		if ((type == 8) || !isActive())
		{
			final List<Member> list = new ArrayList<>();
			for (Member member : members)
			{
				if (member.isInGroup(groupId))
				{
					list.add(member);
				}
			}
			return list;
		}
		else
		{
			return members;
		}
	}

	/**
	 * The added mark is checked first, so an id marked both added and removed gives 2. An unmarked
	 * id gives 0. This class never clears either mark.
	 */
	public int getMemberState(long id)
	{
		if (addedIds.contains(id))
		{
			return 2;
		}
		if (removedIds.contains(id))
		{
			return 1;
		}
		return 0;
	}

	public boolean isModerated()
	{
		return (type == 1) || (type == 6);
	}

	public boolean isOpen()
	{
		return (type == 0) || (type == 8);
	}

	public boolean isStandard()
	{
		return (type == 0);
	}

	/**
	 * A standard group with adminId of 0 or less counts as inactive.
	 */
	public boolean isActive()
	{
		return isStandard() && (adminId > 0);
	}

	public void setCallEnd(long callEnd)
	{
		this.callEnd = callEnd;
	}

	/**
	 * Parses the text as hexadecimal and stores the negated value, so "1A" becomes -26. Null or
	 * empty text gives 0. Text that is not hexadecimal, or a value above 7FFFFFFF, makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	public void setHexCode(String code)
	{
		if (code != null && code.length() > 0)
		{
			hexCode = -Integer.parseInt(code, 16);
		}
		else
		{
			hexCode = 0;
		}
	}
}
