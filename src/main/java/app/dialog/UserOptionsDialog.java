/*
 * Shows a user's profile header and four action buttons: blacklist or admin, lock, friendship and
 * call. onAttach takes the host activity as the Callback, and onCreate reads SetupData and the
 * group id from the arguments; both must run before onCreateDialog, which dereferences setupData.
 * Each button's enabled state, icon and label come from setupData, the target's role and
 * GroupManager lookups, and a click listener is attached only to enabled buttons. While the dialog
 * is resumed, the engine is told to ignore events.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.raltevex.cbip.R;
import com.raltevex.countries.Country;
import com.raltevex.countries.CountryLookup;
import com.raltevex.mainapp.MainApp;
import com.raltevex.widget.IconView;
import com.raltevex.widget.UserActionButton;

import app.contact.Group;
import app.contact.GroupManager;
import app.gaia.GaiaManager;
import app.media.util.AppUtils;

import java.io.Serializable;

public class UserOptionsDialog extends DialogFragment {
    private TextView userNameView;
    private TextView userIdView;
    private ImageView flagView;
    private TextView langView;
    private IconView avatarView;
    private LinearLayout actionButtonArea;
    private UserActionButton firstButton;
    private UserActionButton lockButton;
    private UserActionButton friendshipButton;
    private UserActionButton callButton;

    /**
     * Stays 0 when there are no arguments or the key is absent; any value above 0 switches role
     * lookups from the global privilege level to the group role.
     */
    private long groupId;
    /**
     * Stays null when the host activity does not implement Callback.
     */
    Callback listener;
    SetupData setupData;

    public interface Callback {
        void onLockToggled(long userId, boolean lock);
        void onCallRequested(long userId);
        void onBlacklistToggled(long userId, String userName, String imageUrl, boolean add);
        void onBanRequested(long userId, String userName, String imageUrl, int banType);
        void onFriendshipRequested(long userId, String userName, String imageUrl);
    }

    /**
     * Serializable so it can travel in the arguments Bundle under "setup_data". In onCreateDialog,
     * friendStatus 1 disables the friendship button and 2 shows removal, flagged together with
     * role 0 enables the blacklist entry, and capability flag 2 feeds the call check.
     */
    public static class SetupData implements Serializable {
        public long userId;
        public String userName;
        public String imageUrl;
        public int countryId;
        public int capabilities;
        public int friendStatus;
        public boolean flagged;
        public boolean linkable;
    }

    // Shows the list of admin actions (blacklist, temporary ban, permanent ban) for a user
    static void showAdminOptions(UserOptionsDialog dialog, long userId) {
        // The blacklist label follows the state of setupData.userId, while the title uses the
        // userId parameter. setItems passes the tapped index to BanChoiceClickListener, so
        // reordering this array changes what each index means.
        String[] items = {
                dialog.getString(GroupManager.getInstance().isBlacklisted(dialog.setupData.userId) ?
                        R.string.blacklist_remove : R.string.blacklist_add),
                dialog.getString(R.string.ban_temporary),
                dialog.getString(R.string.ban_forever)};
        AlertDialog.Builder builder = new AlertDialog.Builder(dialog.getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle(GroupManager.getInstance().getNickname(userId, true));
        builder.setItems(items, new BanChoiceClickListener(dialog));
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    // Asks the host to flip the blacklist state of the shown user
    static void toggleBlacklist(UserOptionsDialog dialog) {
        // The requested state is the inverse of the current isBlacklisted result, and it is sent through
        // the add parameter.
        boolean add = !GroupManager.getInstance().isBlacklisted(dialog.setupData.userId);
        // For example, a user who is already blacklisted produces add = false, which asks the host
        // to remove them.
        Callback callback = dialog.listener;
        SetupData data = dialog.setupData;
        callback.onBlacklistToggled(data.userId, data.userName, data.imageUrl, add);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof Callback) {
            listener = (Callback) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Without a "setup_data" entry this is null.
            setupData = (SetupData) args.getSerializable("setup_data");
            groupId = args.getLong("dialog_for_group");
        }
    }

    /**
     * True only for an open group found under groupId where the id has member state 2, equals
     * adminId, or is a key of states; a missing or closed group gives false.
     */
    private boolean isGroupAdmin(long id) {
        Group g = GroupManager.getInstance().findGroup(groupId);
        if (g != null && g.isOpen()) {
            boolean admin = g.getMemberState(id) == 2 || (g.adminId == id);
            boolean subAdmin = g.states.containsKey(id);
            return admin || subAdmin;
        }
        return false;
    }

    // The current user may manage the target when only the current user holds a position in the group
    final boolean canManageTarget() {
        // This is always false when the group is missing or not open, since isGroupAdmin is then
        // false for both ids.
        boolean selfAdmin = isGroupAdmin(GroupManager.getInstance().getUserId());
        return selfAdmin && !isGroupAdmin(setupData.userId);
    }

    private int getRole() {
        // A role above 0 is treated below as the target holding a position, which disables the
        // lock, friendship and call buttons.
        return groupId > 0 ?
                GroupManager.getInstance().getGroupRole(setupData.userId, groupId) :
                GroupManager.getInstance().getPrivilegeLevel(setupData.userId);
    }

    private void setHeightRatio(View v, int h, float r) {
        ViewGroup.LayoutParams l = v.getLayoutParams();
        // The cast truncates. For example, a screen 2000 px tall gives the area 660 px and each
        // button 330 px, since 0.165 is half of 0.33.
        l.height = (int) (h * r);
        v.setLayoutParams(l);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.GrayDialog);

        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_public_user_options, null);
        dialogBuilder.setView(v);

        userNameView = v.findViewById(R.id.textViewUserName);
        userNameView.setText(setupData.userName);

        userIdView = v.findViewById(R.id.textViewUserId);
        AppUtils.bindRoleLabel(getActivity(), userIdView, getRole(), setupData.userId);

        // A countryId of 0 or a failed lookup leaves the flag and language views as the layout
        // defines them.
        if (setupData.countryId > 0) {
            flagView = v.findViewById(R.id.imageViewUserFlag);
            langView = v.findViewById(R.id.textViewUserLang);
            Country c = CountryLookup.find(getActivity(), setupData.countryId);
            if (c != null) {
                flagView.setImageResource(c.flagRes);
                langView.setText(c.langName);
            }
        }

        avatarView = v.findViewById(R.id.imageViewAvatar);
        avatarView.setIconBackgroundColor(Color.WHITE);
        // A blocked user keeps the plain white background with no image loaded.
        if (!GroupManager.getInstance().isBlocked(setupData.userId))
            avatarView.loadImage(setupData.imageUrl, false);

        actionButtonArea = v.findViewById(R.id.layoutUserActionButtonArea);
        firstButton = v.findViewById(R.id.userActionButtonFirst);
        lockButton = v.findViewById(R.id.userActionButtonLock);
        friendshipButton = v.findViewById(R.id.userActionButtonFriendship);
        callButton = v.findViewById(R.id.userActionButtonCall);

        // Button heights follow the screen height
        DisplayMetrics m = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(m);
        int h = m.heightPixels;
        setHeightRatio(actionButtonArea, h, 0.33f);
        setHeightRatio(firstButton, h, 0.165f);
        setHeightRatio(lockButton, h, 0.165f);
        setHeightRatio(friendshipButton, h, 0.165f);
        setHeightRatio(callButton, h, 0.165f);

        // Reused by all four button sections; each section assigns them before use.
        boolean b;
        int icon;
        String s;

        // A manager always gets the enabled admin entry. Otherwise the blacklist entry is enabled
        // only for flagged users with role 0, and it shows "remove" only when isBlacklisted is also
        // true.
        boolean by_me = canManageTarget();
        if (by_me) {
            icon = R.drawable.user_detail_admin_option;
            s = getString(R.string.admin);
            b = true;
        } else {
            b = (setupData.flagged && getRole() == 0);
            boolean blacklisted = (GroupManager.getInstance().isBlacklisted(setupData.userId) && b);
            icon = blacklisted ?
                    R.drawable.user_detail_blacklist_remove :
                    R.drawable.user_detail_blacklist_add;
            s = getString(blacklisted ? R.string.blacklist_remove : R.string.blacklist_add);
        }
        // The button is always configured, but it gets a listener only when enabled.
        firstButton.setAction(b, icon, s);
        if (b)
            firstButton.setOnClickListener(new BlacklistClickListener(UserOptionsDialog.this));

        boolean in_group = (getRole() > 0);
        boolean lockable = setupData.linkable && !in_group;
        // For example, linkable with role 0 and an existing lock shows unlock_from_user. When
        // linkable is false, the button is disabled and shows lock_to_user even if a lock exists.
        b = GroupManager.getInstance().isLockedTo(setupData.userId) && lockable;
        icon = b ?
                R.drawable.user_detail_link_remove :
                R.drawable.user_detail_link_add;
        s = getString(b ? R.string.unlock_from_user : R.string.lock_to_user);
        lockButton.setAction(lockable, icon, s);
        if (lockable)
            lockButton.setOnClickListener(new LockClickListener(UserOptionsDialog.this));

        // For example, friendStatus 2 with role 0 and a user who is not denied gives an enabled
        // remove button, while friendStatus 1 disables the button and shows the request icon.
        b = setupData.friendStatus != 1 && !in_group && GroupManager.getInstance().isNotDenied(setupData.userId);
        boolean isFriend = setupData.friendStatus == 2 && b;
        icon = isFriend ?
                R.drawable.user_detail_friendship_remove :
                R.drawable.user_detail_friendship_request;
        s = getString(isFriend ? R.string.friend_remove_title : R.string.friend_send_title);
        friendshipButton.setAction(b, icon, s);
        if (b)
            friendshipButton.setOnClickListener(new FriendshipClickListener(UserOptionsDialog.this));

        // Needs capability flag 2, a DM serial and a ready engine all at once.
        boolean can_call = AppUtils.hasFlag(setupData.capabilities, 2) && GroupManager.getInstance().hasDmSerial() && MainApp.getInstance().isEngineReady();
        // Enabled only for a target outside the group, and only when the current user has a group
        // role above 0 (or global privilege when groupId is 0) or can_call holds. For example,
        // with groupId 0, no self privilege and can_call true, the button is enabled.
        b = !in_group && ((groupId > 0 ? GroupManager.getInstance().getGroupRole(GroupManager.getInstance().getUserId(), groupId) > 0 : GroupManager.getInstance().isSelfPrivileged()) || can_call);
        s = getString(R.string.group_call_start);
        callButton.setAction(b, R.drawable.group_call_members, s);
        if (b)
            callButton.setOnClickListener(new CallClickListener(UserOptionsDialog.this));



        dialogBuilder.setNegativeButton(getString(R.string.close), null);

        return dialogBuilder.create();
    }

    @Override
    public void onPause() {
        // Undoes the setIgnoreEvents(true) from onResume, so events are ignored only while the
        // dialog is resumed; when the engine is null, the step is skipped.
        super.onPause();
        GaiaManager e = MainApp.getInstance().getEngine();
        if (e != null)
            e.setIgnoreEvents(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        GaiaManager e = MainApp.getInstance().getEngine();
        if (e != null)
            e.setIgnoreEvents(true);
    }
}
