/*
 * Implemented by the host activity; both InfoDialog variants look for it with instanceof.
 */
package app.dialog;

/**
 * Host of an InfoDialog, told when its OK button is pressed.
 */
public interface InfoDialogListener {
    void onOk();
}
