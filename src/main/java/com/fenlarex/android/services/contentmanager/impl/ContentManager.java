package com.fenlarex.android.services.contentmanager.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.fenlarex.android.services.contentmanager.Cacheability;
import com.fenlarex.android.services.contentmanager.ContentConsumer;
import com.fenlarex.android.services.contentmanager.ContentKey;
import com.fenlarex.android.services.contentmanager.Credentials;
import com.fenlarex.android.services.contentmanager.IConnectionManager;
import com.fenlarex.android.services.contentmanager.IContentKeyFilter;
import com.fenlarex.android.services.contentmanager.Issue;
import com.fenlarex.android.services.contentmanager.IssueListKey;
import com.fenlarex.android.services.contentmanager.LocalIssue;
import com.fenlarex.android.services.contentmanager.PageSpec;
import com.fenlarex.android.services.contentmanager.SynchronousContentDownloader;
import com.fenlarex.android.services.contentmanager.Title;
import com.fenlarex.android.services.contentmanager.TitleListKey;

import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Handles downloading of Exact content from the remote server, consulting and updating the in-memory and on-disk caches.
 */
public class ContentManager implements com.fenlarex.android.services.contentmanager.ContentManager {

	// below this much free space on the external storage (30MB) the disk is considered low on space.
	private final long MIN_FREE_SPACE_FOR_SYNC = 30 * 1024 * 1024;

	/**
	 * Initializes an instance of the manager.
	 */
	public ContentManager() {
		m_mc = new MemoryCache();
		m_ls = null; // initialized lazily once we obtain a context
		m_icm = null;
		m_mapRetrievers = new HashMap<ContentKey, ContentRetriever>();
		m_handler = new Handler();
	}

	/**
	 * Requests the given content key for the given consumer. It will initially be attempted in the memory cache.
	 * 
	 * @param ick The content key for which to request content.
	 * @param consumer The content consumer to receive the content if found.
	 * @param bConsultMemCache Whether to consult the memory cache for the content.
	 * @hide
	 */
	@Override
	public void requestContent( ContentKey ick, ContentConsumer consumer, boolean bConsultMemCache, Context context ) {
		// service API!
		ensureServiceReady( context );

		Object oContent = null;
		if ( ick.getCacheability() != Cacheability.CACHE_NONE && bConsultMemCache ) {
			// first try memory cache
			oContent = m_mc.getContentForKey( ick );
		}

		if ( oContent != null ) {
			dispatchContent( ick, oContent, consumer );
		} else {
			// look for an existing ContentRetriever:
			ContentRetriever cr = m_mapRetrievers.get( ick );
			if ( cr == null ) {
				cr = new ContentRetriever( ick, m_mc, m_ls, this, m_handler, context );
				m_mapRetrievers.put( ick, cr );
			}

			cr.addConsumer( consumer, bConsultMemCache );
			if ( !cr.isStarted() ) {
				cr.start();
			}
		}
	}

	/**
	 * Removes the specified consumer from receiving results of a given request.
	 * 
	 * @param ick The content key to remove interest from.
	 * @param consumer The subscriber to eliminate from the consumer list.
	 * @hide
	 */
	@Override
	public void cancelContent( ContentKey ick, ContentConsumer consumer ) {
		final ContentRetriever cr = m_mapRetrievers.get( ick );
		if ( cr != null ) {
			cr.removeConsumer(consumer);
		}
	}

	/**
	 * Empties memory cache.
	 */
	@Override
	public void clearMemoryCache() {
		m_mc.clearCache();
	}

	@Override
	public void clearMemoryCacheExcept( IContentKeyFilter filter ) {
		m_mc.clearCacheExcept( filter );
	}

	/**
	 * Lists the local issues (as LocalIssue instances) that are available at a given time.
	 * 
	 * @return A List of LocalIssue instances representing the currently available local issues.
	 */
	@Override
	public List<LocalIssue> listLocalIssues() {
		if ( null == m_ls )
			return new LinkedList<LocalIssue>();

		return m_ls.listAvailableIssues();
	}

