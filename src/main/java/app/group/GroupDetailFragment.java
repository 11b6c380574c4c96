/*
 * Shows one group's visible members in a searchable list, keeps it in step with server events and
 * the talk state, and lets a non-owner leave an open group. onCreate sends a group info request;
 * onCreateView and onResume read the group from GroupManager and go back when it is missing. The
 * Midland listener, registered in onCreateView and removed in onDestroyView, reloads the group on
 * update events and ends pull-to-refresh. onResume and onPause add and remove the talk listener
 * and the Gaia event sink. Leaving goes through an ExitGroupDialogFragment whose answer arrives in
 * onActivityResult and is sent as message 507.
 */
package app.group;

import app.contact.Group;
import app.contact.GroupManager;
import app.contact.Member;
import app.dialog.ExitGroupDialogFragment;
import app.gaia.GaiaManager;
import app.group2.ContactAdapter;

import app.util.ErrorMessages;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.raltevex.activity.UserEventListener;
import com.raltevex.cbip.R;
import com.raltevex.mainapp.MainApp;
import com.raltevex.mainapp.TalkManager;
import com.raltevex.mainapp.dualwatch.DualWatchManager;
import com.raltevex.widget.vintage.pixel.PixelCanvas;
import com.raltevex.widget.vintage.pixel.PixelDisplay;

