/*
 * Handles the lock button of UserOptionsDialog: it asks the GroupManager singleton whether it is
 * locked to the dialog's user and requests the opposite state.
 */
package app.dialog;

import android.view.View;

import app.contact.GroupManager;

class LockClickListener implements View.OnClickListener {
    final UserOptionsDialog dialog;

    LockClickListener(UserOptionsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // With no listener, the click is ignored and the dialog stays open.
        if (this.dialog.listener == null) {
            return;
        }
        UserOptionsDialog.Callback callback = this.dialog.listener;
        long userId = this.dialog.setupData.userId;
        // lock is true when isLockedTo returns false for this user id. The dialog closes
        // after the callback.
        boolean lock = !GroupManager.getInstance().isLockedTo(this.dialog.setupData.userId);
        callback.onLockToggled(userId, lock);
        this.dialog.dismiss();
    }
}
