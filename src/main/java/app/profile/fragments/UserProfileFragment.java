/*
 * Profile form where the user enters a nickname, picks a country and an account type, and may
 * choose an avatar image. Every edit, spinner selection or avatar change runs updateState. It
 * reports validity to the host's ProfileCallbacks and, once the form is complete, the entered
 * values and any changed avatar path. An image picker, started by tapping the edit layout, returns
 * through onActivityResult; a long press on the avatar resets it to the placeholder. On first
 * creation the fields are filled from the self user; after recreation only a changed avatar path
 * is restored.
 */
package app.profile.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.contact.Contact;
import app.contact.GroupManager;
import app.media.util.AppUtils;
import app.media.util.ImageUtils;
import app.usertype.UserTypeAdapter;

import com.raltevex.cbip.R;
import com.raltevex.countries.CountryListAdapter;
import com.raltevex.countries.CountryLookup;
import com.raltevex.widget.IconView;

public class UserProfileFragment extends Fragment implements AdapterView.OnItemSelectedListener, View.OnClickListener {
	private EditText me_nick;
	private Spinner me_countries, me_types;
	private IconView me_avatarView;
	/**
	 * Path of the chosen avatar file, or empty while the placeholder is shown.
	 */
	private String me_avatar_uri = "";
	private int defaultAvatarRes = R.drawable.profiling_header_icon_profile;
	/**
	 * Set once the user picks or clears an avatar; after that, each complete updateState also
	 * reports the avatar, and the path is saved across recreation.
	 */
	private boolean me_changedAvatar;
	private ProfileCallbacks listener;
	
	/**
	 * Loads the file scaled and cropped into the avatar view; a null or empty path shows the
	 * placeholder instead. Either way the avatar counts as changed and the state is pushed. A
	 * failure while loading the image shows an error toast and resets the placeholder without
	 * marking the avatar changed.
	 */
	private void setAvatar(String filePath) {
		try {
			me_avatar_uri = filePath;
			if (me_avatar_uri != null && me_avatar_uri.length() > 0) {
				Bitmap smallAvatar = ImageUtils.loadScaledBitmap(getActivity(), me_avatar_uri);
				smallAvatar = ImageUtils.scaleAndCrop(smallAvatar);
				me_avatarView.setBitmap(smallAvatar);
			} else
				resetAvatar();
			me_changedAvatar = true;
			updateState();
		} catch (Exception e) {
			Toast.makeText(getActivity(), getActivity().getString(R.string.error), Toast.LENGTH_SHORT).show();
			resetAvatar();
		}
	}
	
	private void resetAvatar() {
		// Shows the default icon and empties the path; callers decide whether this counts as a
		// change.
		me_avatarView.setPlaceholder(defaultAvatarRes);
		me_avatar_uri = "";
	}
	
