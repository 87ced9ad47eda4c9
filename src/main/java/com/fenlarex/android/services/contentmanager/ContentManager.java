/*
 * Declares what the app can ask of the content layer: keyed content fetched asynchronously and
 * answered through a ContentConsumer, a memory cache that can be cleared whole or by filter,
 * issues kept in local storage, the current credentials, and page and URL lookups. Callers such as
 * SynchronousContentDownloader post requests to the main thread, where results are delivered.
 */
package com.fenlarex.android.services.contentmanager;

import android.content.Context;

import com.fenlarex.android.services.contentmanager.impl.LocalStore;
import com.fenlarex.android.services.contentmanager.impl.NoExternalStorageException;

import java.net.URL;
import java.util.List;

/**
 * The content layer as the app sees it; ContentManagerFactory hands out the shared instance.
 */
public interface ContentManager {

	/**
	 * The context may be null, as PolicyManager passes it once getLocalStore() returns non-null;
	 * the consumer then hears through handleContent or contentUnavailableForKey.
	 */
	void requestContent( ContentKey key, ContentConsumer consumer, boolean bConsultMemCache, Context context );

	void cancelContent( ContentKey key, ContentConsumer consumer );

	void clearMemoryCache();

	void clearMemoryCacheExcept( IContentKeyFilter filter );

	List<LocalIssue> listLocalIssues();

	LocalIssue retrieveLocalIssue( Issue issue, boolean bDownloadIfNeeded, Context context ) throws NoExternalStorageException;

	void removeLocalIssue( Issue issue, Context context );

	void removeAllLocalIssues( Context context ) throws NoExternalStorageException;

	void updateLocalIssue( LocalIssue li, Context context ) throws NoExternalStorageException;

	boolean isKeyAvailableLocally( ContentKey key, Context context );

	boolean isDiskSpaceLow();

	boolean isLocalStorageDisabled();

	Credentials getCredentials();

	/**
	 * PolicyManager compares getCredentials by identity, so setting a new instance makes it drop
	 * every policy it holds.
	 */
	void setCredentials( Credentials creds );

	PageSpec calculateDefaultPageSpec( Context context );

	PageSpec findPageSpecForLatestIssue( Context context );

	URL URLForLocalContent( ContentKey key );

	IConnectionManager getConnectionManager( Context context );

	LocalStore getLocalStore();

	boolean isStoringIssue( Context context, Issue issue );
}
