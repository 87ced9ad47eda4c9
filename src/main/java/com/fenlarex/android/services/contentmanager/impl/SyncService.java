/*
 * Runs a background Android service that keeps a set of content issues downloaded to local
 * storage. The set is the server's auto-sync list merged with issues the user picked, and both
 * lists are persisted in SharedPreferences as delimited strings. A single low-priority thread,
 * started from the first onStartCommand, runs performSync. That loop waits for credentials and
 * wi-fi, then every five seconds moves queued issues from mIssuesWaiting into mIssuesToSync, drops
 * those already synced or flagged for removal, and downloads each one either as a resumable zip
 * unpacked into per-page files or page by page. Bound clients and the broadcast receivers call the
 * public methods from other threads, and these share the waiting, to-sync and to-remove lists with
 * the sync thread. Progress and pause reasons appear in one notification and go out as broadcasts;
 * dismissing that notification sends a cancel or hide request back through SyncBroadcastReceiver
 * to onStartCommand.
 */
package com.fenlarex.android.services.contentmanager.impl;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.fenlarex.android.services.ProgressResponseBody;
import com.fenlarex.android.services.ReceiverManager;
import com.fenlarex.android.services.contentmanager.ConnectionConfig;
import com.fenlarex.android.services.contentmanager.ConnectionConfigKey;
import com.fenlarex.android.services.contentmanager.ContentKey;
import com.fenlarex.android.services.contentmanager.ContentManager;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.Credentials;
import com.fenlarex.android.services.contentmanager.ImageSpec;
import com.fenlarex.android.services.contentmanager.Issue;
import com.fenlarex.android.services.contentmanager.LocalIssue;
import com.fenlarex.android.services.contentmanager.PageSpec;
import com.fenlarex.android.services.contentmanager.SyncIssueListKey;
import com.fenlarex.android.services.contentmanager.SynchronousContentDownloader;
import com.fenlarex.android.wsc.R;
import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okio.BufferedSink;
import okio.Okio;

public class SyncService extends Service {

    private final static String TAG = "SyncService";

    /**
     * One SharedPreferences file holds both persisted issue lists and the installation-registered
     * flag.
     */
    private static final String PREFERENCES_FILENAME = "SyncServicePreferences";
    private static final String SYNC_MANAGER_LOCAL_PREFERENCE_LIST_DEFAULTS_KEY = "SyncManagerLocalPreferenceList";
    private static final String SYNC_MANAGER_ISSUE_AUTOSYNC_LIST_DEFAULTS_KEY = "SyncManagerIssueAutoSyncList";
    /**
     * Ends each encoded issue in a stored list, and readSyncPreferenceListFromDefaults splits the
     * whole value on it. String.split takes it as a regex, which matches literally because it has
     * no special characters, so encoded issue text must not contain it.
     */
    private static final String PREFERENCES_ISSUE_AND_TITLE_SEPERATOR = "--:--";
    private static final String PREFERENCES_KEY_INSTALLATION_REGISTERED = "installationRegistered";

    /**
     * 60,000 ms; performSync compares the server's sync throttle against this to decide whether to
     * show the overload toast.
     */
    private static final long OVERLOAD_WARNING_THROTTLE_THRESHOLD = 1000 * 60;
    /**
     * A local issue whose sync version is below this is reset to zero downloaded pages and stamped
     * with this value, unless it was downloaded unrestricted and is now restricted.
     */
    private static final int CURRENT_SYNC_VERSION = 1;

    /**
     * Pause reasons passed to updateSyncStatus, which maps each one to a string resource for the
     * paused notification.
     */
    public static final int SYNC_PAUSED_WIFI = 1;
    public static final int SYNC_PAUSED_DISK_SPACE = 2;
    public static final int SYNC_PAUSED_CREDENTIALS = 3;
    public static final int SYNC_PAUSED_LOCAL_STORE_DISABLED = 4;

    /**
     * Operation codes shared by notifyUserSyncProgress and broadcastIssueSyncUpdate; the latter
     * maps them to ServicesActivity operation strings.
     */
    private static final int STATUS_DOWNLOADING = 1;
    private static final int STATUS_UNZIPPING = 2;
    private static final int STATUS_COMPLETE = 3;
    private static final int STATUS_UNSYNCED = 4;
    private static final int STATUS_QUEUED = 5;


    /**
     * Progress, paused and completion notifications all use this one id, so each notify replaces
     * the previous one and a cancel clears whichever is shown.
     */
    public static final int SYNC_STATUS_NOTIFICATION_ID = 0;

    public final String CHANNEL_ID = "001";

    /**
     * Set in onCreate and by updateWifiInfo. The sync loop checks it before each network request
     * and turns false into an IOException, and sleepForWifi blocks until it is true.
     */
    private boolean mIsWifiAvailable = false;
    private boolean mRetriggered = false;

    private ContentManager mContentManager;

    /**
     * Local record of the issue the sync thread is working on. It is reset to null after each
     * cycle, and removeIssueSync reads it to avoid flagging the issue being downloaded.
     */
    private LocalIssue mSyncingLocalIssue;

    /* Issue the user asked to remove; when the sync loop reaches it, its sync notification is cancelled
     * and this is set back to null.
     */
    private Issue m_iRemoveIssue = null;

    /**
     * The last auto-sync list downloaded from the server; null when that download failed.
     */
    private List<Issue> m_ltSyncIssues = new LinkedList<Issue>();
    /**
     * Issues the user picked, persisted under the local preference key and merged into every sync
     * list.
     */
    private List<Issue> m_ltLocalSyncPreferences = new LinkedList<Issue>();
    /**
     * The sync thread's working queue. Notifications count it, and updateSyncStatus shows nothing
     * while it is empty.
     */
    private List<Issue> mIssuesToSync = new LinkedList<Issue>();
    /**
     * Fed by addToLocalSyncPreferences and repopulate from other threads; the sync thread drains
     * it into mIssuesToSync at the start of each cycle.
     */
    private List<Issue> mIssuesWaiting;
    /**
     * Issues the sync loop must skip. It is cleared after the first filtering pass of each cycle,
     * so later requests are only caught by the check inside the download loop.
     */
    private List<Issue> mIssuesToRemove;
    private Thread mSyncThread;

    /**
     * Ends performSync's outer loop. onDestroy and a null start intent set it; onBind clears it.
     */
    private boolean mIsShuttingDown = false;
    private ReceiverManager mReceivermanager;
    /**
     * Shown as the notification time; reset whenever a cycle starts with issues to sync.
     */
    private long mStartedWhen = System.currentTimeMillis();

    /**
     * The wait list is synchronized because other threads add to it while the sync thread drains
     * it.
     */
    public SyncService() {
    	mSyncThread = null;
    	mIssuesWaiting = Collections.synchronizedList(new LinkedList<Issue>());
    	mIssuesToRemove = new LinkedList<Issue>();
	}

