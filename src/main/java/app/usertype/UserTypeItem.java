/*
 * Pairs a user type's display label with its icon drawable resource.
 */
package app.usertype;

public class UserTypeItem {

	protected String label;
	protected int iconResId;

	public UserTypeItem(String label, int resourceId) {
		super();
		this.label = label;
		this.iconResId = resourceId;
	}
}
