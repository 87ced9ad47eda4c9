package com.fenlarex.android.services.contentmanager;

/**
 * Receives the outcome of a content request on the main thread.
 */
public interface ContentConsumer {

	void handleContent( Object oContent, ContentKey key );

	/**
	 * @param bWasForbidden True when the server refused the request (HTTP 403).
	 */
	void contentUnavailableForKey( ContentKey key, boolean bWasForbidden );
}