    /**
     * Creates the channel first so that later notifications have one. Both receivers are
     * registered only when ReceiverManager.init returns non-null. m_ltSyncIssues starts empty, so
     * getSyncIssueList returns an empty list on wi-fi until the first server download.
     */
    @Override 
    public void onCreate() {

        super.onCreate();
        customNotificationChannel();
        // register the notification broadcast receiver
        if ((mReceivermanager = ReceiverManager.init(this)) != null) {
            IntentFilter syncFilter = new IntentFilter();
            // These actions match the ones set on the delete intents of the progress and paused
            // notifications.
            syncFilter.addAction("notification_cancelled");
            syncFilter.addAction("notification_hidden");
            mReceivermanager.registerReceiver(syncBroadcastReceiver, syncFilter, Context.RECEIVER_EXPORTED);
            // setup the connectivity broadcast receiver..
            final IntentFilter connectivityIntentFilter = new IntentFilter();
            connectivityIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            mReceivermanager.registerReceiver(m_brConnectivity, connectivityIntentFilter, Context.RECEIVER_EXPORTED);
        }

        mContentManager = ContentManagerFactory.getContentManager();
        // Initial wi-fi state. After this, connectivity broadcasts and sleepForWifi keep it
        // current.
        mIsWifiAvailable = mContentManager.getConnectionManager(this).isOnWiFi();

        m_ltLocalSyncPreferences = readSyncPreferenceListFromDefaults(SYNC_MANAGER_LOCAL_PREFERENCE_LIST_DEFAULTS_KEY);
        m_ltSyncIssues = new LinkedList<>();

    }
	
    @Override
    public void onDestroy() {
    	// The interrupt cuts short any sleepNoException wait, so the sync thread reaches the
    	// mIsShuttingDown check sooner.
    	super.onDestroy();
        // The sync loop ends with the service.
        mIsShuttingDown = true;
        if (mSyncThread != null) mSyncThread.interrupt();
        if (mReceivermanager != null) {
            mReceivermanager.unregisterReceiver(syncBroadcastReceiver);
            mReceivermanager.unregisterReceiver(m_brConnectivity);
        }

        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(SyncService.SYNC_STATUS_NOTIFICATION_ID);
    }
    
    /**
     * Returns START_STICKY, so the system may restart the service after killing it; in that case
     * the intent is null.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {

    	// no intent: stop the sync loop
    	if (intent == null) {
    		
        	mIsShuttingDown = true;
        	
    	} else if (intent.getExtras() != null) {
    		
    		// check if we need to cancel the syncing etc
    		boolean userRequestedCancel = 
    			intent.getExtras().getBoolean("request_cancel", false);

            // A cancel is honoured only while issues are queued. The interrupt wakes the sync
            // thread, and the caller then sleeps five seconds; if that sleep is interrupted, the
            // service stops itself.
            if (userRequestedCancel && (mIssuesToSync.size() > 0)) {

            	mUserRequestCancel = true;
            	
            	if (mSyncThread != null) {

                    mSyncThread.interrupt();
                    
                    try { Thread.sleep(5000); } catch (InterruptedException ex) { stopSelf(); }
                    
                }

            }

            // While this is set, updateSyncStatus shows no paused notification; the next
            // notifyUserSyncProgress call clears it.
            if (intent.getExtras().getBoolean("request_hide", false)) {
            	mHideStatusNotifications = true;
            }

    	}

        // Only start sync thread if it has never been started before
        if (!mServiceStarted) {
            // Ensures beginSync runs once per service instance, however many start commands
            // arrive.
            mServiceStarted = true;
            
            beginSync();
        }
        
        return START_STICKY;
    }
    
    /**
     * Hands the service instance to in-process clients, which then call the public methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public SyncService getSyncService() { return SyncService.this; }
    }
    
    private final IBinder m_ib = new LocalBinder();

    public IBinder onBind(Intent intent) {

        // Binding revives a service whose loop flag was set by a null restart intent, as long as
        // the sync thread has not yet left its loop.
        mIsShuttingDown = false;

        return m_ib;
    }
    
    public boolean onUnbind(Intent intent) { return super.onUnbind(intent); }

    /**
     * Must be synchronized because notify needs the monitor. The interrupt ends the current sleep
     * so the next step starts at once. This requires beginSync to have run, since mSyncThread is
     * dereferenced.
     */
    public synchronized void retriggerSync() {
        mRetriggered = true;
        notify();
        mSyncThread.interrupt();
    }

    /**
     * Persists and broadcasts only when the issue is new to the preferences. It queues the issue
     * only if it is neither already in the queue nor waiting, takes it off the remove list, and
     * always broadcasts QUEUED.
     */
    public void addToLocalSyncPreferences(Issue iIssue) {
        // add this issue to the preferences list.
        if (m_ltLocalSyncPreferences.contains(iIssue) == false) {
            m_ltLocalSyncPreferences.add(iIssue);
            writeSyncPreferenceListToDefaults(m_ltLocalSyncPreferences,
                    SYNC_MANAGER_LOCAL_PREFERENCE_LIST_DEFAULTS_KEY);
            broadcastSyncUpdate();
        }

        // add the issue to list to sync if its not there
        if (!mIssuesToSync.contains(iIssue) && !mIssuesWaiting.contains(iIssue)) {
            mIssuesWaiting.add(iIssue);
            // The sync loop skips all work while the cancel flag is set, so adding an issue
            // resumes syncing.
            mUserRequestCancel = false;
        }

        // if its on the remove list, take it off.
        if (mIssuesToRemove.contains(iIssue)) mIssuesToRemove.remove(iIssue);
        broadcastIssueSyncUpdate(iIssue, STATUS_QUEUED, 0);
    }
    
    /**
     * Persists the shortened list right away. It sends no broadcast, unlike the add path.
     */
    public void removeFromLocalSyncPreferences(Issue iIssue) {
        m_ltLocalSyncPreferences.remove(iIssue);
        writeSyncPreferenceListToDefaults(m_ltLocalSyncPreferences, SYNC_MANAGER_LOCAL_PREFERENCE_LIST_DEFAULTS_KEY);
    }
    
    /**
     * Acts only on issues the user picked; issues that come only from the server list return
     * immediately.
     */
    public void removeIssueSync(Issue iIssue) {

        if (!m_ltLocalSyncPreferences.contains(iIssue)) return; 
        
    	removeFromLocalSyncPreferences(iIssue);

        // Don't flag issue as removed if it's currently downloading, or sitting in mIssuesToSync
        LocalIssue liSyncingIssue = mSyncingLocalIssue;

        if (liSyncingIssue == null || !liSyncingIssue.getIssue().equals(iIssue)) {

            // An issue already in mIssuesToSync is not flagged here, and duplicates on the remove
            // list are avoided.
            if (!mIssuesToSync.contains(iIssue) && !mIssuesToRemove.contains(iIssue)) {
                mIssuesToRemove.add(iIssue);
            }

            if (mIssuesWaiting.contains(iIssue)) {
                mIssuesWaiting.remove(iIssue);
            }
        }

        // the sync loop sets this back to null once it reaches the issue.
        m_iRemoveIssue = iIssue;

    	LocalIssue liToDelete = null;
    	
        try {
            liToDelete = findLocalIssueFromIssue(iIssue);
        } catch (NoExternalStorageException e) {
            liToDelete = null;
        }
        
        // The stored copy is deleted right away when one is found; missing external storage is
        // treated as no copy.
        if (liToDelete != null) mContentManager.removeLocalIssue(liToDelete.getIssue(), this);

        broadcastSyncUpdate();
        broadcastIssueSyncUpdate(iIssue, STATUS_UNSYNCED, 0);
    }
    
    public boolean isIncludedInLocalSyncPreferences(Issue iIssue) {
        return m_ltLocalSyncPreferences.contains(iIssue);
    }

