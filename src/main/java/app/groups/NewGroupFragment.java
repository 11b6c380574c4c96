/*
 * Form for creating a group or editing an existing one, reporting changes to the host activity
 * through NewGroupListener. onCreateView reads the initial name, type, switches, board access and
 * sub-admin map from the arguments. An editing_group above zero turns on edit mode, which locks
 * the type choice, hides the zoom switch and shows a delete action. pushState sends name, type and
 * options to the listener on text edits, switch clicks and type changes. submit checks the name,
 * pushes once more and asks the listener to save. Tapping a sub-admin row flips its visibility
 * flag in the shared subAdmins map.
 */
package app.groups;

import app.dialog.InfoDialog;
import app.media.util.AppUtils;
import app.contact.GroupManager;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NavUtils;

import com.raltevex.activity.CreateGroupActivity;
import com.raltevex.cbip.R;
import com.raltevex.widget.ZenbeVelSetting;

import java.util.Map;

public class NewGroupFragment extends Fragment implements View.OnClickListener {
	/**
	 * Set in onAttach only when the activity implements NewGroupListener; pushState, submit, the
	 * sub-admin button and the delete action skip their calls when it is null.
	 */
	private NewGroupListener listener;
	private TextView addMembersButton;
	private EditText nameEdit;
	private ZenbeVelSetting privateOption, publicOption;
	private SwitchCompat zoomSwitch, muteSwitch, hideAdminSwitch, boardSwitch;
	/**
	 * groupType is 0 for private and 8 for public; editingGroupId is 0 for a new group and the
	 * edited group's id when positive.
	 */
	private int groupType, editingGroupId;
	private LinearLayout subAdminsContainer;
	/**
	 * Maps each sub-admin user id to a visibility flag read from the arguments; onClick flips
	 * flags in place and passes this same map to the listener.
	 */
	private Map<Long, Boolean> subAdmins;
	
	public interface NewGroupListener {
		void saveGroup(int groupId);
		void confirmDeleteGroup(int groupId);
		void setNameAndType(String name, int groupType);
		void setGroupOptions(boolean allowZoom, boolean pttCompatMode, boolean hideAdmin, int boardAccess);
		void setSubAdmins(Map<Long, Boolean> subadmins);
		void onFragmentSwitch(int index);
	}
	
	private boolean isPrivate() {
		return groupType == 0;
	}
	
	/**
	 * Any groupType other than 0 is reported as 8. Board access goes out as 2 when the switch is
	 * disabled, otherwise 0 when checked and 1 when unchecked. This mirrors how onCreateView sets
	 * the switch from group_board. Example: group_board 2 gives a checked, disabled switch, which
	 * reports 2 back; group_board 5 gives a checked, enabled switch, which reports 0.
	 */
	private void pushState() {
		if (listener != null) {
			listener.setNameAndType(nameEdit.getText().toString().trim(),isPrivate() ? 0 : 8);
			listener.setGroupOptions(zoomSwitch.isChecked(), muteSwitch.isChecked(), hideAdminSwitch.isChecked(), boardSwitch.isEnabled() ? (boardSwitch.isChecked() ? 0 : 1) : 2);
		}
	}
	
	/**
	 * Pushes the state, then tints the add-members button to match the handler that switches to
	 * fragment 1 only for private groups.
	 */
	private void refreshForm() {
		pushState();
		if (isPrivate())
			addMembersButton.setBackgroundColor(getResources().getColor(R.color.user_option_text_color));
		else
			addMembersButton.setBackgroundColor(getResources().getColor(R.color.bkg));
	}
	
	/**
	 * Any non-zero groupType checks the public radio and unchecks the private one.
	 */
	private void updateTypeRadios() {
		RadioButton priv = (RadioButton)privateOption.getWidget();
		RadioButton pub = (RadioButton)publicOption.getWidget();
		priv.setChecked(isPrivate());
		pub.setChecked(!isPrivate());
	}
	
