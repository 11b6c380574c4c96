/*
 * Handles the friendship button of UserOptionsDialog by forwarding its user's details to the
 * dialog's listener and closing the dialog.
 */
package app.dialog;

import android.view.View;

class FriendshipClickListener implements View.OnClickListener {
    final UserOptionsDialog dialog;

    FriendshipClickListener(UserOptionsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (this.dialog.listener == null) {
            return;
        }
        // The listener gets setupData's id, name and image URL. With no listener, the click does
        // nothing and the dialog stays open.
        this.dialog.listener.onFriendshipRequested(this.dialog.setupData.userId, this.dialog.setupData.userName, this.dialog.setupData.imageUrl);
        this.dialog.dismiss();
    }
}