    /**
     * Passes false, where the sync loop passes true to the same call.
     */
    private LocalIssue findLocalIssueFromIssue(Issue iIssue) throws NoExternalStorageException {
    	
    	return mContentManager.retrieveLocalIssue(iIssue, false, this);

    }
    
    /**
     * Downloads the server list synchronously. On success it persists that list under the
     * auto-sync key for offline use and puts it first. On failure it returns null when asked,
     * otherwise only the local picks. Duplicates are kept: server [A,B] and local [B,C] give
     * [A,B,B,C].
     */
    private List<Issue> getIssuesToSyncList(boolean nullOnFailure) {
        SynchronousContentDownloader scdDownloader = new SynchronousContentDownloader(mContentManager);
        
        m_ltSyncIssues = (List<Issue>)scdDownloader.downloadContent(new SyncIssueListKey(), false, this);
        
        List<Issue> ltMerged = new LinkedList<Issue>();
        
        if (m_ltSyncIssues != null) {
            writeSyncPreferenceListToDefaults(m_ltSyncIssues, SYNC_MANAGER_ISSUE_AUTOSYNC_LIST_DEFAULTS_KEY);
            ltMerged.addAll(m_ltSyncIssues);
        } else if (nullOnFailure) { 
            return null;
        }

        ltMerged.addAll(m_ltLocalSyncPreferences);
        
        return ltMerged;
    }
    
    /**
     * Without wi-fi this returns the list persisted by the last successful download. Otherwise it
     * returns a copy of the in-memory list, or an empty list after a failed download.
     */
    public List<Issue> getSyncIssueList() {
        if (mIsWifiAvailable == false)
            return readSyncPreferenceListFromDefaults(SYNC_MANAGER_ISSUE_AUTOSYNC_LIST_DEFAULTS_KEY);

        if (m_ltSyncIssues != null)
            return new LinkedList<Issue>(m_ltSyncIssues);

        return new LinkedList<Issue>();
    }

    /**
     * Missing external storage is ignored here; the next reachability change or sleepForWifi poll
     * reads the state again.
     */
    private void handleReachabilityChanged() {
        try {
            updateWifiInfo();
        } catch (NoExternalStorageException e) {
        }
    }

