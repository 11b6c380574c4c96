/*
 * Shows one user-related request or confirmation (friendship, lock, group call, blacklist, ban) or
 * a plain info message, and reports which button the user picked to the hosting activity. Static
 * factories pack the user, request kind, dialog kind, sub-kind, message and group id into the
 * fragment arguments. onCreate unpacks them into fields, onCreateDialog picks title, message and
 * button text from them, and onPositive/onNegative choose the listener method to call before
 * dismissing. The listener comes from the activity in onAttach, and while resumed the dialog is
 * registered as the engine's callback.
 */
package app.request;

import app.contact.Contact;
import app.contact.GroupManager;
import app.gaia.GaiaManager;
import app.group.BlacklistFragment;
import app.media.util.AppUtils;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.raltevex.cbip.R;
import com.raltevex.mainapp.MainApp;
import com.raltevex.widget.IconView;

public class RequestDialog extends DialogFragment implements RequestDialogActions {

	/**
	 * Set only when the hosting activity implements RequestDialogListener; when it stays null,
	 * both buttons just dismiss.
	 */
	private RequestDialogListener listener;
	private TextView titleView, messageView;
	private IconView iconView;
	private TextView negativeButton, positiveButton;

	private long userId;
	private String userName;
	private String iconId;
	/**
	 * Request kind as the branches read it: 1 friendship, 2 lock, 3 group call, 4 blacklist, 5
	 * ban; info dialogs store -1, and newUserRequest passes the caller's value through.
	 */
	private int requestType;
	/**
	 * Dialog kind: 1 is an incoming request (newUserRequest, newGroupCallRequest), 2 confirms the
	 * user's own action (friend, blacklist, ban), 3 is an info box whose button only dismisses.
	 */
	private int dialogType;
	/**
	 * For friend and blacklist dialogs, 1 means send/add and 0 remove; for bans it is the caller's
	 * type, shown as removal when 3 and temporary when 1, and later passed as the duration.
	 */
	private int subType;
	private String message;
	/**
	 * Group id for bans, the owner for group calls, -1 for every other factory.
	 */
	private long groupId;

	/**
	 * Every factory goes through here, so each instance built this way has arguments for onCreate;
	 * subType is stored under the key "int", which onCreate must read back with the same key.
	 */
	private static RequestDialog create(long userId, String userName, String iconId, int requestType, int dialogType, int subType, String message, long groupId) {
		RequestDialog f = new RequestDialog();
		Bundle args = new Bundle();
		args.putLong("user_id", userId);
		args.putString("user_name", userName);
		args.putString("icon_id", iconId);
		args.putInt("req_type", requestType);
		args.putInt("dialog_type", dialogType);
		args.putInt("int", subType);
		args.putString("message", message);
		args.putLong("group_id", groupId);
		f.setArguments(args);
		return f;
	}

	/** Request to show the dialog for a REQUEST BAN */
	public static RequestDialog newBanRequest(long userId, String userName, String iconId, int type, long groupId) {
		// dialogType 2 marks a confirmation; the ban type becomes subType and groupId is kept for
		// onBanConfirmed.
		return create(userId, userName, iconId, 5, 2, type, null, groupId);
	}

	/** Request to show the dialog for a add REQUEST BLACKLIST */
	public static RequestDialog newBlacklistRequest(long userId, String userName, String iconId) {
		// subType 1 selects the add text and onBlacklistAddConfirmed; no group is involved, so -1.
		return create(userId, userName, iconId, 4, 2, 1, null, -1);
	}

	/** Request to show the dialog for a remove BLACKLIST */
	public static RequestDialog newBlacklistRemoveRequest(long userId, String userName, String iconId) {
		return create(userId, userName, iconId, 4, 2, 0, null, -1);
	}

	/** Request to show the dialog for a FRIEND OPERATION */
	public static RequestDialog newFriendRequest(long userId, String userName, String iconId, boolean isSend) {
		// isSend becomes subType 1 or 0, which picks both the send/remove text and the flag given
		// to onFriendSendOrRemove.
		return create(userId, userName, iconId, 1, 2, isSend ? 1 : 0, null, -1);
	}

	/** Request to show the dialog for a GROUP CALL */
	public static RequestDialog newGroupCallRequest(int owner, Contact contact) {
		// owner travels as groupId and returns to the listener cast to int. The contact's icon id
		// is the dialog's icon.
		return create(contact.getUserId(), contact.getName(), contact.getIconId(), 3, 1, 0, null, owner);
	}

