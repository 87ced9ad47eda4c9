package com.fenlarex.android.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.Issue;
import com.fenlarex.android.services.contentmanager.LocalIssue;
import com.fenlarex.android.services.contentmanager.impl.NoExternalStorageException;
import com.fenlarex.android.services.contentmanager.impl.ServicesActivity;
import com.fenlarex.android.wsc.R;

/**
 * Shows its issue's sync state (unsynced, queued, syncing, complete), kept up to date from the
 * ISSUE_SYNC_UPDATE broadcasts. A click offers the sync dialog for an unsynced issue, the remove
 * dialog for a complete one and the resync dialog while it is queued or syncing.
 */
public class SyncButton extends ImageButton implements IResettableReceiver, View.OnClickListener
{
	private ServicesActivity mActivity;
	private Issue mIssue;
	private String mOperation;
	private boolean mRegistered;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (mIssue != null && intent.getIntExtra(ServicesActivity.KEY_ISSUE_ID, -1) == mIssue.getSiteId())
			{
				showOperation(intent.getStringExtra(ServicesActivity.KEY_OPERATION_ID));
			}
		}
	};

	public SyncButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// A focusable child would keep the grid from reporting clicks on its row
		setFocusable(false);
		setOnClickListener(this);
	}

	/**
	 * Shows the issue's current state and follows its updates from now on.
	 */
	public void prepare(ServicesActivity activity, Issue issue)
	{
		mActivity = activity;
		mIssue = issue;

		LocalIssue localIssue = null;
		try
		{
			localIssue = ContentManagerFactory.getContentManager().retrieveLocalIssue(issue, false, activity);
		}
		catch (NoExternalStorageException e)
		{
			// nothing is stored
		}
		if (localIssue != null && localIssue.fullySynced())
		{
			showOperation(ServicesActivity.OPERATION_COMPLETE);
		}
		else if (localIssue != null || (ServicesActivity.mSyncService != null
				&& ServicesActivity.mSyncService.isIncludedInLocalSyncPreferences(issue)))
		{
			showOperation(ServicesActivity.OPERATION_QUEUED);
		}
		else
		{
			showOperation(ServicesActivity.OPERATION_UNSYNCED);
		}

		if (!mRegistered)
		{
			ContextCompat.registerReceiver(activity, mReceiver, new IntentFilter(ServicesActivity.KEY_ISSUE_SYNC_UPDATE),
					ContextCompat.RECEIVER_EXPORTED);
			mRegistered = true;
		}
	}

	private void showOperation(String operation)
	{
		mOperation = operation;
		if (ServicesActivity.OPERATION_COMPLETE.equals(operation))
		{
			setImageResource(R.drawable.ic_action_sync_on);
		}
		else if (ServicesActivity.OPERATION_QUEUED.equals(operation))
		{
			setImageResource(R.drawable.ic_action_sync_queued);
		}
		else if (ServicesActivity.OPERATION_UNSYNCED.equals(operation))
		{
			setImageResource(R.drawable.ic_action_sync_off);
		}
		else
		{
			setImageResource(R.drawable.ic_action_sync_progress);
		}
	}

	@Override
	public void onClick(View view)
	{
		if (ServicesActivity.OPERATION_UNSYNCED.equals(mOperation))
		{
			mActivity.showSyncDialogForIssue(mIssue);
		}
		else if (ServicesActivity.OPERATION_COMPLETE.equals(mOperation))
		{
			mActivity.showDeleteSyncDialogForIssue(mIssue);
		}
		else
		{
			mActivity.showResyncDialogForLatestIssue(mIssue);
		}
	}

	@Override
	public void resetReceiver()
	{
		if (mRegistered)
		{
			mActivity.unregisterReceiver(mReceiver);
			mRegistered = false;
		}
	}
}
