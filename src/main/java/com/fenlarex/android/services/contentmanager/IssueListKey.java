package com.fenlarex.android.services.contentmanager;

import com.fenlarex.android.services.contentmanager.impl.StringDecoder;

/**
 * The issues of one title, newest first, as a List of Issue.
 */
public class IssueListKey extends ContentKeyBase {

	public IssueListKey( Title title ) {
		m_title = title;
	}

	@Override
	public String getURLForSite( Credentials credentials, IConnectionManager icm ) {
		return icm.urlForAction( "getIssueList." + m_title.getSiteId() + ".", credentials );
	}

	@Override
	public Object interpretData( byte[] baData ) {
		return StringDecoder.issuesFromUTF8Data( baData );
	}

	private final Title m_title;
}
