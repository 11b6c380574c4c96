/*
 * Handles the blacklist button of UserOptionsDialog, choosing by the dialog's rights over its user
 * between the ban choice list and a direct toggle.
 */
package app.dialog;

import android.view.View;

class BlacklistClickListener implements View.OnClickListener {
    final UserOptionsDialog dialog;

    BlacklistClickListener(UserOptionsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // With no listener, the button does nothing and the dialog stays open.
        if (this.dialog.listener == null) {
            return;
        }
        // With rights over the target, this opens the ban choices; otherwise it toggles the
        // blacklist directly. The dialog closes either way.
        if (this.dialog.canManageTarget()) {
            UserOptionsDialog.showAdminOptions(this.dialog, this.dialog.setupData.userId);
        }
        else {
            UserOptionsDialog.toggleBlacklist(this.dialog);
        }
        this.dialog.dismiss();
    }
}
