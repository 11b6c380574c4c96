/*
 * Adds a pull-to-refresh list to BaseFragment; subclasses supply onRefresh. bindViews must run
 * before setRefreshEnabled or setRefreshing, because it looks up refreshLayout and listView.
 */
package app.group;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.raltevex.cbip.R;

public abstract class BaseListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener
{
	protected ListView listView;
	private SwipeRefreshLayout refreshLayout;

	protected void bindViews(View view)
	{
		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refreshLayout);
		refreshLayout.setOnRefreshListener(this);

		listView = (ListView) view.findViewById(R.id.listViewRefreshLayout);
		listView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// Refresh is enabled only when the first item is at index 0 and its top is not
				// scrolled above the list. An empty list counts as top 0. Example: first item 0
				// with top -12 disables refresh.
				int topRowVerticalPosition = (listView == null || listView.getChildCount() == 0) ? 0 : listView.getChildAt(0).getTop();
				setRefreshEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
			}
		});
	}

	protected void setRefreshEnabled(boolean enabled)
	{
		refreshLayout.setEnabled(enabled);
	}

	protected void setRefreshing(boolean show)
	{
		refreshLayout.setRefreshing(show);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Guards the case where bindViews never ran, so refreshLayout is still null.
		if (refreshLayout != null)
		{
			refreshLayout.setRefreshing(false);
			refreshLayout.destroyDrawingCache();
			refreshLayout.clearAnimation();
		}
	}
}