	/**
	 * The label is the nickname, or the unknown text, followed by the user id, e.g. "nick - 42"; a
	 * null visibility shows the hidden icon.
	 */
	private void bindSubAdminRow(View row, Long userId, Boolean visibility) {
		((TextView) row.findViewById(R.id.textViewSubAdminName)).setText(String.format("%s - %d", GroupManager.getInstance().getNicknameOrUnknown(userId), userId));
		ImageView visImg = ((ImageView) row.findViewById(R.id.imageViewSubAdminVisibility));
		boolean visible = visibility != null && visibility;
		visImg.setImageResource(visible ? R.drawable.add_group_admin_visible : R.drawable.add_group_admin_hidden);
	}
	
	/**
	 * A trimmed name that fails isValidUsername stops with a missing-name dialog. Otherwise the
	 * latest state is pushed before saveGroup so the listener saves current values; a new group
	 * passes editingGroupId 0.
	 */
	public void submit() {
		if (!AppUtils.isValidUsername(nameEdit.getText().toString().trim())) {
			InfoDialog infoPopup = InfoDialog.newInstance(null, getResources().getString(R.string.missing_name));
			infoPopup.show(getFragmentManager(), "genericdialog");
			return;
		}
		if (listener != null) {
			pushState();
			listener.saveGroup(editingGroupId);
		}
	}
	
