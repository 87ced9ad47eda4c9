/*
 * Base activity that starts the sync service and binds to it and to PurchaseService from onStart,
 * then shows subscription alerts and issue sync dialogs. Subscription messages arrive two ways:
 * right after PurchaseService binds, and through the status broadcast while the activity is
 * resumed. Both paths call retrievePendingSubscriptionMessage, so each queued message is shown at
 * most once across them. Dialog actions add or remove issues through the bound SyncService and do
 * nothing while it is unbound.
 */
package com.fenlarex.android.services.contentmanager.impl;

import android.app.AlertDialog;
import android.app.BackgroundServiceStartNotAllowedException;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.fenlarex.android.androidpaper.BaseActivity;
import com.fenlarex.android.services.contentmanager.Issue;
import com.fenlarex.android.wsc.R;

public class ServicesActivity extends BaseActivity {

    public static final String KEY_SYNC_UPDATE = "SYNC_UPDATE";
    public static final String KEY_ISSUE_SYNC_UPDATE = "ISSUE_SYNC_UPDATE";
    public static final String KEY_ISSUE_ID = "ISSUE_ID";
    public static final String KEY_PROGRESS = "PROGRESS";
    public static final String KEY_OPERATION_ID = "OPERATION_ID";

    public static final String OPERATION_UNSYNCED = "UNSYNCED";
    public static final String OPERATION_QUEUED = "QUEUED";
    public static final String OPERATION_COMPLETE = "COMPLETE";
    public static final String OPERATION_DOWNLOADING = "DOWNLOADING";
    public static final String OPERATION_UNZIPPING = "UNZIPPING";

    private static final String TAG = "ServicesActivity";

    /**
     * This field is static, so all ServicesActivity instances share it. Each connection sets it to
     * the service it binds, while any disconnect clears it for all of them.
     */
    public static SyncService mSyncService;
    /**
     * Set when the purchase service binds and null before that and after a disconnect; subclasses
     * read it through getPurchaseService.
     */
    private PurchaseService mPurchaseService = null;
    private ServiceConnection mSyncServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mSyncService = ((SyncService.LocalBinder)binder).getSyncService();
        }
        public void onServiceDisconnected(ComponentName name) {
           mSyncService = null;
        }
    };
    private ServiceConnection mPurchaseServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mPurchaseService = ((PurchaseService.LocalBinder)binder).getPurchaseService();
            // A message queued before binding is shown as soon as the binding completes.
            onPurchaseServiceAvailable(mPurchaseService);
        }
        public void onServiceDisconnected(ComponentName name) {
            mPurchaseService = null;
        }
    };

    private BroadcastReceiver subscriptionStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts that arrive before the purchase service is bound are ignored here; the
            // message stays queued for onPurchaseServiceAvailable.
            if (intent.getAction().equals(PurchaseService.KEY_SUBSCRIPTION_STATUS)) {
                if(mPurchaseService != null) {
                    String message = mPurchaseService.retrievePendingSubscriptionMessage();
                    if (message != null) {
                        showSubscriptionStatusMessage(message);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starting the service, not only binding it, keeps SyncService running outside binds. When
        // the platform refuses a background start, the refusal is logged and the bind in onStart
        // still goes ahead.
        try {
            startService(new Intent(this, SyncService.class));
        } catch (BackgroundServiceStartNotAllowedException e) {
            Log.w(TAG, "Failed to start sync service.");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Intent intent = new Intent(this, SyncService.class);
        // BIND_AUTO_CREATE creates each service if it is not running, so PurchaseService's
        // onCreate work starts on the first bind.
        bindService(intent, mSyncServiceConnection, Context.BIND_AUTO_CREATE);

        intent = new Intent(this, PurchaseService.class);
        bindService(intent, mPurchaseServiceConnection, Context.BIND_AUTO_CREATE);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed; onPause undoes it.
        registerSubscriptionStatusReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregisters the receiver that onResume registered.
        if (subscriptionStatusReceiver != null) {
            unregisterReceiver(subscriptionStatusReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Both unbinds share one try, so an IllegalArgumentException from the first skips the
        // second.
        try {
            unbindService(mSyncServiceConnection);
            unbindService(mPurchaseServiceConnection);
        } catch (IllegalArgumentException e) {
            // no problem
        }
    }

    /**
     * The default shows any queued message; subclasses may override it to react to the binding.
     */
    protected void onPurchaseServiceAvailable(PurchaseService purchaseService) {
        String message = purchaseService.retrievePendingSubscriptionMessage();
        if (message != null) {
            showSubscriptionStatusMessage(message);
        }
    }

    protected PurchaseService getPurchaseService() {
        return mPurchaseService;
    }

    private void registerSubscriptionStatusReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PurchaseService.KEY_SUBSCRIPTION_STATUS);

        // ContextCompat requires an explicit export flag for the receiver; this one passes
        // RECEIVER_EXPORTED.
        ContextCompat.registerReceiver(
            this,
            this.subscriptionStatusReceiver,
            intentFilter,
            ContextCompat.RECEIVER_EXPORTED
        );
    }

    /**
     * Does nothing while the sync service is not bound; mSyncService is null before connection and
     * after a disconnect.
     */
    private void addIssueToSyncList(Issue issue) {
        if (mSyncService != null) mSyncService.addToLocalSyncPreferences(issue);
    }

    private void removeIssueFromSyncList(Issue issue) {
        if (mSyncService != null) mSyncService.removeIssueSync(issue);
    }


    /**
     * Confirm adds the issue to sync through addIssueToSyncList; No dismisses the dialog.
     */
    public void showSyncDialogForIssue(final Issue issue) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.manual_sync)
                .setCancelable(true)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        addIssueToSyncList(issue);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setTitle(issue.getName())
                .setIcon(com.fenlarex.android.db.R.drawable.icon);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Confirm removes the issue from syncing; No only dismisses.
     */
    public void showDeleteSyncDialogForIssue(final Issue issue) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.remove_issue)
                .setCancelable(true)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        removeIssueFromSyncList(issue);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setTitle(issue.getName())
                .setIcon(com.fenlarex.android.db.R.drawable.icon);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Confirm removes the issue, then re-adds it 5000 ms later on a Handler for the UI thread. If
     * the sync service is unbound by then, the re-add is skipped.
     */
    public void showResyncDialogForLatestIssue(final Issue issue) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.manual_resync)
                .setCancelable(true)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        removeIssueFromSyncList(issue);

                        // Re-add the issue after a short delay

                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                addIssueToSyncList(issue);
                            }
                        }, 5000);

                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setTitle(issue.getName())
                .setIcon(com.fenlarex.android.db.R.drawable.icon);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Manage opens the Play subscriptions page; Cancel dismisses.
     */
    private void showSubscriptionStatusMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(R.string.manage, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showGooglePlaySubscriptions();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setTitle("Subscription")
                .setIcon(com.fenlarex.android.db.R.drawable.icon);

        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * If no app can handle the view intent, the exception is printed and nothing is shown.
     */
    private void showGooglePlaySubscriptions() {
        try {
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/account/subscriptions")
            ));
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

}
