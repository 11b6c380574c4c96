/*
 * Acts on the choice picked from the ban options list: it either toggles the blacklist for the
 * dialog's user or passes that user's id, name and image URL to the dialog's listener with a ban
 * type.
 */
package app.dialog;

import android.content.DialogInterface;

class BanChoiceClickListener implements DialogInterface.OnClickListener {
    final UserOptionsDialog dialog;

    BanChoiceClickListener(UserOptionsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the index of the chosen item. 0 toggles the blacklist; 1 reports
        // onBanRequested with 1, and every other index reports it with 2.
        if (which == 0) {
            UserOptionsDialog.toggleBlacklist(this.dialog);
        }
        else if (which == 1) {
            this.dialog.listener.onBanRequested(this.dialog.setupData.userId, this.dialog.setupData.userName, this.dialog.setupData.imageUrl, 1);
        }
        else {
            this.dialog.listener.onBanRequested(this.dialog.setupData.userId, this.dialog.setupData.userName, this.dialog.setupData.imageUrl, 2);
        }
    }
}