	/** Request to show the dialog for a generic INFO DIALOG */
	public static RequestDialog newInfoDialog(RequestInfo request, String message) {
		// requestType -1 matches no branch; dialogType 3 shows the message with a single Close
		// button.
		return create(request.senderId, request.senderNick, request.senderIconId, -1, 3, 0, message, -1);
	}

	/** Request to show the dialog for a generic REQUEST */
	public static RequestDialog newUserRequest(RequestInfo request, int requestType) {
		// Example: requestType 1 shows the friend request text, and confirming reports
		// onFriendAnswered(senderId, true); senderId widens from int to long.
		return create(request.senderId, request.senderNick, request.senderIconId, requestType, 1, 0, null, -1);
	}

	@Override
	public void onNegative() {
		// Info dialogs, blacklist and ban dialogs, and friend confirmations call nothing on
		// cancel; they only dismiss.
		if (dialogType != 3) {
			if (listener != null) {
				if (requestType == 1) {
					// Friendship request or answer
					if (dialogType == 1) listener.onFriendAnswered(userId, false);
				}
				else if (requestType == 2) {
					// Lock request or answer
					listener.onLockAnswered(userId, false);
				}
				else if (requestType == 3) {
					// Group call request or answer
					listener.onGroupCallAnswered((int) groupId, false);
				}
			}
		}
		// Dismiss runs in every case, whether or not a listener was told.
		dismiss();
	}

	@Override
	public void onPositive() {
		if (dialogType != 3) {
			if (listener != null) {
				if (requestType == 1) {
					// Friendship request or answer
					if (dialogType == 1) listener.onFriendAnswered(userId, true);
					else if (dialogType == 2) {
						// Example: newFriendRequest(7, name, icon, true) stores subType 1, so
						// confirming calls onFriendSendOrRemove(7, true).
						listener.onFriendSendOrRemove(userId, (subType == 1));
					}
				}
				else if (requestType == 4) {
					// Blacklist add or remove confirmation
					if (dialogType == 2 && subType == 1) listener.onBlacklistAddConfirmed(userId);
					else if (dialogType == 2) listener.onBlacklistRemoveConfirmed(userId);
				}
				else if (requestType == 2) {
					// Lock request or answer
					listener.onLockAnswered(userId, true);
				}
				else if (requestType == 3) {
					// Group call request or answer
					listener.onGroupCallAnswered((int) groupId, true);
				}
				else if (requestType == 5) {
					// Ban request
					listener.onBanConfirmed(userId, subType, groupId);
					// After the ban is reported, a BlacklistFragment set as target fragment also
					// drops the user from its list, whatever the subType.
					Fragment target = getTargetFragment();
					if (target != null && target instanceof BlacklistFragment) {
						((BlacklistFragment) target).removeBannedUser(userId);
					}
				}
			}
		}
		dismiss();
	}

