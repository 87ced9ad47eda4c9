package com.fenlarex.android.services.contentmanager;

import com.fenlarex.android.services.contentmanager.impl.StringDecoder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A text search in a title, or in one issue of it, optionally between two publication dates. The
 * result is a List of SearchResult.
 */
public class SearchSpec extends ContentKeyBase {

	/**
	 * @param issue The issue to search, or null for the whole title.
	 */
	public SearchSpec( String svQuery, Title title, Issue issue ) {
		m_svQuery = svQuery;
		m_title = title;
		m_issue = issue;
	}

	public void setDateFrom( Date dtFrom ) {
		m_dtFrom = dtFrom;
	}

	public void setDateTo( Date dtTo ) {
		m_dtTo = dtTo;
	}

	@Override
	public String getURLForSite( Credentials credentials, IConnectionManager icm ) {
		return icm.urlForAction( "search." + m_title.getSiteId() + "." + ( m_issue == null ? 0 : m_issue.getSiteId() ) + "."
				+ formatDate( m_dtFrom ) + "." + formatDate( m_dtTo ) + "." + icm.encodeParameter( m_svQuery, true ) + ".", credentials );
	}

	/**
	 * One line per page found: page, label, extract, then the issue line.
	 */
	@Override
	public Object interpretData( byte[] baData ) {
		final List<SearchResult> lResults = new LinkedList<SearchResult>();
		int nLevel = 0;
		final StringTokenizer st = StringDecoder.tokenizerForResponse( StringDecoder.stringFromUTF8Data( baData ) );
		while ( st.hasMoreTokens() ) {
			final StringTokenizer stLine = StringDecoder.tokenizerForLine( st.nextToken() );
			final String svFirst = stLine.nextToken();
			if ( svFirst.equals( "proto" ) ) {
				nLevel = Integer.parseInt( stLine.nextToken() );
				continue;
			}
			final String svLabel = stLine.nextToken();
			final String svExtract = stLine.nextToken();
			final Issue issue = StringDecoder.issueFromStringTokenizer( stLine, StringDecoder.titleFromStringTokenizer( stLine ), nLevel );
			lResults.add( new SearchResult( new PageSpec( Integer.parseInt( svFirst ), Issue.resolveToSharedIssue( issue, true ) ), svLabel, svExtract ) );
		}
		return lResults;
	}

	private static String formatDate( Date dt ) {
		return dt == null ? "-" : new SimpleDateFormat( "yyyyMMdd" ).format( dt );
	}

	private final String m_svQuery;
	private final Title m_title;
	private final Issue m_issue;
	private Date m_dtFrom = null;
	private Date m_dtTo = null;
}
