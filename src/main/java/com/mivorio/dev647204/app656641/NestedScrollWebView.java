/*
 * Makes a WebView take part in support-library nested scrolling, so an enclosing nested scrolling
 * parent can react to its vertical drags. Every NestedScrollingChild method hands off to one
 * NestedScrollingChildHelper, which init creates and both constructors call. onTouchEvent starts a
 * vertical nested scroll on press. It offers each move's delta to the parent before and after the
 * page's own share, and stops the nested scroll when the gesture ends.
 */
package com.mivorio.dev647204.app656641;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView
	extends WebView
	implements NestedScrollingChild
{
	private NestedScrollingChildHelper childHelper;
	private int lastMotionY;
	/**
	 * Reused on each move; index 1 receives the vertical pixels the parent consumed in pre-scroll.
	 */
	private final int[] scrollConsumed;
	/**
	 * Reused on each move; index 1 receives how far this view moved in its window during a
	 * dispatch.
	 */
	private final int[] scrollOffset = new int[2];
	public static final String TAG = NestedScrollWebView.class.getSimpleName();
	/**
	 * Total vertical window shift over the current gesture, reset on each press.
	 */
	private int nestedOffsetY;
	
	public NestedScrollWebView(Context paramContext, AttributeSet paramAttributeSet, int paramInt)
	{
		super(paramContext, paramAttributeSet, paramInt);
		scrollConsumed = new int[2];
		init();
	}
	
	public NestedScrollWebView(Context paramContext, AttributeSet paramAttributeSet)
	{
		super(paramContext, paramAttributeSet);
		scrollConsumed = new int[2];
		init();
	}
	
	private void init()
	{
		// Must come before setNestedScrollingEnabled, which calls into the helper.
		childHelper = new NestedScrollingChildHelper(this);
		setNestedScrollingEnabled(true);
	}
	
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed)
	{
		return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}
	
	public boolean dispatchNestedPreFling(float velocityX, float velocityY)
	{
		return childHelper.dispatchNestedPreFling(velocityX, velocityY);
	}
	
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow)
	{
		return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}
	
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow)
	{
		return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
	}
	
	public boolean hasNestedScrollingParent()
	{
		return childHelper.hasNestedScrollingParent();
	}
	
	public boolean isNestedScrollingEnabled()
	{
		return childHelper.isNestedScrollingEnabled();
	}
	
	public boolean onTouchEvent(MotionEvent motionEvent)
	{
		boolean b = false;
		MotionEvent motionEventClone = MotionEvent.obtain(motionEvent);
		int action = MotionEventCompat.getActionMasked(motionEvent);
		// Action 0 is ACTION_DOWN, so each new gesture starts with no accumulated shift.
		if(action == 0) nestedOffsetY = 0;
		// Raw y is read before the shift below, so lastMotionY stays in unshifted coordinates.
		int y = (int) motionEvent.getY();
		motionEvent.offsetLocation((float) 0, (float) nestedOffsetY);
		switch(action)
		{
			case 0:
			{
				lastMotionY = y;
				// 2 is the vertical scroll axis.
				startNestedScroll(2);
				b = super.onTouchEvent(motionEvent);
				break;
			}
			case 2:
			{
				// Let the nested scrolling parent consume part of the move first, then pass on the rest
				int deltaY = lastMotionY - y;
				// Example: lastMotionY 500 and y 480 give deltaY 20; if the parent takes 8, 12 is
				// left for the page.
				if(dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset))
				{
					deltaY -= scrollConsumed[1];
					motionEventClone.offsetLocation((float) 0, (float) scrollOffset[1]);
					nestedOffsetY += scrollOffset[1];
				}
				int scrollY = getScrollY();
				// Removing the window shift keeps the next delta measured against the moved view.
				lastMotionY = y - scrollOffset[1];
				// The page cannot scroll above 0. Example: deltaY -30 with scrollY 10 gives
				// scrollTarget 0, so the page uses -10 and -20 goes to the parent as unconsumed.
				int scrollTarget = Math.max(0, scrollY + deltaY);
				int unconsumedY = deltaY - (scrollTarget - scrollY);
				if(dispatchNestedScroll(0, scrollTarget - scrollY, 0, unconsumedY, scrollOffset))
				{
					lastMotionY -= scrollOffset[1];
					motionEventClone.offsetLocation((float) 0, (float) scrollOffset[1]);
					nestedOffsetY += scrollOffset[1];
				}
				b = super.onTouchEvent(motionEventClone);
				motionEventClone.recycle();
				break;
			}
			// Up, cancel and secondary pointer down or up all end the nested scroll.
			case 1:
			case 3:
			case 5:
			case 6:
			{
				stopNestedScroll();
				b = super.onTouchEvent(motionEvent);
				break;
			}
			default:
				break;
		}
		return b;
	}
	
	public void setNestedScrollingEnabled(boolean enabled)
	{
		childHelper.setNestedScrollingEnabled(enabled);
	}
	
	public boolean startNestedScroll(int axes)
	{
		return childHelper.startNestedScroll(axes);
	}
	
	public void stopNestedScroll()
	{
		childHelper.stopNestedScroll();
	}
}