    /**
     * Every connectivity broadcast re-reads the wi-fi state and, when wi-fi is gone, posts the
     * paused notification.
     */
    BroadcastReceiver m_brConnectivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {       	
            handleReachabilityChanged();
        }
    };
    
    /**
     * Creates the thread only once; it is never cleared, so later calls do nothing.
     */
    private void beginSync() {
        if (mSyncThread == null) {
            mSyncThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    performSync();
                }
            }, "Sync Thread");

            mSyncThread.setPriority(Thread.MIN_PRIORITY);
            mSyncThread.start();
        }
    }

    /**
     * Queues every issue from a freshly merged list, skipping ones flagged for removal and ones
     * fully downloaded under restricted access that are still restricted. The issues go to
     * mIssuesWaiting, so the sync thread picks them up at its next cycle. It also leaves
     * mSyncingLocalIssue set to the last issue checked.
     */
    public void repopulate() {

        List<Issue> issuesToUpdateList = getIssuesToSyncList(false);

        /*
         * Remove local issues that are not in the new list, keeping any that have downloaded pages
         */

        removeLocalIssuesNotOnList(issuesToUpdateList, true);
        
        LocalIssue liUpdateLocalIssue;

        Iterator<Issue> iIssueListIter = issuesToUpdateList.listIterator();

        // If storage fails, the loop stops and every issue not yet checked stays in the list, so
        // all of them are still queued below.
        while (iIssueListIter.hasNext()) {

            Issue iCurrentIssue = iIssueListIter.next();

            try {
                liUpdateLocalIssue = mSyncingLocalIssue = mContentManager.retrieveLocalIssue(iCurrentIssue, true, this);
            } catch (NoExternalStorageException e) {
                break;
            }
            
            // Example: 20 of 20 pages stored, a restricted download and an issue that is still
            // restricted, so the issue is dropped.
            if ((liUpdateLocalIssue.getNumPagesDownloaded() == mSyncingLocalIssue.getIssue().getNumPages()) &&
                (mSyncingLocalIssue.isDownloadWasRestricted()) && (mSyncingLocalIssue.getIssue().isRestrictedAccess())) {

                // Issue was fully downloaded under restricted access and is still restricted,
                // so it is not queued again; neither are issues being removed
                iIssueListIter.remove();
            } else if (mIssuesToRemove.contains(iCurrentIssue)) iIssueListIter.remove();
            
        }

        mIssuesWaiting.addAll(issuesToUpdateList);
    }

    /**
     * Every NotificationCompat.Builder in this class posts to this channel, CHANNEL_ID.
     */
    private void customNotificationChannel() {
        // Channels exist only from API 26; on older versions the builders' channel id has no
        // effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Sync Issues";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.enableLights(true);
            channel.setLightColor(Color.GREEN);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Order matters here. Registration needs credentials, so it waits for them first. Then it
     * reads the throttle config, waits for wi-fi, builds the first sync list and deletes local
     * issues not on it while keeping partly downloaded ones. After that it loops until shutdown.
     */
    private void performSync() {

        sleepForCredentials();
        ensureInstallationRegistered();

        SynchronousContentDownloader scdDownloader = new SynchronousContentDownloader(mContentManager);

        // A null config means no overload warning and no sleep between issues until a later
        // refresh succeeds.
        ConnectionConfig ccConnectionConfig = (ConnectionConfig)scdDownloader.downloadContent(new ConnectionConfigKey(), false, this);
        
        // A throttle above 60,000 ms triggers the overload warning once, before the first page is
        // downloaded in this run.
        boolean bSyncThrottled = (ccConnectionConfig != null) && (ccConnectionConfig.getSyncThrottleMillis() > OVERLOAD_WARNING_THROTTLE_THRESHOLD);
        
        sleepForWifi(false);

        // Remove from LocalStore any issues that are not on the sync list, keeping those with downloaded pages
        mIssuesToSync = getIssuesToSyncList(false);
        removeLocalIssuesNotOnList(mIssuesToSync, true);

        // Set whenever a zip or page is stored. It triggers the completion notification at the end
        // of a cycle, and only when the last issue handled completed.
        boolean showNotification = false;
        LocalStore lsLocalStore;

        while (!mIsShuttingDown) {

            Log.d(TAG, "Sync cycle start");

            // After a cancel nothing is synced until an issue is added again
            if (!mUserRequestCancel) {

                try {

                    broadcastSyncUpdate();
                    sleepForWifi(false);

                    // Holding the list's own lock, which synchronizedList uses for its methods,
                    // stops another thread's add from falling between addAll and clear.
                    synchronized (mIssuesWaiting) {
                        mIssuesToSync.addAll(mIssuesWaiting);
                        mIssuesWaiting.clear();
                    }

                    // Drop issues that are already fully synced or are being removed
                    Iterator<Issue> iIssueListIter = mIssuesToSync.iterator();
                    LocalIssue liLocalIssue;

                    while (iIssueListIter.hasNext()) {

                        Issue iCurrentIssue = iIssueListIter.next();
                        try {
                            // Passing true here, unlike findLocalIssueFromIssue, returns a record
                            // for every issue in the queue.
                            mSyncingLocalIssue = liLocalIssue = mContentManager.retrieveLocalIssue(iCurrentIssue, true, this);
                        } catch (NoExternalStorageException e) {
                            break;
                        }

                        // This reset is what lets a page-by-page issue fetch its full images once
                        // access is granted, because fullySynced below then reports it incomplete.
                        if (liLocalIssue.isDownloadWasRestricted()) {

                            if (mSyncingLocalIssue.getIssue().isRestrictedAccess() == false) {
                                // Full access has been granted since, so download the issue again
                                mSyncingLocalIssue.setNumPagesDownloaded(0);
                                mSyncingLocalIssue.setDownloadWasRestricted(false);
                            }
                        }

                        if (mSyncingLocalIssue.fullySynced() || (mIssuesToRemove.contains(iCurrentIssue) == true)) {
                            iIssueListIter.remove();
                        }
                    }

                    // Remove requests arriving after this point are caught by the check at the top
                    // of the download loop.
                    mIssuesToRemove.clear();

                    Log.d(TAG, mIssuesToSync.size() + " issues to sync");

                    PageSpec psPageSpec;

                    Iterator<Issue> iIssueIter = mIssuesToSync.iterator();

                    boolean bIssueComplete = true;
                    int nSyncedIssues = 0;

                    if (mIssuesToSync.size() > 0) {
                        // Only cycles that have work move the notification timestamp, so idle
                        // cycles keep the earlier time.
                        mStartedWhen = System.currentTimeMillis();
                    }
                    while (iIssueIter.hasNext()) {

                        Issue iCurrentIssue = iIssueIter.next();

                        Log.d(TAG, "Considering " + iCurrentIssue.getName() + " - " + iCurrentIssue.getTitle().getName());

                        if (mIssuesToRemove.contains(iCurrentIssue)) {
                            Log.d(TAG, "Removing " + iCurrentIssue.getName() + " - " + iCurrentIssue.getTitle().getName());
                            iIssueIter.remove();
                            continue;
                        }

                        try {
                            mSyncingLocalIssue = mContentManager.retrieveLocalIssue(iCurrentIssue, true, this);
                        } catch (NoExternalStorageException e) {
                            break;
                        }

                        // Both waits block this thread, polling every 10 seconds and posting a
                        // paused notification, until disk space and local storage are available.
                        sleepForDiskSpace();
                        sleepForLocalStorageAvailablity();
                        lsLocalStore = mContentManager.getLocalStore();

                        // A store that is still unavailable ends this cycle's issue loop; the
                        // outer loop retries after its sleep.
                        if (lsLocalStore == null) break;

                        if (mSyncingLocalIssue.isDownloadWasRestricted()) {
                            if (mSyncingLocalIssue.getIssue().isRestrictedAccess() == false) {
                                // Full access has been granted since, so download the issue again
                                mSyncingLocalIssue.setNumPagesDownloaded(0);
                                mSyncingLocalIssue.setDownloadWasRestricted(false);
                            }
                        }

                        // Example: a version-0 issue downloaded unrestricted that is still
                        // unrestricted is reset to 0 pages and stamped 1. If it was unrestricted
                        // and is now restricted, it keeps its pages and its old version, so this
                        // check runs again each cycle.
                        if (mSyncingLocalIssue.getSyncVersion() < CURRENT_SYNC_VERSION) {

                            // Issues synced with an older sync version are downloaded again,
                            // unless they were downloaded unrestricted and are now restricted
                            if (mSyncingLocalIssue.isDownloadWasRestricted() || !mSyncingLocalIssue.getIssue().isRestrictedAccess()) {
                                mSyncingLocalIssue.setNumPagesDownloaded(0);
                                mSyncingLocalIssue.setSyncVersion(CURRENT_SYNC_VERSION);
                            }
                        }

                        try {

                            Log.d(TAG, "Updating " + iCurrentIssue.getName() + " - " + iCurrentIssue.getTitle().getName());

                            // Saves any resets made above before downloading, so a crash
                            // mid-download resumes from the reset state.
                            mContentManager.updateLocalIssue(mSyncingLocalIssue, this);

                        } catch (NoExternalStorageException e) {
                            break;
                        }

                        // A new client per issue keeps the progress interceptor added below tied
                        // to this issue's download only.
                        OkHttpClient httpClient = new OkHttpClient();
                        httpClient.setFollowRedirects(true);
                        httpClient.setFollowSslRedirects(true);

                        String zipFileURL = mSyncingLocalIssue.getIssue().getZipFileURL();
                        // "." means the issue has no zip and is synced page by page
                        boolean bPagedIssue = zipFileURL.equals(".");

                        if (!bPagedIssue) {

                            FileInputStream downStream;
                            
                            try {
                                Log.d(TAG, "Requesting zip for " + iCurrentIssue.getName() + " - " + iCurrentIssue.getTitle().getName());

                                // The zip is stored at the issue's own path, and the size already
                                // on disk is the resume offset; a missing file has length 0.
                                File existingFile = new File(lsLocalStore.fullPathForFilename(LocalStore.pathForIssue(mSyncingLocalIssue.getIssue())));
                                final Long fileSizeInBytes = existingFile.length();

                                String startPosition = Long.toString(fileSizeInBytes);

                                Request.Builder reqBuilder = new Request.Builder()
                                        .url(zipFileURL)
                                        .addHeader("Content-Type", "application/zip");

                                // resume a partly downloaded zip
                                reqBuilder.addHeader("Range", "bytes=" + startPosition + "-");

                                reqBuilder.cacheControl(CacheControl.FORCE_NETWORK);
                                Request request = reqBuilder.build();

                                final int finalIssueCnt = nSyncedIssues;

                                final ProgressResponseBody.ProgressListener progressListener = new ProgressResponseBody.ProgressListener() {
                                @Override public void update(long bytesRead, long contentLength, boolean done) {
                                    // The response length covers only the remaining part, so bytes
                                    // already on disk are added to both sides. Example: 3000 on
                                    // disk and 1000 read of 7000 remaining gives 100*4000/10000 =
                                    // 40.
                                    int progress = (int)(100*(bytesRead+fileSizeInBytes) / (contentLength+fileSizeInBytes));
                                    if(progress != mLastProgress){
                                        notifyUserSyncProgress(mSyncingLocalIssue, STATUS_DOWNLOADING, progress, finalIssueCnt);
                                        mLastProgress = progress;
                                    }
                                }
                                };

                                // As a network interceptor, it wraps each network response body,
                                // so reading the body reports progress to the listener.
                                httpClient.networkInterceptors().add(new Interceptor() {
                                @Override public Response intercept(Chain chain) throws IOException {
                                    Response originalResponse = chain.proceed(chain.request());
                                    return originalResponse.newBuilder()
                                    .body(new ProgressResponseBody(originalResponse.body(), progressListener))
                                    .build();
                                }
                                });

                                // Starts at -1 so the first computed percentage always posts a
                                // notification.
                                mLastProgress = -1;

                                if (mIsWifiAvailable == false) {
                                    // This IOException leads to the catch below, which ends this
                                    // cycle's issue loop because wi-fi is off.
                                    throw new IOException();
                                }

                                Response response = httpClient.newCall(request).execute();

                                // An error reply is no part of the zip and is not stored. 416 (range
                                // not satisfiable) means the whole zip is on disk already, so it is
                                // unzipped as it is; any other error fails this attempt.
                                if (!response.isSuccessful()) {
                                    response.body().close();
                                    if (response.code() != 416) throw new IOException("Zip request failed: " + response.code());
                                }

                                // The length of this response only. It is the denominator for
                                // unzip progress, which counts uncompressed bytes.
                                long totalBytes = response.body().contentLength();
                                long totalReadBytes = 0;

                                BufferedSink sink;

                                // Appends when part of the zip is already on disk; otherwise
                                // creates or truncates the file.
                                if (fileSizeInBytes > 0) sink = Okio.buffer(Okio.appendingSink(existingFile));
                                else sink = Okio.buffer(Okio.sink(existingFile));

                                // On a 416 reply nothing is written, and the existing file is
                                // unzipped as it stands.
                                if (response.isSuccessful()) sink.writeAll(response.body().source());
                                sink.close();

                                downStream = new FileInputStream(lsLocalStore.fullPathForFilename(LocalStore.pathForIssue(mSyncingLocalIssue.getIssue())));                               

                                Log.d(TAG, "Unzipping " + iCurrentIssue.getName() + " - " + iCurrentIssue.getTitle().getName());

                                ZipInputStream inputStream = new ZipInputStream(new BufferedInputStream(downStream));
                                ZipEntry zipEntry = null;
                                int read = 0;

                                mLastProgress = -1;
                                // While true, updateSyncStatus posts no wi-fi-paused notification,
                                // so the unzip progress stays visible.
                                mUnzipping = true;

                                while ((zipEntry = inputStream.getNextEntry()) != null) {
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    byte[] buffer = new byte[1024];

                                    final String filename = zipEntry.getName();

                                    // Only the last path segment is kept. Example: "a/b/page1.jpg"
                                    // becomes "page1.jpg".
                                    String[] namesplit = filename.split("/");

                                    String finalFileName;

                                    if (namesplit.length > 0) {
                                        finalFileName = namesplit[namesplit.length-1];
                                    } else {
                                        finalFileName = filename;
                                    }

                                    if (zipEntry.isDirectory()) {
                                        continue;
                                    }

                                    // Every entry is stored as the issue path plus "_" plus the
                                    // bare file name, so entries with the same name in different
                                    // folders overwrite each other.
                                    String newFilePath = LocalStore.pathForIssue(mSyncingLocalIssue.getIssue()) + "_";

                                    FileOutputStream fos = new FileOutputStream(lsLocalStore.fullPathForFilename(newFilePath + finalFileName));

                                    // Copies in chunks of at most 1024 bytes. Each chunk goes
                                    // through a LocalStore byte transform before it is written.
                                    while ((read = inputStream.read(buffer)) != -1) {
                                        // increase the total read.
                                        totalReadBytes += read;

                                        baos.write(buffer, 0, read);
                                        fos.write(LocalStore.obfuscateByteArray(baos.toByteArray()));
                                        baos.reset();
                                    }

                                    // Uncompressed bytes are measured against the compressed
                                    // response length, so this can pass 100. Example: 5000 read of
                                    // 4000 gives 125, which notifyUserSyncProgress caps at 100.
                                    int percentage = (int) (100f / totalBytes * totalReadBytes);

                                    if (percentage != mLastProgress) {
                                        notifyUserSyncProgress(mSyncingLocalIssue, STATUS_UNZIPPING, percentage, nSyncedIssues);
                                        mLastProgress = percentage;
                                    }

                                    fos.close();

                                    inputStream.closeEntry();
                                }

                                Log.d(TAG, "Unzipped " + iCurrentIssue.getName() + " - " + iCurrentIssue.getTitle().getName());
                                inputStream.close();

                                // now we set the issue as restricted or not
                                List<Issue.PageRange> lPageRanges = mSyncingLocalIssue.getIssue().getFullAccessPageRanges();

                                if (lPageRanges.size() > 0) {
                                    Issue.PageRange pageRange = lPageRanges.get(0);

                                    if ((pageRange.getLocation() != 0) && (pageRange.getLength() != mSyncingLocalIssue.getIssue().getNumPages())) {
                                        // issue is restricted
                                        mSyncingLocalIssue.setDownloadWasRestricted(true);
                                        Log.d(TAG, "Was restricted: " + iCurrentIssue.getName() + " - " + iCurrentIssue.getTitle().getName());
                                    }
                                }

                                // set the page downloaded to the number of pages in the issue so we dont download anymore.
                                mSyncingLocalIssue.setNumPagesDownloaded(mSyncingLocalIssue.getIssue().getNumPages());
                                updateLocalIssue(mSyncingLocalIssue, this);
                                showNotification = true;

                                // now we need to delete the zip.
                                existingFile = new File(lsLocalStore.fullPathForFilename(LocalStore.pathForIssue(mSyncingLocalIssue.getIssue())));
                                Log.d(TAG, "Deleting " + existingFile.getName());
                                existingFile.delete();

                                mUnzipping = false;
                                // The issue counts as complete only if wi-fi is still up after the
                                // unzip.
                                bIssueComplete = mIsWifiAvailable;

                            } catch (IOException e) {
                                bIssueComplete = false;
                                if (!mIsWifiAvailable) break;
                            } catch (NoExternalStorageException ex) {
                                bIssueComplete = false;
                                break;
                            }

                        } else {
                            // Page-by-page issues start out incomplete, and the page loop sets the
                            // flag.
                            bIssueComplete = false;
                        }

                        // Reset here as well, in case an exception ended the unzip early.
                        mUnzipping = false;

                        // Pages are numbered from 1, and the loop resumes after the last page that
                        // was stored. iCurrentPage only advances once a page is saved; an
                        // IOException leaves the issue for the next cycle.
                        for (int iCurrentPage = mSyncingLocalIssue.getNumPagesDownloaded() + 1;
                                mSyncingLocalIssue.getNumPagesDownloaded() < mSyncingLocalIssue.getIssue().getNumPages() && !mIsShuttingDown;) {

                            try {
                                if (bSyncThrottled) {
                                    bSyncThrottled = false;
                                    // Inform user the system is overloaded. A service has no window
                                    // for a dialog, and this thread has no looper: the main thread
                                    // shows a toast.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        public void run() {
                                            Toast.makeText(SyncService.this, R.string.error_system_overloaded, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }

                                // Runs on page numbers 10, 20, 30 and so on. The refreshed config
                                // sets the sleep between issues.
                                if ((iCurrentPage % 10) == 0) {
                                    // Refresh the connection config every 10 pages
                                    ccConnectionConfig = (ConnectionConfig)scdDownloader.downloadContent(new ConnectionConfigKey(), false, this);
                                }

                                if (!bPagedIssue) {
                                    // Zip issues are not synced page by page
                                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                    // Reached only when a zip issue still has missing pages, so
                                    // its progress notification is removed and the issue stays
                                    // queued.
                                    notificationManager.cancel(SYNC_STATUS_NOTIFICATION_ID);
                                    bIssueComplete = false;
                                    break;
                                }

                                if (mIsWifiAvailable == false) {
                                    throw new IOException();
                                }

                                psPageSpec = new PageSpec(iCurrentPage, mSyncingLocalIssue.getIssue());

                                // Download the page, its preview image and, where access is granted, its full image
                                try {
                                    try {
                                        // Only content missing from the local store is fetched.
                                        // downloadContent turns a null result into an IOException,
                                        // which the outer catch treats as a failed page.
                                        if (!lsLocalStore.isKeyAvailableLocally(psPageSpec)) {
                                            Object oPage = downloadContent(psPageSpec, scdDownloader);
                                            bIssueComplete = oPage != null;

                                            if (!bIssueComplete) break;
                                        } else {
                                            bIssueComplete = false;
                                        }
                                    } catch (NoExternalStorageException ex) {
                                        bIssueComplete = false;
                                        break;
                                    }

                                    // The thumbnail is fetched for every page, whatever its
                                    // access.
                                    ImageSpec isPageImagePreview = new ImageSpec(psPageSpec, ImageSpec.SIZE_THUMB, 0, 1, "");
                                    if (!lsLocalStore.isKeyAvailableLocally(isPageImagePreview)) {
                                        Object oPreviewPage = downloadContent(isPageImagePreview, scdDownloader);
                                        bIssueComplete = oPreviewPage != null;

                                        if (!bIssueComplete) break;
                                    }

                                    // Full images are fetched only for pages with full access. Any
                                    // other page marks the download restricted, which re-downloads
                                    // it once access is granted, as seen near the top of the
                                    // cycle.
                                    if (mSyncingLocalIssue.getIssue().isFullAccessGrantedForPage(iCurrentPage)) {
                                        ImageSpec isPageImageAuthed = new ImageSpec(psPageSpec, ImageSpec.SIZE_FULL, 0, 1, "");
                                        if (!lsLocalStore.isKeyAvailableLocally(isPageImageAuthed)) {
                                            Object oAuthedPage = downloadContent(isPageImageAuthed, scdDownloader);

                                            bIssueComplete = oAuthedPage != null;

                                            if (!bIssueComplete) break;
                                        }
                                    } else {
                                        mSyncingLocalIssue.setDownloadWasRestricted(true);
                                    }

                                    // Update current sync progress
                                    mSyncingLocalIssue.setNumPagesDownloaded(iCurrentPage);
                                    updateLocalIssue(mSyncingLocalIssue, this);
                                    // A progress of -1 makes notifyUserSyncProgress derive the
                                    // percentage from pages stored.
                                    notifyUserSyncProgress(mSyncingLocalIssue, STATUS_DOWNLOADING, -1, nSyncedIssues);

                                    iCurrentPage++;
                                    showNotification = true;

                                } catch (NoExternalStorageException ex) {
                                    break;
                                }

                            } catch (IOException e) {

                                bIssueComplete = false;

                                // Stop paging; the page is tried again in the next cycle, after the
                                // sleep between cycles
                                break;

                            }
                        }

                        // Sends COMPLETE for any issue that is fully synced, even when
                        // bIssueComplete is false.
                        if (mSyncingLocalIssue != null && mSyncingLocalIssue.fullySynced()) {
                            broadcastIssueSyncUpdate(mSyncingLocalIssue.getIssue(), STATUS_COMPLETE, 100);
                        }
                        // Stop the cycle if wi-fi was lost while syncing this issue
                        if (!mIsWifiAvailable) break;

                        if (bIssueComplete) {
                            // This count appears in the progress notifications and the final
                            // completion notification.
                            nSyncedIssues++;
                        }

                        // Remove the now complete issue from the list to be synced
                        if (bIssueComplete) {
                            iIssueIter.remove();

                            // The issue has been removed, update the issue list UI
                            broadcastSyncUpdate();
                        }
                        // A cancel empties the queue, and the flag is cleared so that later
                        // additions sync again.
                        if (mUserRequestCancel) {
                            // Stop syncing any further issues
                            mUserRequestCancel = false; // And allow subsequent sync requests to take place
                            mIssuesToSync.clear();
                        }

                        // When the issue just handled is the one the user removed, its
                        // notification is cancelled and this cycle's issue loop ends.
                        if (iCurrentIssue.equals(m_iRemoveIssue)) {
                            m_iRemoveIssue = null;
                            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.cancel(SYNC_STATUS_NOTIFICATION_ID); // so we don't show a sync progress from issue we now removed.
                            break;
                        }

                        // Sleep between issues to allow others access
                        if (ccConnectionConfig != null) {
                            // The throttle comes from the latest config; retriggerSync or a cancel
                            // can end the wait early by interrupting the thread.
                            sleepNoException(ccConnectionConfig.getSyncThrottleMillis());
                        }

                        // Check whether service has been killed, if so cancel the notification
                        if (mIsShuttingDown) {
                            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            // Cancels every notification the app has posted, not just the sync
                            // one.
                            notificationManager.cancelAll();
                        }
                    }
                    if(showNotification && bIssueComplete) {
                        // Shown once per cycle, and only when the last issue handled finished.
                        notifyUserSyncProgress(null, STATUS_COMPLETE, -1, nSyncedIssues);
                        showNotification = false;
                    }

                    // Refresh the sync list from the server; it is null when the download failed
                    List<Issue> issuesToUpdateList = getIssuesToSyncList(true);

                    // If local issue is no longer on the issues to be synced list, remove it from LocalStore
                    if (issuesToUpdateList != null) removeLocalIssuesNotOnList(issuesToUpdateList, false);

                } // end try

                catch (ConcurrentModificationException ex) {

                    // Stops further syncing until an issue is added again
                    mUserRequestCancel = true;

                }

            }

            Log.d(TAG, "Sleeping before next cycle");
            // Waits five seconds; an interrupt from retriggerSync, a cancel or onDestroy ends the
            // wait early.
            sleepNoException(5000); // Checks for new sync jobs every 5 seconds
            // Cleared so that removeIssueSync does not take a finished issue for the active one.
            mSyncingLocalIssue = null;
        }

        // Reached only after the shutdown flag ends the loop; it stops the service from the sync
        // thread.
        stopSelf();

    }

    /**
     * Persists through the content manager with this service as context, then broadcasts a general
     * sync update so listeners refresh after each page.
     */
    private void updateLocalIssue(LocalIssue liLocalIssue, SyncService syncService) throws NoExternalStorageException {
    	mContentManager.updateLocalIssue(liLocalIssue, this);

        broadcastSyncUpdate();
    }
    
    /**
     * Walks its own copy of the local issue list. With pPreserveDownloaded true, issues with at
     * least one stored page survive. Example: an off-list issue with 3 pages is kept when the flag
     * is true and deleted when it is false.
     */
    private void removeLocalIssuesNotOnList(List<Issue> pIssueList, boolean pPreserveDownloaded) {
        LinkedList<LocalIssue> lilIssues =
                new LinkedList<LocalIssue>(mContentManager.listLocalIssues());
        Iterator<LocalIssue> iIter = lilIssues.iterator();

        while (iIter.hasNext()) {
            LocalIssue liCurrentIssue = iIter.next();
            if (!pIssueList.contains(liCurrentIssue.getIssue()) &&
                    !(pPreserveDownloaded == true && liCurrentIssue.getNumPagesDownloaded() > 0)) {
                Log.i(TAG, "Removing local issue " + liCurrentIssue.getIssue().getSiteId());
                mContentManager.removeLocalIssue(liCurrentIssue.getIssue(), this);
            }
        }
    }
    
    private Object downloadContent(ContentKey cKey,
    		                        SynchronousContentDownloader scDownloader)
                                            throws NoExternalStorageException, IOException {
        // Waits in 300 ms steps while the connection manager reports busy, so that foreground
        // requests go first.
        while (mContentManager.getConnectionManager(this).isBusy()) {
            sleepNoException(300);
        }

        Object oDownloadedContent = scDownloader.downloadContent(cKey, false, this);

        // A null result becomes an IOException, so the page loop stops and the page is tried
        // again in the next cycle.
        if (oDownloadedContent == null) throw new IOException();
        
        return oDownloadedContent;
    }
    
    /**
     * Only a loss of wi-fi posts a notification; regaining it leaves the paused notification until
     * a later one replaces it.
     */
    private void updateWifiInfo() throws NoExternalStorageException {
        mIsWifiAvailable = mContentManager.getConnectionManager(this).isOnWiFi();
        
        if (!mIsWifiAvailable) updateSyncStatus(SYNC_PAUSED_WIFI);
    }
    
    /**
     * Polls every 10 seconds. Both calls in this class pass false, so waiting here posts no
     * notification itself, although updateWifiInfo still does.
     */
    private void sleepForWifi(boolean pUpdateSyncStatus) {
        while(!mIsWifiAvailable) {
            Log.d(TAG, "Waiting for wi-fi");
            if (pUpdateSyncStatus) updateSyncStatus(SYNC_PAUSED_WIFI);
            sleepNoException(10000);
            try {
                updateWifiInfo();
            } catch (NoExternalStorageException e) {
                stopSelf();
            }
        }
    }

    /**
     * Polls every 10 seconds, showing the check-user pause, until credentials exist; installation
     * registration depends on them.
     */
    private void sleepForCredentials() {
        while(mContentManager.getCredentials() == null) {
            Log.d(TAG, "Waiting for credentials");
            updateSyncStatus(SYNC_PAUSED_CREDENTIALS);
            sleepNoException(10000);
        }
    }
    
    /**
     * Polls every 10 seconds while the content manager reports low disk space.
     */
    private void sleepForDiskSpace() {
        while(mContentManager.isDiskSpaceLow()) {
            Log.d(TAG, "Waiting for disk space");
            updateSyncStatus(SYNC_PAUSED_DISK_SPACE);
            sleepNoException(10000);
        }
    }

    /**
     * Polls every 10 seconds while the content manager reports local storage disabled.
     */
    private void sleepForLocalStorageAvailablity() {
        while(mContentManager.isLocalStorageDisabled()) {
            Log.d(TAG, "Waiting for local storage");
            updateSyncStatus(SYNC_PAUSED_LOCAL_STORE_DISABLED);
            sleepNoException(10000);
        }
    }

    /**
     * Each issue is encoded by StringDecoder and followed by the separator, so two issues give
     * "A--:--B--:--". An empty list stores "", which the reader treats as empty. commit writes
     * synchronously.
     */
    private void writeSyncPreferenceListToDefaults(List<Issue> issueList, String preferencesKey) {
        SharedPreferences preferences =
                getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);

        Iterator<Issue> iIssueIter = issueList.iterator();
        String sRawValue = "";

        while (iIssueIter.hasNext()) {
            String sCurrentIssueString =
                    StringDecoder.stringFromIssue(iIssueIter.next()) + PREFERENCES_ISSUE_AND_TITLE_SEPERATOR;
            sRawValue += sCurrentIssueString;
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(preferencesKey, sRawValue);
        editor.commit();
    }

    /**
     * Splitting drops the empty string after the final separator, so "A--:--B--:--" yields two
     * entries. Arguments are evaluated left to right, so the title's tab-separated tokens are read
     * before the issue's.
     */
    private List<Issue> readSyncPreferenceListFromDefaults(String preferencesKey) {
        List<Issue> issues = new LinkedList<Issue>();
        SharedPreferences preferences =
                getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        String sRawValue = preferences.getString(preferencesKey, "");

        if (sRawValue.equals("")) return new LinkedList<Issue>();

        String[] sIssueArray = sRawValue.split(PREFERENCES_ISSUE_AND_TITLE_SEPERATOR);

        for (String sIssue : sIssueArray) {

            StringTokenizer stTokenizer = new StringTokenizer(sIssue, "\t");
            int issueProto = 0;
            // entries starting with "proto" carry a protocol version after the first field
            if (sIssue.startsWith("proto")) {
                // Skips the leading "proto" token, then parses the next token as the protocol
                // version; a non-numeric token throws NumberFormatException.
                stTokenizer.nextToken();
                issueProto = Integer.parseInt(stTokenizer.nextToken());
            }
            Issue issue = StringDecoder.issueFromStringTokenizer(stTokenizer,
                    StringDecoder.titleFromStringTokenizer(stTokenizer), issueProto);
            issues.add(issue);
        }

        return issues;
    }
    
    /**
     * An interrupt only ends the wait early. Catching InterruptedException clears the thread's
     * interrupt flag, so later sleeps are unaffected.
     */
    private void sleepNoException(long pMilliseconds) {
        try {
            
            Thread.sleep(pMilliseconds);
            
        } catch (InterruptedException e) {
        }
    }

    /**
     * Set by a cancel request or a ConcurrentModificationException, and cleared by adding an issue
     * or once the loop has handled the cancel. While set, progress and paused notifications are
     * suppressed.
     */
    private boolean mUserRequestCancel = false;

    private boolean mServiceStarted = false;

    /**
     * Set only around the unzip, so updateSyncStatus can skip wi-fi pauses during it.
     */
    private boolean mUnzipping = false;
    /**
     * The last percentage shown; -1 forces the next computed value to post.
     */
    private int mLastProgress = -1;

    /**
     * Set by the hide request from a dismissed paused notification.
     */
    private boolean mHideStatusNotifications = false;

    /**
     * A progress of -1 with an issue takes the percentage from pages. Example: 7 of 20 pages gives
     * (100/20)*7 = 35. Values above 100 are capped. Downloading and unzipping require a non-null
     * issue. Any other operation shows the completion title with a bar maximum of 0, which hides
     * the bar.
     */
    private void notifyUserSyncProgress(LocalIssue syncingLocalIssue, int operation, int progress, int completedIssues) {
    	if (mUserRequestCancel == true) return;

        mHideStatusNotifications = false;

        String full_wait_status = "";
        // Example title: "Syncing 3 issues (1 issue pending)".
        if(mIssuesWaiting.size()>0) {
            full_wait_status = " (" + mIssuesWaiting.size() + " issue" + (mIssuesWaiting.size() > 1 ? "s" : "") +" pending)";
        }
        String content_title = "Syncing " + mIssuesToSync.size() + " issue" + (mIssuesToSync.size()>1 ? "s":"") + full_wait_status;
        String content_text = "";

        int issue_progress = 100;
        if(syncingLocalIssue!=null && progress==-1) {
            issue_progress = (int)((100f / syncingLocalIssue.getIssue().getNumPages()) * syncingLocalIssue.getNumPagesDownloaded());
        }else{
            issue_progress = progress;
        }

        if(issue_progress > 100){

            issue_progress = 100;

        }

        switch (operation) {
            case STATUS_DOWNLOADING:
                content_text = "Downloading " + syncingLocalIssue.getIssue().getTitle().getName() + ", " + syncingLocalIssue.getIssue().getName() + ": " + issue_progress + "%";
                break;

            case STATUS_UNZIPPING:
                content_text = "Unzipping " + syncingLocalIssue.getIssue().getTitle().getName() + ", " + syncingLocalIssue.getIssue().getName() + ": " + issue_progress + "%";
                break;

            default:
                content_title = "Issue sync complete.";
                break;
        }
        // Dismissing a progress notification sends notification_cancelled. SyncBroadcastReceiver
        // turns that into request_cancel, so swiping it away stops the sync.
        Intent intent = new Intent(this, syncBroadcastReceiver.getClass());
        intent.setAction("notification_cancelled");

        PendingIntent pendingIntent;
       // FLAG_IMMUTABLE exists only from API 23. FLAG_CANCEL_CURRENT replaces any earlier pending
       // intent with the same request code.
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
           pendingIntent = PendingIntent.getBroadcast(this, 0, intent,
                   PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);
       } else{
            pendingIntent = PendingIntent.getBroadcast(this, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
        }

       Notification notification = new NotificationCompat.Builder(this,CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(content_title)
                .setContentText(content_text)
                .setProgress(operation == STATUS_COMPLETE ? 0 : 100, issue_progress, false)
                .setOnlyAlertOnce(false)
                .setDeleteIntent(pendingIntent)
                .setWhen(mStartedWhen)
                .build();



        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(SYNC_STATUS_NOTIFICATION_ID, notification);

        if(syncingLocalIssue!=null) {
            // Mirrors each progress notification as a per-issue broadcast with the capped
            // percentage.
            broadcastIssueSyncUpdate(syncingLocalIssue.getIssue(), operation, issue_progress);
        }

    }

    private void broadcastSyncUpdate () {

        // Carries no extras; listeners reload the whole issue list.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ServicesActivity.KEY_SYNC_UPDATE);
        sendBroadcast(broadcastIntent);

    }

    /**
     * Each broadcast carries the issue's site id, the progress and an operation string; an unknown
     * operation code sends an empty string.
     */
    private void broadcastIssueSyncUpdate (Issue issue, int operation, int progress) {



            Intent broadcastIntent = new Intent();

            broadcastIntent.setAction(ServicesActivity.KEY_ISSUE_SYNC_UPDATE);

            broadcastIntent.putExtra(ServicesActivity.KEY_ISSUE_ID, issue.getSiteId());

            broadcastIntent.putExtra(ServicesActivity.KEY_PROGRESS, progress);


            String operationString = "";

            switch (operation) {

                case STATUS_DOWNLOADING:
                    operationString = ServicesActivity.OPERATION_DOWNLOADING;
                    break;
                case STATUS_UNZIPPING:
                    operationString = ServicesActivity.OPERATION_UNZIPPING;
                    break;

                case STATUS_COMPLETE:
                    operationString = ServicesActivity.OPERATION_COMPLETE;
                    break;

                case STATUS_UNSYNCED:
                    operationString = ServicesActivity.OPERATION_UNSYNCED;
                    break;
                case STATUS_QUEUED:
                    operationString = ServicesActivity.OPERATION_QUEUED;
                    break;
            }

            broadcastIntent.putExtra(ServicesActivity.KEY_OPERATION_ID, operationString);

            Log.d(TAG, "Broadcasting issue sync update for " + issue.getName());

            sendBroadcast(broadcastIntent);

    }


    private void updateSyncStatus(int reason) {

        // With no queue the notification is cleared; the field is initialised non-null but is
        // reassigned from getIssuesToSyncList.
        if (mIssuesToSync == null) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(SYNC_STATUS_NOTIFICATION_ID);
            return;
        }


        // No paused notice is shown when nothing is queued, during a wi-fi drop mid-unzip, or
        // after a cancel.
        if (mIssuesToSync.size() == 0 || (reason == SYNC_PAUSED_WIFI && mUnzipping) || mUserRequestCancel) {
            return;
        }

        if (mHideStatusNotifications) {

            // user hid the notifications
            return;

        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String contentTitle = this.getString(R.string.sync_paused);
        String contentText = "";

        switch (reason) {
            case SYNC_PAUSED_WIFI:
                contentText = this.getString(R.string.sync_awaiting_wifi);
                break;
            case SYNC_PAUSED_DISK_SPACE:
                contentText = this.getString(R.string.sync_low_disk_space);
                break;
            case SYNC_PAUSED_CREDENTIALS:
                contentText = this.getString(R.string.sync_check_user);
                break;
            case SYNC_PAUSED_LOCAL_STORE_DISABLED:
                contentText = this.getString(R.string.sync_local_store_disabled);
                break;
        }

        // Dismissing a paused notification sends notification_hidden, which becomes request_hide,
        // so further paused notices stay hidden until progress resumes.
        Intent intent = new Intent(this, syncBroadcastReceiver.getClass());
        intent.setAction("notification_hidden");

        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getBroadcast(this, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT| PendingIntent.FLAG_IMMUTABLE);
        } else{
            pendingIntent = PendingIntent.getBroadcast(this, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
        }

        Notification notification = new NotificationCompat.Builder(this,CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setOnlyAlertOnce(true)
                .setDeleteIntent(pendingIntent)
                .setWhen(mStartedWhen)
                .build();

        notificationManager.notify(SYNC_STATUS_NOTIFICATION_ID, notification);

    }


    /**
     * The stored flag makes this run once per installation. It is set only after a successful
     * reply, so a failure is retried the next time the sync thread starts; I/O errors are ignored.
     * The request is built from credential fields, and sleepForCredentials makes sure they exist
     * first.
     */
    private synchronized void ensureInstallationRegistered() {
        SharedPreferences preferences =
        getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        boolean installationRegistered =
                preferences.getBoolean(PREFERENCES_KEY_INSTALLATION_REGISTERED, false);

        if (!installationRegistered) {
            OkHttpClient httpClient = new OkHttpClient();
            Credentials credentials = mContentManager.getCredentials();

            String sCortadoUrl = "https://api.magazines.example/cortado?appaction=registerInstallation." +
                    credentials.getCurrentDeviceHash() + "." +
                    credentials.getAppIdentifier() + "." +
                    credentials.getCurrentDeviceClass() + ".&proto=" + ConnectionManager.PROTOCOL_VERSION;

            try {
                Request request = new Request.Builder().url(ConnectionManager.serverAddress(sCortadoUrl)).build();
                Response response = httpClient.newCall(request).execute();

                if(response.isSuccessful()) {
                    SharedPreferences.Editor preferencesEditor = preferences.edit();
                    preferencesEditor.putBoolean(PREFERENCES_KEY_INSTALLATION_REGISTERED, true);
                    preferencesEditor.commit();
                }
                response.body().close();
            } catch (IOException e) {
            }
        }
    }

    private final BroadcastReceiver syncBroadcastReceiver = new SyncBroadcastReceiver();

    /**
     * Static with a public no-argument constructor, so it can be created from the explicit intents
     * used by the notifications. It turns notification actions into start-command extras.
     */
    public static class SyncBroadcastReceiver extends BroadcastReceiver {

        public SyncBroadcastReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {

            Intent serviceIntent = new Intent(context, SyncService.class);
            
            // Any action other than notification_cancelled is treated as a hide request.
            if ("notification_cancelled".equals(intent.getAction())) {

                serviceIntent.putExtra("request_cancel", true);

            } else {

                serviceIntent.putExtra("request_hide", true);

            }

            // Each request reaches onStartCommand, which starts the service if it is not running.
            context.startService(serviceIntent);
        }
    }
    
}
