/*
 * Base fragment that keeps the host activity only if it implements UserEventListener, and leaves
 * activity null otherwise. It reports loss of the talk connection to subclasses through
 * onDisconnected. The listener is registered in onResume and removed in onPause, so the callback
 * fires only while the fragment is resumed.
 */
package app.group;

import android.app.Activity;
import android.app.Fragment;

import com.raltevex.activity.UserEventListener;
import com.raltevex.mainapp.TalkManager;

public abstract class BaseFragment extends Fragment
{
	protected UserEventListener activity;
	private TalkManager.TalkStateListener connectionListener = new TalkManager.TalkStateListener()
	{
		@Override
		public void onStateChanged(TalkManager.TalkState state)
		{
			if (state == TalkManager.TalkState.NOT_CONNECTED)
			{
				onDisconnected();
			}
		}
	};

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		if (activity instanceof UserEventListener)
		{
			this.activity = (UserEventListener) activity;
		}
	}

	protected abstract void onDisconnected();

	@Override
	public void onPause()
	{
		super.onPause();
		TalkManager.getInstance().removeListener(connectionListener);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		TalkManager.getInstance().addListener(connectionListener);
	}

}