	@Override
	public void onAttach(Activity activity) {
		// Hosts that don't implement the interface leave listener null; super is called after the
		// check.
		if (activity instanceof RequestDialogListener) listener = (RequestDialogListener) activity;
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fields are rebuilt from the arguments on each creation, so they survive the fragment
		// being recreated.
		Bundle args = getArguments();
		userId = args.getLong("user_id");
		userName = args.getString("user_name");
		iconId = args.getString("icon_id");
		requestType = args.getInt("req_type");
		dialogType = args.getInt("dialog_type");
		subType = args.getInt("int");
		message = args.getString("message");
		groupId = args.getLong("group_id");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Get the layout inflater
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.GrayDialog);
		// Inflated with a null parent because the AlertDialog supplies the container.
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_requests, null);
		builder.setView(view);

		// Inflater objects
		titleView = (TextView) view.findViewById(R.id.textViewRequestTitle);
		messageView = (TextView) view.findViewById(R.id.textViewRequestMessage);
		iconView = (IconView) view.findViewById(R.id.imageViewRequestIcon);
		// Only incoming requests show the user's name and a role label built from the user's
		// privilege level in GroupManager.
		if (dialogType == 1) {
			TextView textViewUserName = (TextView) view.findViewById(R.id.textViewUserName);
			textViewUserName.setVisibility(View.VISIBLE);
			textViewUserName.setText(userName);
			TextView textViewUserId = (TextView) view.findViewById(R.id.textViewUserId);
			textViewUserId.setVisibility(View.VISIBLE);
			AppUtils.bindRoleLabel(getActivity(), textViewUserId, GroupManager.getInstance().getPrivilegeLevel(userId), userId);
		}

		iconView.setPlaceholder(R.drawable.user_border_placeholder);
		iconView.setIconBackgroundColor(Color.WHITE);
		// A blocked user's icon is never loaded, leaving the placeholder visible.
		if (!GroupManager.getInstance().isBlocked(userId)) {
			iconView.loadImage(iconId, false);
		}
		negativeButton = (TextView) view.findViewById(R.id.textViewNegativeButton);
		positiveButton = (TextView) view.findViewById(R.id.textViewPositiveButton);
		// Info dialogs win over requestType; with the negative button hidden, Close (onPositive,
		// which skips the listener for type 3) is the only button.
		if (dialogType == 3) {
			titleView.setText(getString(R.string.default_infodialog_title));
			messageView.setText(message);
			negativeButton.setVisibility(View.GONE);
			positiveButton.setText(R.string.close);
		}
		else if (requestType == 1) {
			// Friendship request or answer
			if (dialogType == 1) {
				titleView.setText(getString(R.string.friend_request_title));
				messageView.setText(String.format(getString(R.string.friend_request_message), userName));
			}
			else {
				// subType 1 gives the send title and message, any other value the remove ones; the
				// user name fills the format placeholder.
				titleView.setText(getString((subType == 1) ? R.string.friend_send_title : R.string.friend_remove_title));
				messageView.setText(String.format(getString((subType == 1) ? R.string.friend_send_message : R.string.friend_remove_message), userName));
				negativeButton.setText(R.string.cancel);
				positiveButton.setText(R.string.confirm);
			}
		}
		else if (requestType == 2) {
			// Lock request or answer
			if (dialogType == 1) {
				titleView.setText(getString(R.string.lock_request_title));
				messageView.setText(String.format(getString(R.string.lock_request_message), userName));
			}
		}
		else if (requestType == 3) {
			// Group call request or answer
			if (dialogType == 1) {
				titleView.setText(String.format(getString(R.string.group_call_user_calling), userName));
				messageView.setText(String.format(getString(R.string.group_call_answer_question), userName));
				negativeButton.setText(R.string.cancel);
				positiveButton.setText(R.string.confirm);
			}
		}
		else if (requestType == 4) {
			// Blacklist add or remove confirmation
			if (dialogType == 2) {
				if (subType == 1) {
					titleView.setText(getString(R.string.blacklist_add));
					messageView.setText(String.format(getString(R.string.add_to_blacklist), userName));
				}
				else {
					titleView.setText(getString(R.string.blacklist_remove));
					messageView.setText(String.format(getString(R.string.remove_from_blacklist), userName));
				}
				negativeButton.setText(R.string.cancel);
				positiveButton.setText(R.string.confirm);
			}

		}
		else if (requestType == 5) {
			// Ban request
			if (dialogType == 2) {
				// subType 3 shows ban removal; otherwise 1 gives the temporary title and any other
				// value the permanent one, with a shared description.
				if (subType == 3) {
					titleView.setText(getString(R.string.ban_remove));
					messageView.setText(String.format(getString(R.string.ban_remove_description), userName));
				}
				else {
					titleView.setText(getString((subType == 1) ? R.string.ban_temporary : R.string.ban_forever));
					messageView.setText(String.format(getString(R.string.ban_description), userName));
				}
				negativeButton.setText(R.string.cancel);
				positiveButton.setText(R.string.confirm);
			}
		}

		// Both buttons go through onNegative/onPositive, so listener dispatch and dismissal live
		// in one place.
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onNegative();
			}
		});
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPositive();
			}
		});

		Dialog dialog = builder.create();
		// Touches outside don't close the dialog, so a stray tap can't drop a request unanswered.
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}

	@Override
	public void onPause() {
		super.onPause();
		GaiaManager engine = MainApp.getInstance().getEngine();
		// This clears whatever callback the engine holds, not only this dialog, so nothing reaches
		// it while paused.
		if (engine != null) engine.setCallback(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		GaiaManager engine = MainApp.getInstance().getEngine();
		// Registered again on each resume, pairing with onPause.
		if (engine != null) engine.setCallback(this);
	}
}