import it.dravelia.midland.MidlandClient;
import it.dravelia.midland.MidlandListener;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupDetailFragment extends BaseListFragment implements PixelCanvas.SizeListener , GaiaManager.EventSink
{
	/**
	 * Read from the "group_param" argument in onCreate; stays zero when the fragment has no
	 * arguments.
	 */
	private long			groupId;
	/**
	 * Reloaded from GroupManager in onCreateView, onResume and loadGroup; isOwner and the search
	 * menu need it loaded.
	 */
	private Group			group;
	private ContactAdapter	detailAdapter;

	/**
	 * Time in milliseconds of the last refresh that refreshThrottled let through.
	 */
	private long	lastRefreshTime;
	/**
	 * Set by onRefresh and cleared by the next 513 event, which then stops the spinner and asks
	 * for group info again.
	 */
	private boolean	refreshPending;

	private PixelDisplay pixelDisplay;

	/**
	 * group must be loaded; the current user id is compared with the group's adminId field.
	 */
	private boolean isOwner()
	{
		return GroupManager.getInstance().getUserId() == group.adminId;
	}

	private void sendGroupInfoRequest()
	{
		JSONObject info = new JSONObject();
		try
		{
			info.put( "groupid" , groupId );
			// Message 5092 carries a JSON object with the single "groupid" field.
			MidlandClient.getInstance().send( 5092 , 0 , 0 , info.toString() );
		}
		catch ( JSONException e )
		{}
	}

	private void loadGroup()
	{
		group = GroupManager.getInstance().findGroup( groupId );
		if ( group != null )
		{
			detailAdapter.updateItems( group.getVisibleMembers() );
			getActivity().setTitle( group.groupName );
		}
	}

	@Override
	protected void onDisconnected()
	{
		loadGroup();
	}

	@Override
	public void onActivityResult( final int requestCode , final int resultCode , final Intent data )
	{
		super.onActivityResult( requestCode , resultCode , data );
		// Request code 1 only triggers back navigation.
		if ( requestCode == 1 )
		{
			getActivity().onBackPressed();
		} else {
			// 1234 is the code set on the exit dialog in the click listener; only result code 2
			// from it sends message 507 with this group and the returned contact id.
			if ( requestCode == 1234 && resultCode == 2 ) {
				// Falls back to 0 when the extra is absent.
				long contactId = data.getLongExtra( "id_response_param" , 0 );
				MidlandClient engine = MidlandClient.getInstance();
				JSONObject result = new JSONObject();
				try
				{
					result.put( "groupid" , groupId );
					result.put( "removeid" , contactId );
				}
				catch ( JSONException ex )
				{
				}
				engine.send( 507 , 0 , 0 , result.toString() );
			}
		}
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		if ( getArguments() != null )
		{
			groupId = getArguments().getLong( "group_param" );
			sendGroupInfoRequest();
		}
	}

	@Override
	public void onCreateOptionsMenu( Menu menu , MenuInflater inflater )
	{
		inflater.inflate( R.menu.fragment_group_detail_menu , menu );
		// Search is wired only when a group is loaded; otherwise the menu is inflated without a
		// query listener and super is not called.
		if ( group != null )
		{
			MenuItem searchItem = menu.findItem( R.id.action_search );
			((SearchView) searchItem.getActionView()).setOnQueryTextListener(new SearchView.OnQueryTextListener()
			{
				@Override
				public boolean onQueryTextChange(String query)
				{
					// Typing and submitting apply the same filter, so the list narrows on every
					// keystroke.
					detailAdapter.getFilter().filter(query);
					return true;
				}

				@Override
				public boolean onQueryTextSubmit(String query)
				{
					detailAdapter.getFilter().filter(query);
					return true;
				}
			});
			super.onCreateOptionsMenu( menu , inflater );
		}
	}

	@Override
	public View onCreateView( LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState )
	{
		View layout = inflater.inflate( R.layout.fragment_group_detail , container , false );
		pixelDisplay = layout.findViewById( R.id.groupDetailDisplay );
		pixelDisplay.setIndicatorVisible( false );
		pixelDisplay.setSizeListener( this );
		setHasOptionsMenu( true );
		group = GroupManager.getInstance().findGroup( groupId );
		if ( group == null )
		{
			// Back navigation is posted to the main thread's queue instead of running inside
			// onCreateView; the layout is still returned and the listener still registered.
			new Handler().post( new Runnable() {
				@Override
				public void run()
				{
					getActivity().onBackPressed();
				}
			} );
		}
		else
		{
			detailAdapter = new ContactAdapter( getActivity() , group.getVisibleMembers() , groupId );
			detailAdapter.setIconListener( getActivity() );
			bindViews( layout );
			// Only an open group seen by a non-owner gets the red exit footer; it is added before
			// setAdapter, and ListView then wraps the adapter to show it.
			if ( group.isOpen() && !isOwner() )
			{
				View footerView = inflater.inflate( R.layout.text_view_red_text , null );
				((TextView)footerView.findViewById( R.id.textViewAction )).setText( R.string.exit_from_group );
				listView.addFooterView( footerView );
			}
			listView.setAdapter( detailAdapter );
			listView.setOnItemClickListener( new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick( AdapterView<?> parent , View view , int position , long id )
				{
					Group currentGroup = GroupManager.getInstance().findGroup( groupId );
					if ( currentGroup != null )
					{
						// With a footer, member rows use positions 0 to count minus one and the
						// footer sits at count: with four members, the footer is position 4.
						boolean isFooter = position == detailAdapter.getCount();
						// In a closed group every click takes the member branch, since no footer
						// exists there.
						if ( ! ( currentGroup.isOpen() && isFooter ) )
						{
							// Goes through the list's own adapter, which may be the footer
							// wrapper, whose member positions match detailAdapter's.
							Member member = (Member) listView.getAdapter().getItem( position );
							UserEventListener hostActivity = activity;
							if ( hostActivity != null )
								hostActivity.onUserSelected( member.getContactId() , group.groupId );
						}
						else
							if ( !isOwner() )
						{
							GroupDetailFragment fragment = GroupDetailFragment.this;
							DialogFragment dialog = new ExitGroupDialogFragment();
							Bundle arguments = new Bundle();
							arguments.putBoolean( "exit_param" , true );
							dialog.setArguments( arguments);
							// The target fragment and code 1234 route the dialog's answer back
							// through onActivityResult.
							dialog.setTargetFragment( fragment , 1234 );
							dialog.show( fragment.getFragmentManager() , "exit_from_group" );
						}
					}
				}
			} );
		}
		// Registered whether or not the group was found, so the removal in onDestroyView always
		// has a match.
		MidlandClient.getInstance().addListener( eventListener );
		return layout;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		MidlandClient.getInstance().removeListener( eventListener );
	}

	@Override
	public void onPause()
	{
		super.onPause();
		eventListener.pause();
		// Added again in onResume, so the pixel display follows the talk state only while the
		// fragment is resumed.
		TalkManager.getInstance().removeListener( mainListener );
		GaiaManager engine = MainApp.getInstance().getEngine();
		if ( engine != null )
			engine.setEventSink( null );
	}

	@Override
	public void onRefresh()
	{
		// In group mode there is nothing to request, so the spinner stops at once; otherwise the
		// headset state is sent and the next 513 event ends the refresh.
		if ( !DualWatchManager.getInstance().isGroupMode() )
		{
			refreshPending = true;
			DualWatchManager.getInstance().sendHeadsetState( true );
		}
		else
			setRefreshing( false );
	}

	@Override
	public void onResume()
	{
		super.onResume();
		eventListener.resume();
		TalkManager.getInstance().addListener( mainListener );
		group = GroupManager.getInstance().findGroup( groupId );
		if ( group == null )
			getActivity().onBackPressed();
		else
			loadGroup();
		GaiaManager engine = MainApp.getInstance().getEngine();
		if ( engine != null )
			engine.setEventSink( this );
	}

	public void refreshThrottled()
	{
		long now = System.currentTimeMillis();
		// Strictly greater: with lastRefreshTime 10000, a call at 13000 is ignored and one at
		// 13001 refreshes.
		if ( now > lastRefreshTime + 3000 )
		{
			lastRefreshTime = now;
			setRefreshing( true );
			onRefresh();
		}
	}

	public void scrollList( int direction )
	{
		if ( direction > 0 )
		{
			int bottomPosition = listView.getLastVisiblePosition();
			// The count includes the footer when there is one; if the last visible position is
			// below the count, the list scrolls one row further down.
			if ( bottomPosition < listView.getAdapter().getCount() )
				listView.smoothScrollToPosition( bottomPosition + 1 );
		}
		else
		{
			int topPosition = listView.getFirstVisiblePosition();
			// At the top row (position 0) nothing scrolls.
			if ( topPosition > 0 )
				listView.smoothScrollToPosition( topPosition - 1 );
		}
	}

	// Private events
	////////////////////////////////////////////////////////////////////////////

	private MidlandListener eventListener = new MidlandListener()
	{
		@Override
		public void onUpdate( int type , int value1 , int value2 , String content )
		{
			switch ( type )
			{
				// These event codes only reload the group from GroupManager.
				case 402:
				case 604:
				case 7603:
				case 60000:
					loadGroup();
					break;
				case 512:
					// first value is the group, second the user
					long[] ids = ErrorMessages.parseLongArray( content );
					// The not-available screen shows only when the group is this one and the user
					// is the current user.
					if ( ids[ 0 ] == groupId && ids[ 1 ] == GroupManager.getInstance().getUserId() )
						Group.showGroupNotAvailable( GroupDetailFragment.this );
					break;
				case 513:
					if ( refreshPending )
					{
						refreshPending = false;
						setRefreshing( false );
						sendGroupInfoRequest();
					}
					// Runs on every 513 event, whether or not a refresh was pending.
					loadGroup();
					if ( GroupManager.getInstance().consumePending( groupId ) )
						Group.showGroupNotAvailable( GroupDetailFragment.this );
					break;
			}
		}
	};

	// Main listening
	////////////////////////////////////////////////////////////////////////////

	private TalkManager.TalkStateListener mainListener = new TalkManager.TalkStateListener()
	{
		@Override
		public void onStateChanged( TalkManager.TalkState state )
		{
			// Name and state are read from TalkManager; the state passed in is not used.
			updateDisplay( TalkManager.getInstance().getTalkerName() , TalkManager.getInstance().getActiveState() );
		}
	};

	private void updateDisplay( String talkerName , int status )
	{
		pixelDisplay.setMainText( talkerName , status );
	}

	// PixelCanvas.SizeListener
	///////////////////////////////////////////////////////////////////////////

	@Override
	public void onGridSizeChanged( PixelCanvas canvas , int width , int height )
	{
		// The viewport is set from the grid size: a 40 by 12 grid gives setViewport(1, 1, 40, 11).
		canvas.setViewport( 1 , 1 , width , height - 1 );
	}

}
