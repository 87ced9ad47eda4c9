package com.fenlarex.android.services.contentmanager;

import com.fenlarex.android.services.contentmanager.impl.StringDecoder;

/**
 * The issues the server wants kept on the device, as a List of Issue.
 */
public class SyncIssueListKey extends ContentKeyBase {

	@Override
	public String getURLForSite( Credentials credentials, IConnectionManager icm ) {
		return icm.urlForAction( "getSyncIssueList.", credentials );
	}

	@Override
	public Object interpretData( byte[] baData ) {
		return StringDecoder.issuesFromUTF8Data( baData );
	}
}