	/**
	 * The profile counts as complete only when both spinners are off item id 0 and the trimmed
	 * nickname is non-empty. While complete, every edit or selection calls onProfileEntered
	 * again.
	 */
	private void updateState() {
		if (listener == null) return;
		int countryPos = (int) me_countries.getSelectedItemId(), typePos = (int) me_types.getSelectedItemId();
		// Example: country id 5, type id 2 and nickname " bob " report bob, 5 and 2 and then
		// validity true; a blank nickname reports only validity false.
		boolean completed = (typePos != 0 && countryPos != 0 && me_nick.getText().toString().trim().length() > 0);
		if (completed) {
			listener.onProfileEntered(me_nick.getText().toString().trim(), countryPos, typePos);
			if (me_changedAvatar)
				listener.onAvatarChanged(me_avatar_uri);
		}
		// Validity is reported on every call, complete or not, so the host can track it.
		listener.onValidityChanged(completed);
	}
	
	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 matches the picker started in onClick. A
		// cancelled pick changes nothing.
		if (requestCode == 1 && data != null && resultCode == Activity.RESULT_OK) {
			Uri selectedImageUri = data.getData();
			// The content Uri is turned into a file path; that path is what gets loaded, reported
			// and saved.
			String filePath = ImageUtils.getFilePath(getActivity(), selectedImageUri, false);
			setAvatar(filePath);
		}
	}
	
	@Override
	public void onAttach(@NonNull Activity activity) {
		super.onAttach(activity);
		// Without a ProfileCallbacks host, listener stays null and updateState does nothing.
		if (activity instanceof ProfileCallbacks)
			listener = (ProfileCallbacks) activity;
	}
	
	/**
	 * Asks for any app that can return an image; request code 1 ties the result to
	 * onActivityResult. If starting it throws, for example when no app handles the intent, an
	 * error toast is shown.
	 */
	public void onClick(View v) {
		try {
			Intent choosePictureIntent = new Intent(Intent.ACTION_GET_CONTENT);
			choosePictureIntent.setType("image/*");
			startActivityForResult(choosePictureIntent, 1);
		} catch (Exception e) {
			Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup vgroup, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_prof_userprofile, vgroup, false);
		
		// Configure avatar view
		me_avatarView = root.findViewById(R.id.imageViewAvatarPlaceholder);
		// getDimension returns pixels, so dividing by density gives dp, and half of that is the
		// corner radius. Example: 96 px at density 2 gives 48 dp and a radius of 24 dp.
		int radiusDp = (int) ((getResources().getDimension(R.dimen.registration_image)) / AppUtils.getDensity());
		me_avatarView.setCornerRadiusDp(radiusDp / 2);
		me_avatarView.setIconBackgroundColor(getResources().getColor(R.color.prof_light_background));
		me_avatarView.setPlaceholder(defaultAvatarRes);
		
		final LinearLayout avatarLayoutEdit = root.findViewById(R.id.profilationEditAvatarLayout);
		avatarLayoutEdit.setVisibility(View.VISIBLE);
		avatarLayoutEdit.setOnClickListener(this);
		
		// Clears the avatar and marks it changed, so a complete profile then reports the empty
		// path.
		me_avatarView.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				resetAvatar();
				me_changedAvatar = true;
				updateState();
				return true;
			}
		});
		
		me_nick = root.findViewById(R.id.profilationNickname);
		me_nick.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start,int before, int count) {
				updateState();
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,int after) { }
			
			public void afterTextChanged(Editable s) { }
		});
		
		me_nick.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Go only hides the soft keyboard and consumes the action; other actions return
				// false for default handling.
				if (actionId == EditorInfo.IME_ACTION_GO) {
					Context act = getActivity();
					EditText view = (EditText) v;
					int action = AppUtils.NONE;
					InputMethodManager imm = (InputMethodManager)act.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					return true;
				}
				return false;
			}
		});
		
		// Setup countries spinner
		CountryListAdapter flagsCountryAdapter = CountryListAdapter.newInstance(getActivity());
		flagsCountryAdapter.setColors(Color.WHITE, Color.TRANSPARENT);
		me_countries = root.findViewById(R.id.profilationCountriesSpinner);
		me_countries.setAdapter(flagsCountryAdapter);
		me_countries.setOnItemSelectedListener(this);
		
		// Account types spinner
		UserTypeAdapter adapter = new UserTypeAdapter(getActivity());
		adapter.setTextColor(Color.WHITE);
		me_types = root.findViewById(R.id.profilationTypesSpinner);
		me_types.setAdapter(adapter);
		me_types.setOnItemSelectedListener(this);
		
		// Fields are filled only on first creation; after recreation only the avatar is set here.
		Contact self = GroupManager.getInstance().getSelfUser();
		if (self != null) {
			if (savedInstanceState == null) {
				me_nick.setText(self.getName());
				// CountryLookup maps the stored country id to its spinner position.
				me_countries.setSelection(CountryLookup.getPosition(getActivity(), self.getCountryId()));
				int accountType = GroupManager.getInstance().getAccountType();
				if (accountType == 7)
					accountType = 0; // account type 7 is shown as the first spinner item
				me_types.setSelection(accountType);
				me_avatarView.loadImage(self.getIconId(), false);
			} else { // restore state from savedInstanceState
				// A saved path exists only when the avatar was changed, and setAvatar marks it
				// changed again; otherwise the self user's stored icon is loaded.
				String savedUri = savedInstanceState.getString("avatar_uri",null);
				if (savedUri != null)
					setAvatar(savedUri);
				else
					me_avatarView.loadImage(self.getIconId(), false);
			}
		}
		// Runs once after setup so the host gets the initial validity even before any edit.
		updateState();
		return root;
	}
	
	public void onItemSelected(AdapterView<?> adapter, View arg1, int position, long id) {
		updateState();
	}
	
	public void onNothingSelected(AdapterView<?> adapter) { } // not used here
	
	@Override
	public void onSaveInstanceState(@NonNull final Bundle outState) {
		// Only a changed avatar is saved; an unchanged one is reloaded from the self user's icon
		// on recreation.
		if (me_changedAvatar)
			outState.putString("avatar_uri", me_avatar_uri);
		super.onSaveInstanceState(outState);
	}
}
