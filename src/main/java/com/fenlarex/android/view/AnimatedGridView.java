package com.fenlarex.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that records the first and last positions it shows, so an adapter can animate the
 * rows that come into view. The range is updated after each layout and scroll, once the new rows
 * have been bound.
 */
public class AnimatedGridView extends GridView
{
	public int mFirstPosition;
	public int mLastPosition;

	public AnimatedGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		// AbsListView calls this at the end of every layout and scroll step
		super.onScrollChanged(l, t, oldl, oldt);
		mFirstPosition = getFirstVisiblePosition();
		mLastPosition = getLastVisiblePosition();
	}
}