	/**
	 * The radio button can neither take focus nor be clicked, so taps go to the setting itself,
	 * whose click reaches this fragment's onClick.
	 */
	protected void setupTypeOption(ZenbeVelSetting setting,int icon,int label) {
		setting.setContent(icon, label, 0);
		RadioButton view = new RadioButton(getActivity());
		view.setFocusable(false);
		view.setClickable(false);
		setting.setControl(view, 0);
		setting.setOnClickListener(this);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof NewGroupListener)
			listener = (NewGroupListener) activity;
	}
	
	/**
	 * A view tagged with a Long is a sub-admin row: its flag is flipped, with null counting as
	 * hidden, then the row is redrawn and the map pushed. Tags missing from the map are ignored.
	 * Any other view is a type option. Type options are ignored in edit mode, so an existing
	 * group's type cannot change.
	 */
	public void onClick(View v) {
		Object tag = v.getTag();
		if (tag != null && tag instanceof Long) {
			long userId = (Long) tag;
			if (subAdmins.containsKey(userId)) {
				Boolean vis = subAdmins.get(userId);
				boolean isVisible = vis != null && vis;
				subAdmins.put(userId, !isVisible);
				bindSubAdminRow(v, userId, !isVisible);
				listener.setSubAdmins(subAdmins);
			}
			return;
		}
		boolean isEditingState = editingGroupId > 0;
		if (isEditingState)
			return;
		if (v == privateOption)
			groupType = 0;
		else if (v == publicOption)
			groupType = 8;
		updateTypeRadios();
		refreshForm();
	}
	
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_new_group, container, false);
		nameEdit = (EditText) root.findViewById(R.id.editTextGroupName);
		
		// Every keystroke pushes the full state, so the listener sees the trimmed name as typed.
		nameEdit.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				pushState();
			}
			
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
			
			public void afterTextChanged(Editable s) {}
			
		});
		
		TextView saveButton = (TextView) root.findViewById(R.id.textViewButtonGroupSave);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submit();
			}
		});
		
		addMembersButton = (TextView) root.findViewById(R.id.textViewButtonGroupAddMembers);
		addMembersButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Acts only for private groups; for public groups the button does nothing.
				if (NewGroupFragment.this.isPrivate())
					listener.onFragmentSwitch(1);
			}
		});
		
		subAdminsContainer = (LinearLayout) root.findViewById(R.id.linearLayoutSubAdmins);
		TextView saBtn = (TextView) root.findViewById(R.id.textViewButtonGroupAddSubAdmins);
		saBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (listener != null)
					listener.onFragmentSwitch(2);
			}
		});
		
		privateOption = (ZenbeVelSetting) root.findViewById(R.id.groupTypePrivate);
		publicOption = (ZenbeVelSetting) root.findViewById(R.id.groupTypePublic);
		
		// Shared by the option switches so each toggle reports the options at once; the zoom
		// switch gets it only for new groups.
		final View.OnClickListener stateListener = new View.OnClickListener() {
			public void onClick(View v) {
				pushState();
			}
		};
		zoomSwitch = (SwitchCompat) root.findViewById(R.id.checkBoxGroupZoom);
		muteSwitch = (SwitchCompat) root.findViewById(R.id.checkBoxGroupMute);
		muteSwitch.setOnClickListener(stateListener);
		hideAdminSwitch = (SwitchCompat) root.findViewById(R.id.checkBoxGroupHideAdmin);
		hideAdminSwitch.setOnClickListener(stateListener);
		boardSwitch = (SwitchCompat) root.findViewById(R.id.checkBoxGroupBoard);
		boardSwitch.setOnClickListener(stateListener);
		
		// The fragment must be created with arguments; every setting below is read from them.
		String groupName = getArguments().getString("group_name");
		editingGroupId = getArguments().getInt("editing_group");
		if (editingGroupId > 0) {
			int formatId = R.string.edit_groupname;
			getActivity().setTitle(String.format(getString(formatId), groupName));
		}
		if (groupName != null && groupName.length() > 0)
			nameEdit.setText(groupName);
		groupType = getArguments().getInt("group_type");
		boolean isZoomEnabled = getArguments().getBoolean("group_zoom", false);
		zoomSwitch.setChecked(isZoomEnabled);
		boolean isPttCompatEnabled = getArguments().getBoolean("group_mute", false);
		muteSwitch.setChecked(isPttCompatEnabled);
		boolean isHideAdmin = getArguments().getBoolean("group_hide_admin", false);
		hideAdminSwitch.setChecked(isHideAdmin);
		// A missing group_board defaults to 1, giving an unchecked, enabled board switch.
		int boardAccess = getArguments().getInt("group_board", 1);
		boardSwitch.setChecked(boardAccess != 1);
		boardSwitch.setEnabled(boardAccess != 2);
		
		// populate available subadmins
		subAdminsContainer.removeAllViews();
		LayoutInflater inf = getActivity().getLayoutInflater();
		subAdmins = CreateGroupActivity.readSubAdmins(getArguments());
		for (Map.Entry<Long, Boolean> subAdmin : subAdmins.entrySet()) {
			View row = inf.inflate(R.layout.subadmin_row, null);
			// The tag holds the user id; onClick uses it to recognise a sub-admin row and find its
			// entry.
			row.setTag(subAdmin.getKey());
			row.setOnClickListener(this);
			bindSubAdminRow(row, subAdmin.getKey(), subAdmin.getValue());
			subAdminsContainer.addView(row);
		}
		
		setupTypeOption(publicOption,R.drawable.add_group_type_public, R.string.group_type_public);
		setupTypeOption(privateOption,R.drawable.add_group_type_private,R.string.group_type_private);
		
		// Must follow setupTypeOption, which creates the radio buttons that updateTypeRadios
		// reads. refreshForm then pushes the initial state to the listener.
		updateTypeRadios();
		refreshForm();
		
		if (editingGroupId > 0) { // disable options not applicable when editing an existing group
			// Only dimmed; the options keep their click listener, and onClick ignores them while
			// editing.
			privateOption.setAlpha(0.25f);
			publicOption.setAlpha(0.25f);
			View footer = root.findViewById(R.id.footerContainer);
			footer.setVisibility(View.VISIBLE);
			TextView deleteGroup = (TextView) root.findViewById(R.id.textViewDeleteGroup);
			deleteGroup.setText(R.string.group_action_delete);
			deleteGroup.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (listener != null)
						listener.confirmDeleteGroup(editingGroupId);
				}
			});
			root.findViewById(R.id.checkBoxGroupZoom).setVisibility(View.GONE);
		} else // pass pushState to the zoom switch
			root.findViewById(R.id.checkBoxGroupZoom).setOnClickListener(stateListener);
		
		return root;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Up navigation returns to the parent activity declared for this one.
		if (id == android.R.id.home) {
			NavUtils.navigateUpFromSameTask(getActivity());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
