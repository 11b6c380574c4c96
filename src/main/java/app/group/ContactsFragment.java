/*
 * Lists contacts in a searchable, pull-to-refresh list and passes a tapped contact to the host
 * activity. MidlandClient updates either refilter the adapter or show an error dialog, but only
 * while the fragment is resumed. A pull asks MainApp to resend the contacts. Each resume also
 * sends request 50000 and checks READ_CONTACTS, showing a panel that links to the app's settings
 * when the permission is missing.
 */
package app.group;

import android.Manifest;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.contact.Contact;
import app.dialog.InfoDialog;
import app.group2.UserListAdapter;

import com.raltevex.cbip.R;
import com.raltevex.mainapp.MainApp;

import app.util.ErrorMessages;

import it.dravelia.midland.MidlandClient;
import it.dravelia.midland.MidlandListener;

public class ContactsFragment extends BaseListFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener
{
	private UserListAdapter contactsAdapter;
	private LinearLayout noPermissionLayout;
	private TextView goToPermissionButton;

	/**
	 * Needs contactsAdapter, which is created in onCreateView.
	 */
	static void refreshContacts(ContactsFragment fragment)
	{
		fragment.contactsAdapter.refilter();
	}

	/**
	 * Added in onCreateView and removed in onDestroyView. It reacts only between activate in
	 * onResume and deactivate in onPause.
	 */
	private MidlandListener updateListener = new MidlandListener()
	{
		@Override
		public void onUpdate(int action, int param, int flags, String data)
		{
			switch (action)
			{
				// Action 602 refreshes only for params 605 and 607; other params are ignored.
				case 602:
				{
					switch (param)
					{
						case 605:
						case 607:
						{
							refreshContacts(ContactsFragment.this);
							break;
						}
					}
					break;
				}
				case 700:
				{
					// For action 700, param is an error code that ErrorMessages turns into the
					// dialog text.
					final String details = ErrorMessages.getMessage(param);
					final DialogFragment dialog = InfoDialog.newInstance(getString(R.string.error), details);
					dialog.show(getFragmentManager(), "genericdialog");
					break;
				}
				case 402:
				{
					// Only action 402 stops the spinner in this listener, so a pull that calls
					// resendContacts keeps spinning until 402 arrives or the fragment pauses.
					setRefreshing(false);
					// falls through to refresh the list as well
				}
				case 604:
				case 7603:
				{
					refreshContacts(ContactsFragment.this);
					break;
				}
			}
		}
	};

	@Override
	protected void onDisconnected()
	{
		contactsAdapter.refilter();
	}

	@Override
	public void onClick(View v)
	{
		// Opens the system settings page for this app's package, where the user can grant the
		// contacts permission.
		final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		final Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
		intent.setData(uri);
		startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Without this, onCreateOptionsMenu is not called and the search field never appears.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.search_menu, menu);
		final MenuItem searchItem = menu.findItem(R.id.action_search);
		final SearchView searchView = (SearchView) searchItem.getActionView();

		// Filters on each text change as well as on submit, and returns true in both cases to mark
		// the event as handled.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextSubmit(String query)
			{
				contactsAdapter.getFilter().filter(query);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText)
			{
				contactsAdapter.getFilter().filter(newText);
				return true;
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.fragment_contacts, container, false);

		MidlandClient.getInstance().addListener(updateListener);

		contactsAdapter = UserListAdapter.createSelectable(getActivity(), getActivity());

		// Must run before listView is used below, because bindViews assigns it.
		bindViews(view);

		listView.setAdapter(contactsAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Reads the item through the list's adapter, which is contactsAdapter. The
				// selection is passed with code 2 and dropped when no UserEventListener is
				// attached.
				final Contact contact = (Contact) listView.getAdapter().getItem(position);
				if (activity != null)
				{
					activity.onUserSelected(contact.getUserId(), 2);
				}
			}
		});

		noPermissionLayout = (LinearLayout) view.findViewById(R.id.noPermissionLayout);
		goToPermissionButton = (TextView) view.findViewById(R.id.textViewButtonGoToPermission);
		return view;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		MidlandClient.getInstance().removeListener(updateListener);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		updateListener.deactivate();
	}

	@Override
	public void onRefresh()
	{
		final MainApp mainApp = MainApp.getInstance();
		// If contacts were never sent there is nothing to resend, so the spinner is stopped at
		// once.
		if (!mainApp.isContactsSent())
		{
			setRefreshing(false);
		}
		else
		{
			mainApp.resendContacts();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		updateListener.activate();

		contactsAdapter.refilter();

		// Sends request 50000 to the server on every resume.
		MidlandClient.getInstance().sendRequest(50000, 0, 0, null);

		final boolean granted = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;

		noPermissionLayout.setVisibility(granted ? View.GONE : View.VISIBLE);
		// Once the permission is granted, the settings button has no click handler.
		goToPermissionButton.setOnClickListener(granted ? null : this);
	}
}
