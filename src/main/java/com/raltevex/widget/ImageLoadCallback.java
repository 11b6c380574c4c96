/*
 * Picasso callback that records on the owning IconView whether the load succeeded and, on success,
 * redraws its corner mask.
 */
package com.raltevex.widget;

import com.squareup.picasso.Callback;

class ImageLoadCallback implements Callback
{
	final IconView iconView;

	ImageLoadCallback(IconView view)
	{
		iconView = view;
	}

	@Override
	public void onError()
	{
		iconView.loaded = false;
	}

	@Override
	public void onSuccess()
	{
		iconView.loaded = true;
		iconView.drawMask();
	}
}
