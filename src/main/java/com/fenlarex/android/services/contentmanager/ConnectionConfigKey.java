/*
 * Gets the URL for the getConnectionConfig action from the connection manager and turns the reply
 * into a ConnectionConfig that holds the sync throttle.
 */
package com.fenlarex.android.services.contentmanager;

import com.fenlarex.android.services.contentmanager.impl.StringDecoder;

import java.util.StringTokenizer;

/**
 * The server's instructions to the sync, as a ConnectionConfig.
 */
public class ConnectionConfigKey extends ContentKeyBase {

	@Override
	public String getURLForSite( Credentials credentials, IConnectionManager icm ) {
		return icm.urlForAction( "getConnectionConfig.", credentials );
	}

	/**
	 * Reads the "syncthrottle" line; without one the throttle is 0.
	 */
	@Override
	public Object interpretData( byte[] baData ) {
		long nThrottle = 0;
		final StringTokenizer st = StringDecoder.tokenizerForResponse( StringDecoder.stringFromUTF8Data( baData ) );
		while ( st.hasMoreTokens() ) {
			// Each line is split into tokens; the first is the key and the next is its value.
			final StringTokenizer stLine = StringDecoder.tokenizerForLine( st.nextToken() );
			if ( stLine.nextToken().equals( "syncthrottle" ) ) {
				// A later syncthrottle line overrides an earlier one; for example, a syncthrottle
				// line with the value 5000 gives a throttle of 5000.
				nThrottle = Long.parseLong( stLine.nextToken().trim() );
			}
		}
		return new ConnectionConfig( nThrottle );
	}
}
