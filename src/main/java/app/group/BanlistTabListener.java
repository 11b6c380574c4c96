/*
 * Click handler that switches the given BlacklistFragment to tab 1, its banlist.
 */
package app.group;

import android.view.View;

class BanlistTabListener implements View.OnClickListener
{
	final BlacklistFragment fragment;

	BanlistTabListener(BlacklistFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onClick(View tab)
	{
		fragment.showTab(1);
	}

}
