/*
 * FrameLayout that watches touches while swiping is enabled and turns horizontal drags into radius
 * changes on a map: a press shows the radius, a release or cancel hides it, and moves past a
 * threshold report a horizontal offset. The listener is cast to MapFragment, so it must be one.
 * Touches always continue on to the children.
 */
package com.raltevex.widget;

import app.group.MapFragment;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout
{
	private float density;
	private boolean swipeEnabled;
	private SwipeListener listener;
	private Point startPoint;
	private boolean dragging;

	public SwipeLayout(Context context)
	{
		super(context);
		density = context.getResources().getDisplayMetrics().density;
	}

	public void setSwipeEnabled(boolean state)
	{
		swipeEnabled = state;

		if ( state == false )
		{
			// Dropping the start point means moves after re-enabling are ignored until a new
			// press.
			startPoint = null;
		}
	}

	public void setSwipeListener(SwipeListener listener)
	{
		this.listener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		if ( swipeEnabled )
		{
			switch ( ev.getAction() )
			{
				case MotionEvent.ACTION_DOWN:
				{
					startPoint = new Point();
					startPoint.set((int) ev.getX(), (int) ev.getY());

					if ( listener != null )
					{
						((MapFragment) listener).showRadius();
					}
					break;
				}

				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
				{
					startPoint = null;
					// Clearing dragging makes the next gesture cross the 25 dp threshold again.
					dragging = false;

					if ( listener != null )
					{
						((MapFragment) listener).hideRadius();
					}
					break;
				}

				case MotionEvent.ACTION_MOVE:
				{
					if ( startPoint != null )
					{
						Point point = new Point();
						point.set((int) ev.getX(), (int) ev.getY());

						if ( listener != null )
						{
							// horizontal distance in dp
							double dx = (point.x - startPoint.x) / density;

							// A drag starts only beyond 25 dp. For example, at density 2.0 that is
							// more than 50 px. Moves are measured from the crossing point.
							if ( !dragging && Math.abs(dx) > 25 )
							{
								dragging = true;
								startPoint = point;
								dx = 0;
							}

							if ( dragging )
							{
								((MapFragment) listener).adjustRadius(dx);
							}
						}
					}
					break;
				}
			}
		}

		return super.dispatchTouchEvent(ev);
	}

	public interface SwipeListener
	{
	}
}
