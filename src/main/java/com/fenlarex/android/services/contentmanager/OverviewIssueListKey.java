package com.fenlarex.android.services.contentmanager;

import com.fenlarex.android.services.contentmanager.impl.StringDecoder;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The newest issues of each title, as a Map from Title to its List of Issue, in the server's order.
 */
public class OverviewIssueListKey extends ContentKeyBase {

	@Override
	public String getURLForSite( Credentials credentials, IConnectionManager icm ) {
		return icm.urlForAction( "getOverviewIssueList.", credentials );
	}

	@Override
	public Object interpretData( byte[] baData ) {
		final List<Issue> lIssues = StringDecoder.issuesFromUTF8Data( baData );
		if ( lIssues == null ) {
			return null;
		}
		final Map<Title, List<Issue>> mTitles = new LinkedHashMap<Title, List<Issue>>();
		for ( Issue issue : lIssues ) {
			if ( !mTitles.containsKey( issue.getTitle() ) ) {
				mTitles.put( issue.getTitle(), new LinkedList<Issue>() );
			}
			mTitles.get( issue.getTitle() ).add( issue );
		}
		return mTitles;
	}
}
