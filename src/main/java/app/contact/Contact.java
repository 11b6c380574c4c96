/*
 * Holds one user's identity, rank, pin state, permissions and badge data. The GroupManager
 * singleton supplies blacklist and tag state when an icon is chosen, and it is also used to look
 * up a rank by id. Sorting puts pinned contacts first and then orders by upper-cased name. Only
 * unpin, resetLastSeen and the setters change a contact after it is built.
 */
package app.contact;

import androidx.annotation.NonNull;

import com.raltevex.cbip.R;
import com.raltevex.mainapp.MainApp;

import app.media.util.AppUtils;

public class Contact implements Comparable {
    protected long userId = 0;
    protected String name = "Acme";
    private String displayName;
    private int countryId = 0;
    private long lastSeen;
    private int rank = 0;
    /**
     * Set only by the constructor; unpin can clear it, but no method sets it back to true.
     */
    private boolean pinned;
    /**
     * Starts true, so a contact counts as visible until setVisible(false) is called.
     */
    private boolean visible = true;
    private int permissions = 0;
    private String iconId;
    private int badgeCount;

    public Contact(long userId, String displayName, String name, boolean pinned, long lastSeen, int rank) {
        this.userId = userId;
        this.name = name;
        this.displayName = displayName;
        this.pinned = pinned;
        this.lastSeen = lastSeen;
        this.rank = rank;
    }

    public static int getRankById(long userId) {
        // An id that GroupManager does not know gives 0, the same value as the rank field's
        // default.
        Contact c = GroupManager.getInstance().getUser(userId);
        return (c != null) ? c.rank : 0;
    }

    public String getDisplayName() {
        // Rank 2 always shows the localized friend string in place of the stored displayName, so
        // setting displayName has no visible effect for that rank.
        return rank == 2 ? MainApp.getInstance().getString(R.string.friend) : displayName;
    }

    public int getPermissions() {
        return permissions;
    }

    public String getIconId() {
        return iconId;
    }

    @Override
    public int compareTo(@NonNull Object o) {
        // The cast throws ClassCastException for a non-Contact. Upper-casing makes names that
        // differ only in case compare as 0. For example, a pinned "zed" sorts before an unpinned
        // "amy", and two unpinned contacts "amy" and "Bob" compare "AMY" with "BOB", which gives a
        // negative result.
        Contact c = (Contact) o;

        if (pinned == c.pinned) { // on same state
            return name.toUpperCase().compareTo(c.name.toUpperCase());
        } else { // different state
            return pinned ? -1 : 1; // pinned first
        }
    }

    public long getUserId() {
        return userId;
    }

    public int getCountryId() {
        return countryId;
    }

    public String getName() {
        return name;
    }

    /**
     * Blacklisted or current user gives black icons, pinned gives blue or green, others give red.
     * Privilege 1 or 2 gives a shield, except for pinned contacts, where 2 is blue and 1 is green.
     */
    public int getIconResource(final int privilege, final boolean currentUser) {
        // The tag is looked up before any branch but only picks between the two non-shield icons.
        // For example, a pinned contact with privilege 0 and the tag gets icon_zenbevel_green,
        // while the same contact when blacklisted gets icon_zenbevel_black, because the blacklist
        // check runs before the pinned check.
        boolean zenbeVel = GroupManager.getInstance().hasUserTag(userId);
        if (GroupManager.getInstance().isBlacklisted(userId) || currentUser) {
            if (privilege == 2 || privilege == 1)
                return R.drawable.icon_shield_black;
            return zenbeVel ? R.drawable.icon_zenbevel_black :
                    R.drawable.icon_circle_black;
        }

        if (pinned) {
            if (privilege == 2) return R.drawable.icon_shield_blue;
            if (privilege == 1) return R.drawable.icon_shield_green;
            return zenbeVel ?
                    R.drawable.icon_zenbevel_green :
                    R.drawable.icon_circle_green;
        } else {
            if (privilege == 2 || privilege == 1) return R.drawable.icon_shield_red;
            return zenbeVel ?
                    R.drawable.icon_zenbevel_red :
                    R.drawable.icon_circle_red;
        }
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public boolean isPinned() {
        return pinned;
    }

    public boolean isSpecial() {
        return AppUtils.hasFlag(permissions, 1) || AppUtils.hasFlag(permissions, 2);
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isVerified() {
        // Both parts must hold, so userId 2 with rank 5 is false, and userId 10 with rank 0 is
        // also false.
        return userId > 2 && rank > 0;
    }

    /**
     * A zero or negative count means no badge.
     */
    public boolean hasBadge() { return badgeCount>0; }

    public void resetLastSeen() {
        lastSeen = -100;
    }

    public void unpin() {
        pinned = false;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setPermissions(int permissions) {
        this.permissions = permissions;
    }

    public void setIconId(String iconId) {
        this.iconId = iconId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public void setBadgeCount(int bc) {
        this.badgeCount = bc;
    }
}