	/**
	 * Retrieves a local issue given an <em>Issue</em>
	 * 
	 * @param issue The Issue instance representing the issue we wish to locate.
	 * @param bDownloadIfNeeded Whether we should offer to download the issue if we do not currently have it.
	 * @return A LocalIssue instance representing the locally stored issue.
	 * @throws NoExternalStorageException The local store does not have any valid/available external storage to write to.
	 */
	@Override
	public LocalIssue retrieveLocalIssue( Issue issue, boolean bDownloadIfNeeded, Context context )
			throws NoExternalStorageException {
		// service API!
		ensureServiceReady( context );

		// no chance without external storage
		if ( null == m_ls )
			throw new NoExternalStorageException( "No external storage detected." );

		return m_ls.retrieveLocalIssue( issue, bDownloadIfNeeded, context );
	}

	@Override
	public void removeLocalIssue( Issue issue, Context context ) {
		try {
			// service API
			ensureServiceReady( context );
			if ( null != m_ls )
				m_ls.removeIssueFromStore( issue, context );
		} catch ( NoExternalStorageException ee ) {
			// nothing to remove without external storage
		}
	}

	@Override
	public void removeAllLocalIssues( Context context ) throws NoExternalStorageException {
		// service API
		ensureServiceReady( context );
		final List<LocalIssue> rli = listLocalIssues();

		for ( LocalIssue li : rli ) {
			m_ls.removeIssueFromStore( li.getIssue(), context );
		}
	}

	/**
	 * Part of the LocalStore proxy system. Calls updateLocalIssue on the LocalStore object this class points to.
	 * 
	 * @param li The LocalIssue to update in the LocalStore instance.
	 * @param context service context
	 */
	@Override
	public void updateLocalIssue( LocalIssue li, Context context ) throws NoExternalStorageException {
		// service API
		ensureServiceReady( context );
		m_ls.updateLocalIssue( li, context );
	}

	/**
	 * Calculates whether an item (e.g. text content or a license policy file) is locally available.
	 * 
	 * @param key The ContentKey we are inquiring about.
	 * @param c The usual Context instance.
	 */
	@Override
	public boolean isKeyAvailableLocally( ContentKey key, Context c ) {
		// service API!
		ensureServiceReady( c );
		if ( null == m_ls )
			return false;

		return m_ls.isKeyAvailableLocally( key );
	}

	/**
	 * Indicates whether we are running low on disk space.
	 * 
	 * @return True if the free space is below MIN_FREE_SPACE_FOR_SYNC.
	 */
	@Override
	public boolean isDiskSpaceLow() {
		return null != m_ls && m_ls.bytesFreeForStorage() < MIN_FREE_SPACE_FOR_SYNC;
	}

	/**
	 * Indicates whether local storage is disabled, i.e. when there is no local store or it reports itself disabled.
	 * 
	 * @return Whether we consider it possible to maintain a persistent content storage layer at this time.
	 */
	@Override
	public boolean isLocalStorageDisabled() {
		return null == m_ls || m_ls.isDisabled();
	}

	/**
	 * Accesses the current credentials that are stored within the provider.
	 * 
	 */
	@Override
	public Credentials getCredentials() {
		return m_credentials;
	}

	/**
	 * Sets credentials that will be used for future remote content requests.
	 * 
	 * @param creds The credentials instance to use.
	 */
	@Override
	public void setCredentials( Credentials creds ) {
		m_credentials = creds;
	}

	/**
	 * Calculates the 'default' PageSpec. Local issues with at least one downloaded page are preferred, stopping at the first
	 * one that is not a supplement. In the case of no such local issues, we pick the latest issue available on the server.
	 * 
	 * @return A PageSpec for the first page of the chosen issue, or null if none could be found.
	 */
	@Override
	public PageSpec calculateDefaultPageSpec( Context context ) {
		ensureServiceReady( context );
		PageSpec ps = null;

		for ( LocalIssue li : listLocalIssues() ) {
			if ( li.getNumPagesDownloaded() > 0 ) {
				ps = new PageSpec( 1, li.getIssue() );
				if ( li.getIssue().getSupplementIndex() == 0 ) {
					// stop at the first non-supplement issue
					break;
				}
			}
		}

		if ( ps == null ) {
			ps = findPageSpecForLatestIssue( context );
		}

		return ps;
	}

