/*
 * Clustering item that carries a contact's map position and group. setAttributes sets the state,
 * highlight and pin values that getMarkerScale and the icon code read. isShownOnMap combines the
 * marker's own visibility with the current group and the dual-watch mode, both read from the
 * managers on each call.
 */
package app.contact;

import core.entity.map.MarkerStates;

import com.google.android.gms.maps.model.LatLng;
import com.raltevex.mainapp.dualwatch.DualWatchManager;

public class MapMarker implements com.google.maps.android.clustering.ClusterItem
{
	private long contactId;
	private LatLng position;
	private boolean visible;
	private boolean highlighted;
	private boolean pinned;
	private long groupId;
	private int markerState;

	public MapMarker(long contactId, LatLng position, boolean visible, long groupId)
	{
		this.contactId = contactId;
		this.position = position;
		this.visible = visible;
		this.groupId = groupId;
	}

	public long getGroupId()
	{
		return groupId;
	}

	public long getContactId()
	{
		return contactId;
	}

	public int getMarkerState()
	{
		return markerState;
	}

	public String getDisplayName()
	{
		return GroupManager.getInstance().getNicknameOrUnknown(contactId);
	}

	/**
	 * The user's own marker is always 12, whatever its state. Otherwise states 4 and 8 give 14,
	 * states 3 and 7 give 10, and every other state gives 11.
	 */
	public float getMarkerScale()
	{
		if (contactId == GroupManager.getInstance().getUserId())
		{
			return 12f;
		}

		switch (markerState)
		{
			case 4:
			case 8:
			{
				return 14f;
			}
			case 3:
			case 7:
			{
				return 10f;
			}
		}

		return 11f;
	}

	/**
	 * The rules are checked in order. In group mode, state 11 is always shown. When the current
	 * group is 1, only the user's own marker is shown. Otherwise the marker must be visible and
	 * either belong to the current group or, in group mode, belong to a moderated group other than
	 * 1.
	 */
	public boolean isShownOnMap()
	{
		final boolean inGroupMode = DualWatchManager.getInstance().isGroupMode();
		if (inGroupMode && markerState == 11)
		{
			return true;
		}

		if (GroupManager.getInstance().getCurrentGroupId() == 1)
		{
			return (GroupManager.getInstance().getUserId() == contactId);
		}

		final boolean assigned = groupId == GroupManager.getInstance().getCurrentGroupId();
		final Group group = GroupManager.getInstance().findGroup(groupId);
		// If the group is not found, ids 101 to 199 count as moderated. Example: an unknown group
		// 150 that is visible in group mode is shown even when the current group is 20.
		final boolean moderatedGroup = (group != null) ? group.isModerated() : ((groupId > 100) && (groupId < 200));
		final boolean other = inGroupMode && moderatedGroup && (groupId != 1L);
		return visible && (assigned || other);
	}

	public String getSnippet()
	{
		return null;
	}

	@Override
	public LatLng getPosition()
	{
		return position;
	}

	@Override
	public String getTitle()
	{
		return null;
	}

	public boolean isPinned()
	{
		return pinned;
	}

	public boolean isHighlighted()
	{
		return highlighted;
	}

	/**
	 * state is an index into MarkerStates.values(), so it must be within that array's bounds. The
	 * value looked up there is stored, not state itself.
	 */
	public void setAttributes(int state, boolean highlighted, boolean pinned)
	{
		this.highlighted = highlighted;
		this.pinned = pinned;
		markerState = MarkerStates.values()[state];
	}
}
