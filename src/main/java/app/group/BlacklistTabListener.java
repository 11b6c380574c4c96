/*
 * Click handler that switches the given BlacklistFragment to tab 0, its blacklist.
 */
package app.group;

import android.view.View;

class BlacklistTabListener implements View.OnClickListener
{
	final BlacklistFragment fragment;

	BlacklistTabListener(BlacklistFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onClick(View tab)
	{
		fragment.showTab(0);
	}
}
