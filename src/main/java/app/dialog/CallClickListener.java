/*
 * Handles the call button of UserOptionsDialog by passing its user id to the dialog's listener and
 * then closing the dialog.
 */
package app.dialog;

import android.view.View;

class CallClickListener implements View.OnClickListener {
    final UserOptionsDialog dialog;

    CallClickListener(UserOptionsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (this.dialog.listener == null) {
            return;
        }
        // Only the user id is passed. With no listener, the dialog stays open.
        this.dialog.listener.onCallRequested(this.dialog.setupData.userId);
        this.dialog.dismiss();
    }
}
