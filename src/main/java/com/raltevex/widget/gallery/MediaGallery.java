/*
 * Shows a list of drawable ids as pages that do not swipe. setImages installs an adapter that
 * makes one ImageFragment per id. The view takes every touch for itself and feeds it only to a
 * GestureDetector, and taps and horizontal flings are reported to the hosting context. That
 * context answers by calling movePage, and nothing pages until it does.
 */
package com.raltevex.widget.gallery;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * Pager of full-size images. It does not page by itself: taps and flings go to the hosting
 * activity (an OnGalleryListener), which pages with movePage.
 */
public class MediaGallery extends ViewPager
{
	private final GestureDetector gestureDetector;

	public MediaGallery(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				// Only a context that itself implements OnGalleryListener is told. Otherwise the
				// tap is consumed and lost.
				if ( getContext() instanceof OnGalleryListener )
				{
					((OnGalleryListener) getContext()).onTap();
				}
				return true;
			}

			// Only flings more horizontal than vertical are reported. For example, velocities
			// (-1200, 300) give onSwipe(false), while (200, 900) report nothing.
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				// A fling to the right asks for the previous page.
				if ( getContext() instanceof OnGalleryListener && Math.abs(velocityX) > Math.abs(velocityY) )
				{
					((OnGalleryListener) getContext()).onSwipe(velocityX > 0);
				}
				return true;
			}
		});
	}

	public void setImages(FragmentManager fragmentManager, final ArrayList<Integer> images)
	{
		// The state adapter keeps only the saved state of pages that are off screen.
		// BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT resumes only the visible page.
		setAdapter(new FragmentStatePagerAdapter(fragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)
		{
			@Override
			public Fragment getItem(int position)
			{
				return ImageFragment.newInstance(images.get(position));
			}

			@Override
			public int getCount()
			{
				return images.size();
			}
		});
	}

	public void movePage(int delta)
	{
		// ViewPager clamps the target into 0..count-1, so a delta past either end stops at the
		// first or last page.
		setCurrentItem(getCurrentItem() + delta);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		// Taking every touch keeps the page's ImageView from getting any events.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// super.onTouchEvent is never called, so ViewPager's own drag paging never runs.
		gestureDetector.onTouchEvent(event);
		return true;
	}

	public interface OnGalleryListener
	{
		void onTap();

		void onSwipe(boolean previous);
	}

	/**
	 * One page: the drawable given in the "image" argument.
	 */
	public static class ImageFragment extends Fragment
	{
		static ImageFragment newInstance(int image)
		{
			ImageFragment fragment = new ImageFragment();
			Bundle args = new Bundle();
			// Passed as an argument so that a fragment the framework recreates still finds its
			// image.
			args.putInt("image", image);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			ImageView imageView = new ImageView(inflater.getContext());
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setImageResource(getArguments().getInt("image"));
			return imageView;
		}
	}
}
