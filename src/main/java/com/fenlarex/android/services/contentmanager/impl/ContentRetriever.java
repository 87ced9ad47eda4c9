package com.fenlarex.android.services.contentmanager.impl;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.fenlarex.android.services.contentmanager.Cacheability;
import com.fenlarex.android.services.contentmanager.ContentConsumer;
import com.fenlarex.android.services.contentmanager.ContentKey;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.Credentials;
import com.fenlarex.android.services.contentmanager.IConnectionManager;
import com.fenlarex.android.services.contentmanager.PageSpec;

import java.util.HashSet;
import java.util.Set;

/**
 * Abstracted class to do the work of getting a piece of content from disk or the server. Consumers are notified of the content,
 * or of the failure if the content turns out to be inaccessible.
 */
class ContentRetriever implements LocalStore.ILocalStoreReader {
	/**
	 * Prepare an instance for retrieving data identified by a ContentKey.
	 * 
	 * @param ick The ContentKey for which we are retrieving content.
	 * @param mc The supporting MemoryCache at which to direct successful retrievals.
	 * @param ls The supporting LocalStore at which to direct successful retrievals.
	 */
	ContentRetriever( ContentKey ick, MemoryCache mc, LocalStore ls, ContentManager cm, Handler handler, Context context ) {
		m_ick = ick;
		m_mc = mc;
		m_ls = ls;
		m_cm = cm;
		m_handler = handler;
		m_icm = cm.getConnectionManager( context );
	}

	ContentKey getContentKey() {
		return m_ick;
	}

	/**
	 * Initiates content retrieval.
	 */
	void start() {
		m_bStarted = true;

		boolean bOnScreenSearch = false;
		if ( m_ick instanceof PageSpec ) {
			final PageSpec ps = (PageSpec) m_ick;
			bOnScreenSearch = !ps.getSearchTerm().isEmpty();
		}

		// for CACHE_ANYWHERE objects, go to disk first.
		if ( m_ick.getCacheability() == Cacheability.CACHE_ANYWHERE && m_ls != null && !bOnScreenSearch ) {
			m_ls.requestDataForKey( m_ick, this );
		} else {
			beginDownload();
		}
	}

	/**
	 * Adds a consumer to the list of callbacks.
	 * 
	 * @param consumer The subscriber to add.
	 */
	void addConsumer( ContentConsumer consumer, boolean bMemCacheIfAppropriate ) {
		m_bMemCacheIfAppropriate = m_bMemCacheIfAppropriate || bMemCacheIfAppropriate;

		m_setConsumers.add( consumer );
	}

	/**
	 * Removes the specified consumer from receiving results of this retriever. If this means the retriever has no callback methods, it kills itself and/or the download.
	 * 
	 * @param consumer The subscriber to remove from the list of callbacks.
	 */
	void removeConsumer( ContentConsumer consumer ) {
		m_setConsumers.remove( consumer );

		if ( m_setConsumers.isEmpty() ) {
			removeFromContentManager();

			if ( m_dl != null ) {
				new Thread( new Runnable() {

					public void run() {
						synchronized ( ContentRetriever.this ) {
							if ( m_dl != null ) {
								// kill the download
								m_dl.cancel();
								m_dl = null;
							}
						}
					}

				} ).start();
			}
		}
	}

	/**
	 * Dispatches content to all listeners and optionally stores it in the memory cache.
	 * 
	 * @param oContent The content to broadcast.
	 */
	private void broadcastContent( final Object oContent ) {
		m_handler.post( new Runnable() {

			@Override
			public void run() {
				removeFromContentManager();

				if ( m_bMemCacheIfAppropriate && m_ick.getCacheability() != Cacheability.CACHE_NONE ) {
					m_mc.putContent( oContent, m_ick );
				}

				for ( ContentConsumer consumer : m_setConsumers ) {
					consumer.handleContent( oContent, m_ick );
				}
			}
		} );
	}

	/**
	 * Dispatches a failure to all listeners.
	 */
	private void broadcastFailure( final boolean bWasForbidden ) {
		m_handler.post( new Runnable() {

			@Override
			public void run() {
				removeFromContentManager();
				for ( ContentConsumer consumer : m_setConsumers )
					consumer.contentUnavailableForKey( m_ick, bWasForbidden );

				m_dl = null;
			}
		} );
	}

