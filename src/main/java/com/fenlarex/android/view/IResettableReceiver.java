package com.fenlarex.android.view;

/**
 * A row view that registers a broadcast receiver for its issue; the screen calls resetReceiver
 * when it is destroyed so the receiver is let go.
 */
public interface IResettableReceiver
{
	void resetReceiver();
}
