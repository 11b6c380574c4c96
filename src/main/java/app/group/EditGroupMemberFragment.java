/*
 * Lets the user pick the member list, or the subadmin list, of a new or existing group, and
 * reports every change to the host activity. onCreate builds the starting id list from saved
 * state, the arguments or the stored group. onCreateView hands that same list to a
 * SelectedUserAdapter and wires row clicks that toggle ids in it. After each change the adapter is
 * refreshed and the whole list goes to whichever GroupMemberCallback method forSubadmins selects.
 * A MidlandClient listener, registered in onCreate and removed in onDestroy, refreshes the adapter
 * on some events and shows the not-available screen when the current user is dropped from this
 * group.
 */
package app.group;

import app.contact.Group;
import app.contact.GroupManager;
import app.group2.SelectedUserAdapter;
import app.media.util.AppUtils;

import app.util.ErrorMessages;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.raltevex.cbip.R;

import it.dravelia.midland.MidlandClient;
import it.dravelia.midland.MidlandListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EditGroupMemberFragment extends BaseFragment
{
	/**
	 * Implemented by the host activity, which onAttach keeps as the listener; saveSelection calls
	 * one of these methods with the full current id list after every change.
	 */
	public interface GroupMemberCallback
	{
		void onMembersSelected( long groupId , List<Long> contactIds );
		void onSubadminsSelected( long groupId , List<Long> contactIds );
	}

	private long		groupId;
	private long		ownerId;
	/**
	 * The adapter built in onCreateView gets this same list, so after toggling ids here a call to
	 * notifyAdapter keeps the rows in step.
	 */
	private List<Long>	selectedIds = new ArrayList<>();
	private boolean		forSubadmins;

	private SelectedUserAdapter adapter;

	private MidlandListener eventListener = new MidlandListener()
	{
		@Override
		public void onUpdate( int type , int value1 , int value2 , String content )
		{
			switch ( type )
			{
				case 402:
				case 604:
				case 513:
					notifyAdapter();
					break;
				case 512:
					// first value is the group, second the removed user
					long[] ids = ErrorMessages.parseLongArray( content );
					// Does nothing unless both ids match, so removals of other users or from other
					// groups are ignored.
					if ( ids[ 0 ] == groupId && ids[ 1 ] == GroupManager.getInstance().getUserId() )
						Group.showGroupNotAvailable( EditGroupMemberFragment.this );
					break;
			}
		}
	};

	private GroupMemberCallback		listener;

	private void notifyAdapter()
	{
		if ( adapter != null )
			adapter.setUserIds( selectedIds );
	}

	/**
	 * Needs listener to have been set by onAttach, that is, a host activity that implements
	 * GroupMemberCallback.
	 */
	private void saveSelection()
	{
		if ( !forSubadmins )
			listener.onMembersSelected( groupId , selectedIds );
		else
			listener.onSubadminsSelected( groupId , selectedIds );
	}

	private void loadSelection()
	{
		Group currentGroup = GroupManager.getInstance().findGroup( groupId );
		if ( currentGroup != null )
			if ( forSubadmins )
			{
				// Cleared first so a repeated load does not add the same keys twice.
				selectedIds.clear();
				// Subadmin ids are the keys of the group's states map.
				for ( Map.Entry<Long, Boolean> entry : currentGroup.getStates().entrySet() )
					selectedIds.add( entry.getKey() );
			}
			else
				selectedIds = currentGroup.getMemberIds();
	}

	@Override
	protected void onDisconnected()
	{
		if ( adapter != null )
			adapter.setUserIds( selectedIds );
	}

	@Override
	public void onAttach( Activity activity )
	{
		super.onAttach( activity );
		if ( activity instanceof GroupMemberCallback )
			listener = (GroupMemberCallback) activity;
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		groupId = getArguments().getLong( "group_id" , 0 );
		forSubadmins = getArguments().getBoolean( "for_subadmins" , false );
		long currentUserId = GroupManager.getInstance().getUserId();
		List<Long> alreadySelected = AppUtils.toLongList( getArguments().getLongArray( "already_selected" ) );
		// Selection sources in order: a restored instance takes the list it saved; otherwise
		// a non-empty argument list; otherwise the stored group for a positive id; otherwise, for
		// a new group's members, just the current user.
		if ( savedInstanceState != null )
			selectedIds = AppUtils.toLongList( savedInstanceState.getLongArray( "already_selected" ) );
		else
			if ( alreadySelected.size() > 0 )
				selectedIds = alreadySelected;
			else
				if ( groupId > 0 )
					loadSelection();
				else
					if ( !forSubadmins )
						selectedIds.add( currentUserId ); // in new group operator is always added
		// Runs after whichever source filled the list, so even a restored or passed-in list loses
		// the current user when subadmins are edited.
		if ( forSubadmins )
			selectedIds.remove( currentUserId ); // the current user cannot be subadmin
		// Stays registered for the whole fragment instance: paused in onPause, resumed in onResume
		// and removed in onDestroy.
		MidlandClient.getInstance().addListener( eventListener );
		setHasOptionsMenu( true );
	}

	@Override
	public View onCreateView( LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState )
	{
		View layout = inflater.inflate( R.layout.fragment_edit_group_member , container , false);
		boolean edit = groupId > 0;
		if ( edit )
		{
			Group currentGroup = GroupManager.getInstance().findGroup( groupId );
			if ( currentGroup != null )
			{
				getActivity().setTitle( currentGroup.groupName.toUpperCase() );
				if ( selectedIds == null )
					loadSelection();
				// ownerId is the group's admin for an existing group and the current user for a
				// new one; its row ignores clicks.
				ownerId = currentGroup.adminId;
			}
		}
		else
			ownerId = GroupManager.getInstance().getUserId();
		adapter = new SelectedUserAdapter( getActivity() , selectedIds , ownerId , forSubadmins );
		ListView listView = layout.findViewById( R.id.listViewEditGroupMember );
		listView.setAdapter( adapter );
		listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick( AdapterView<?> adapterView , View view , int pos , long id )
			{
				if ( ownerId == id ) // the owner cannot be deselected
					return;
				// contains and remove get the boxed id, so removal is by value, not by list index.
				if ( selectedIds.contains( id ) )
					selectedIds.remove( id );
				else
				{
					boolean canAdd = true; // only subadmins are limited in number
					if ( forSubadmins )
						canAdd = selectedIds.size() < 5;
					if ( !canAdd )
						return;
					selectedIds.add( id );
				}
				notifyAdapter();
				saveSelection();
			}
		} );
		// Reports the starting selection at once, so the host has it even if the user never taps a
		// row.
		saveSelection();
		return layout;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		eventListener.pause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		eventListener.resume();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		MidlandClient.getInstance().removeListener( eventListener );
	}

	@Override
	public void onSaveInstanceState( final Bundle outState )
	{
		super.onSaveInstanceState( outState );
		// Written under the same key onCreate reads back from savedInstanceState, taken from the
		// adapter's ids.
		outState.putLongArray( "already_selected" , AppUtils.toLongArray( adapter.getUserIds() ) );
	}

}
