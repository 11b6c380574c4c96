/*
 * The two button actions of a request dialog: positive and negative.
 */
package app.request;

public interface RequestDialogActions {
	public void onNegative();
	public void onPositive();
}
