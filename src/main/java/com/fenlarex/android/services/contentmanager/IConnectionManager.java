package com.fenlarex.android.services.contentmanager;

/**
 * Network state, activity count and the server's addresses.
 */
public interface IConnectionManager {

	boolean isBusy();

	void beginActivity();

	void endActivity();

	boolean isOnWiFi();

	String encodeParameter( String sParam, boolean bReplaceDotsWithSpaces );

	String urlForAction( String svAction, Credentials creds );
}
