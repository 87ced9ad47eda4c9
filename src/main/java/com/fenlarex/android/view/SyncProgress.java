/*
 * Fills a row's text view with one issue's sync progress, taken from the sync-update broadcasts.
 * prepare registers the receiver only while mContext is null, then points it at the new issue and
 * text view, so a row prepared again for another issue keeps one registration. resetReceiver
 * unregisters through the stored context and clears it, so a later prepare registers again.
 * Intents for other site ids are ignored; one without an issue id reads as -1.
 */
package com.fenlarex.android.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenlarex.android.services.contentmanager.Issue;
import com.fenlarex.android.services.contentmanager.impl.ServicesActivity;
import com.fenlarex.android.wsc.R;

/**
 * Writes its issue's sync progress, from the ISSUE_SYNC_UPDATE broadcasts, into a text view: the
 * percentage while downloading or unpacking, "queued" while waiting, nothing otherwise.
 */
public class SyncProgress implements IResettableReceiver
{
	/**
	 * Non-null exactly while the receiver is registered; it is also the context used to unregister
	 * it.
	 */
	private Context mContext;
	private Issue mIssue;
	private TextView mTextView;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (mIssue == null || intent.getIntExtra(ServicesActivity.KEY_ISSUE_ID, -1) != mIssue.getSiteId())
			{
				return;
			}
			final String operation = intent.getStringExtra(ServicesActivity.KEY_OPERATION_ID);
			final int progress = intent.getIntExtra(ServicesActivity.KEY_PROGRESS, 0);
			if (ServicesActivity.OPERATION_DOWNLOADING.equals(operation))
			{
				mTextView.setText(mContext.getString(R.string.sync_downloading, progress));
			}
			else if (ServicesActivity.OPERATION_UNZIPPING.equals(operation))
			{
				mTextView.setText(mContext.getString(R.string.sync_unzipping, progress));
			}
			else if (ServicesActivity.OPERATION_QUEUED.equals(operation))
			{
				mTextView.setText(R.string.sync_queued);
			}
			else
			{
				mTextView.setText("");
			}
		}
	};

	/**
	 * Clears the text and follows the issue's progress from now on.
	 */
	public void prepare(Context context, Issue issue, TextView textView)
	{
		if (mContext == null)
		{
			ContextCompat.registerReceiver(context, mReceiver, new IntentFilter(ServicesActivity.KEY_ISSUE_SYNC_UPDATE),
					ContextCompat.RECEIVER_EXPORTED);
		}
		mContext = context;
		mIssue = issue;
		mTextView = textView;
		// Clears text left from the row's previous issue until its first broadcast arrives.
		mTextView.setText("");
	}

	@Override
	public void resetReceiver()
	{
		if (mContext != null)
		{
			mContext.unregisterReceiver(mReceiver);
			mContext = null;
		}
	}
}
