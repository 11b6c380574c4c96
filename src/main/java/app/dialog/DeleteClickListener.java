package app.dialog;

import android.view.View;

class DeleteClickListener implements View.OnClickListener {
    final UserOptionsDialog dialog;

    DeleteClickListener(UserOptionsDialog dialog) {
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