	/**
	 * Starts downloading the content from the server, or reports a failure if no URL can be formed.
	 */
	private void beginDownload() {
		m_cm = (ContentManager) ContentManagerFactory.getContentManager();
		final Credentials creds = m_cm.getCredentials();
		if ( creds != null ) {
			final String sURL = m_ick.getURLForSite( creds, m_icm );
			if ( sURL != null && !sURL.isEmpty() ) {
				m_dl = new Downloader( sURL, this, m_icm );
			} else {
				handleFailureFromDownloader( false );
			}
		} else {
			handleFailureFromDownloader( false );
		}
	}

	/**
	 * Indicates whether we have previously started this retriever.
	 * 
	 * @return True if this retriever has been started.
	 */
	public boolean isStarted() {
		return m_bStarted;
	}

	/**
	 * Indicates that retrieval of our content has succeeded. The data is then stored locally if applicable and consumers are notified.
	 * 
	 * @param baData The raw data that was downloaded.
	 */
	void handleSuccessFromDownloader( byte[] baData ) {
		// store on disk if applicable
		if ( m_ick.getCacheability() == Cacheability.CACHE_ANYWHERE ) {
			try {
				if ( m_ls != null )
					m_ls.maybeStoreData( baData, m_ick, false );
			} catch ( NoExternalStorageException nespe ) {
				Log.w( "ee", "Failed to access local store " + m_ick + ". " + nespe.getMessage() );
			}
		}

		final Object oContent = interpretData( baData );
		if ( oContent != null ) {
			broadcastContent( oContent );
		} else {
			Log.w( "ee", "Failed to decode content from remote store for " + m_ick );
			broadcastFailure( false );
		}

		m_dl = null;
	}

	/**
	 * Handler for HTTP failures from the downloader.
	 * 
	 * @param bWasForbidden True if the failure was a 403 Forbidden server response.
	 */
	void handleFailureFromDownloader( boolean bWasForbidden ) {
		if ( bWasForbidden ) {
			Log.w( "ee", "Forbidden: " + m_ick );
		}
		broadcastFailure( bWasForbidden );

		m_dl = null;
	}

	private void removeFromContentManager() {
		m_cm.removeContentRetriever( this );
	}

	/**
	 * Attempts to interpret raw data content, returning null instead of crashing when memory runs out.
	 * 
	 * @param baData The data to interpret.
	 * @return The new object instance.
	 */
	private Object interpretData( byte[] baData ) {

		try {
			return m_ick.interpretData( baData );
		} catch ( OutOfMemoryError oome ) {
			Log.w( "ee", "Out of memory while attempting to interpret content for " + m_ick );
			return null;
		}
	}

	/**
	 * ILocalStoreReader function for when we find data on disk. Broadcasts the data, falling back to a download if it cannot be decoded.
	 */
	@Override
	public void dataFoundForKey( ContentKey ick, byte[] baData ) {
		final Object oContent = interpretData( baData );
		if ( oContent != null ) {
			broadcastContent( oContent );
		} else {
			// Hm. the object is on disk but not decodable... bad file?
			Log.w( "ee", "Failed to decode content from local store for " + m_ick );
			beginDownload();
		}
	}

	/**
	 * ILocalStoreReader function for when data could not be found on disk. Falls back to downloading the content.
	 */
	@Override
	public void noDataFoundForKey( ContentKey ick ) {
		beginDownload();
	}

	/**
	 * Allows consuming code to determine the consumers of this retriever at any given time.
	 * 
	 * @return A Set of consumers (as ContentConsumer instances) of this retriever.
	 */
	public Set<ContentConsumer> getContentConsumers() {
		return m_setConsumers;
	}

	private final ContentKey m_ick;
	private final MemoryCache m_mc;
	private final LocalStore m_ls;

	private ContentManager m_cm;
	private final IConnectionManager m_icm;

	private boolean m_bStarted = false;
	private boolean m_bMemCacheIfAppropriate = false;
	private Downloader m_dl = null;

	private final Set<ContentConsumer> m_setConsumers = new HashSet<ContentConsumer>();
	private final Handler m_handler;
}
