/*
 * Callbacks a host activity implements to learn how the user answered or confirmed each kind of
 * request dialog.
 */
package app.request;

public interface RequestDialogListener {
	public void onFriendAnswered(long userId, boolean accepted);
	public void onBanConfirmed(long userId, int duration, long groupId);
	public void onLockAnswered(long userId, boolean accepted);
	public void onGroupCallAnswered(int groupId, boolean accepted);
	public void onBlacklistAddConfirmed(long userId);
	public void onBlacklistRemoveConfirmed(long userId);
	public void onFriendSendOrRemove(long userId, boolean send);
}
