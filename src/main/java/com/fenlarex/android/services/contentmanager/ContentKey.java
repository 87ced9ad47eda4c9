package com.fenlarex.android.services.contentmanager;

/**
 * Identifies one piece of content: where it comes from, how it is decoded and where it may be kept.
 */
public interface ContentKey {

	Cacheability getCacheability();

	String getURLForSite( Credentials credentials, IConnectionManager connectionManager );

	/**
	 * Decodes the raw reply; null when it cannot be decoded.
	 */
	Object interpretData( byte[] baData );

	/**
	 * The file name within the issue's part of the local store, for keys stored on disk.
	 */
	String getLocalStorageFilename();

	boolean shouldBeRetainedInCache( IContentKeyFilter keyFilter );

	/**
	 * The issue the content belongs to, or null.
	 */
	Issue getIssue();
}