	@Override
	public PageSpec findPageSpecForLatestIssue( Context context ) {
		final SynchronousContentDownloader scd = new SynchronousContentDownloader( this );
		final TitleListKey tlk = new TitleListKey();
		final List<Map<String, Object>> lmTitles = (List<Map<String, Object>>) scd.downloadContent( tlk, false, context );

		PageSpec psLatest = null;

		if ( lmTitles != null ) {
			outerLoop: for ( Map<String, Object> mServer : lmTitles ) {
				final List<Title> lTitles = (List<Title>) mServer.get( "titles" );
				for ( Title t : lTitles ) {
					final IssueListKey ilk = new IssueListKey( t );
					final List<Issue> lIssues = (List<Issue>) scd.downloadContent( ilk, false, context );

					// the first title with a non-empty issue list wins
					if ( lIssues != null && lIssues.size() > 0 ) {
						psLatest = new PageSpec( 1, lIssues.get( 0 ) );
						break outerLoop;
					} else if ( psLatest != null ) {
						break outerLoop;
					}
				}
			}
		}

		return psLatest;
	}

	/**
	 * Method to allow ContentRetriever to callback <em>once its work is complete</em>.
	 * 
	 * @param cr The ContentRetriever to remove from consideration.
	 * @hide
	 */
	void removeContentRetriever( ContentRetriever cr ) {
		// A cancelled retriever may finish after a new one took its key; only its own entry goes.
		if ( m_mapRetrievers.get( cr.getContentKey() ) == cr ) {
			m_mapRetrievers.remove( cr.getContentKey() );
		}
	}

	private void dispatchContent( final ContentKey key, final Object content, final ContentConsumer consumer ) {
		m_handler.post( new Runnable() {
			
			@Override
			public void run() {
				consumer.handleContent( content, key );
			}
		} );
	}

	@Override
	public URL URLForLocalContent(ContentKey key) {
		return null;
	}

	/**
	 * Accesses our IConnectionManager implementation.
	 * 
	 * @return Our IConnectionManager instance.
	 * @hide
	 */
	@Override
	public IConnectionManager getConnectionManager( Context context ) {
		// service API!
		ensureServiceReady( context );

		return m_icm;
	}

	/**
	 * Accesses the LocalStore instance used by this content manager.
	 * 
	 * @return The LocalStore instance.
	 * 
	 * @hide
	 */
	@Override
	public LocalStore getLocalStore() {
		return m_ls;
	}

	/**
	 * Determine if the store is aware of the given Issue.
	 * 
	 * @param context The Android context to use.
	 * @param issue The issue of interest.
	 * @return true if the local store is aware of the Issue instance that was passed in.
	 * @hide
	 */
	@Override
	public boolean isStoringIssue( Context context, Issue issue ) {
		// service API
		boolean bRetval = false;

		if ( null != m_ls )
			bRetval = m_ls.isStoringIssue( issue );

		return bRetval;
	}

	private void ensureServiceReady( Context context ) {
		// service API
		if ( null == m_ls ) {
			try {
				m_ls = new LocalStore( context );
			} catch ( NoExternalStorageException ex ) {
				// disabled, then.
			}
		}

		if ( m_icm == null ) {
			m_icm = new ConnectionManager( (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE ) );
		}
	}

	private Credentials m_credentials = null;

	private final MemoryCache m_mc;
	private LocalStore m_ls;
	private IConnectionManager m_icm;

	private final Map<ContentKey, ContentRetriever> m_mapRetrievers;
	private final Handler m_handler;
}
