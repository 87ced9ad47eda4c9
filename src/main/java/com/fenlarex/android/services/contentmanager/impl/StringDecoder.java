package com.fenlarex.android.services.contentmanager.impl;

import com.fenlarex.android.services.contentmanager.Issue;
import com.fenlarex.android.services.contentmanager.PageSpec;
import com.fenlarex.android.services.contentmanager.Title;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The line format shared by the server's replies and the persisted strings. Fields are separated by
 * tabs and may not be empty, since the tokenizer skips empty fields: "-" stands for none.
 * <p>
 * Title fields: site id, publisher site id, name, single issue (0/1), page size. An issue line is
 * the title fields followed by: site id, name, pages, contents page, publication date (yyyy-MM-dd),
 * supplement group, supplement index and, from protocol level 1 on, full-access ranges
 * ("loc:len,loc:len", "-" for all pages), zoom percentage, media pages ("3,5" or "-"), cover date,
 * zip size, by-place member and zip URL ("." for none). A reply or persisted string may start with
 * "proto", tab, level.
 */
public class StringDecoder {

	private static final String PROTO_PREFIX = "proto\t" + ConnectionManager.PROTOCOL_VERSION + "\t";

	public static String stringFromUTF8Data( byte[] baData ) {
		return new String( baData, StandardCharsets.UTF_8 );
	}

	public static StringTokenizer tokenizerForLine( String svLine ) {
		return new StringTokenizer( svLine, "\t" );
	}

	public static StringTokenizer tokenizerForResponse( String svResponse ) {
		return new StringTokenizer( svResponse, "\r\n" );
	}

	/**
	 * @return The title, or null when the fields are missing or malformed.
	 */
	public static Title titleFromStringTokenizer( StringTokenizer st ) {
		try {
			return new Title( Integer.parseInt( st.nextToken() ), Integer.parseInt( st.nextToken() ), st.nextToken(),
					st.nextToken().equals( "1" ), Integer.parseInt( st.nextToken() ) );
		} catch ( RuntimeException re ) {
			return null;
		}
	}

	/**
	 * Reads the issue fields that follow the title's. The issue is not resolved to the shared instance.
	 */
	public static Issue issueFromStringTokenizer( StringTokenizer st, Title title, int protocolLevel ) {
		final int nSiteId = Integer.parseInt( st.nextToken() );
		final String svName = st.nextToken();
		final int nNumPages = Integer.parseInt( st.nextToken() );
		final int nContentsPage = Integer.parseInt( st.nextToken() );
		final Date dtPublication = parseDate( st.nextToken() );
		final int nSupplementGroup = Integer.parseInt( st.nextToken() );
		final int nSupplementIndex = Integer.parseInt( st.nextToken() );
		if ( protocolLevel < 1 ) {
			return new Issue( nSiteId, svName, nNumPages, title, nContentsPage, dtPublication, nSupplementGroup, nSupplementIndex,
					null, 100, null, dtPublication, 0, 0, "." );
		}

		final List<Issue.PageRange> lRanges = new LinkedList<Issue.PageRange>();
		for ( String svRange : listItems( st.nextToken() ) ) {
			final String[] asRange = svRange.split( ":" );
			lRanges.add( new Issue.PageRange( Integer.parseInt( asRange[0] ), Integer.parseInt( asRange[1] ) ) );
		}
		final int nZoom = Integer.parseInt( st.nextToken() );
		final List<Integer> lMediaPages = new LinkedList<Integer>();
		for ( String svPage : listItems( st.nextToken() ) ) {
			lMediaPages.add( Integer.valueOf( svPage ) );
		}
		return new Issue( nSiteId, svName, nNumPages, title, nContentsPage, dtPublication, nSupplementGroup, nSupplementIndex,
				lRanges, nZoom, lMediaPages, parseDate( st.nextToken() ), Integer.parseInt( st.nextToken() ),
				Integer.parseInt( st.nextToken() ), st.nextToken() );
	}

	public static PageSpec pageSpecFromStringTokenizer( StringTokenizer st, int protocolLevel ) {
		final int nPage = Integer.parseInt( st.nextToken() );
		return new PageSpec( nPage, issueFromStringTokenizer( st, titleFromStringTokenizer( st ), protocolLevel ) );
	}

	public static String stringFromIssue( Issue issue ) {
		return PROTO_PREFIX + issueLine( issue );
	}

	public static String stringFromPageSpec( PageSpec ps ) {
		return PROTO_PREFIX + ps.getPage() + "\t" + issueLine( ps.getIssue() );
	}

	/**
	 * The issues of a list reply, each resolved to (and refreshing) the shared instance.
	 * 
	 * @return The issues, or null when a line is malformed.
	 */
	public static List<Issue> issuesFromUTF8Data( byte[] baData ) {
		final List<Issue> lIssues = new LinkedList<Issue>();
		int nLevel = 0;
		final StringTokenizer st = tokenizerForResponse( stringFromUTF8Data( baData ) );
		try {
			while ( st.hasMoreTokens() ) {
				final String svLine = st.nextToken();
				final StringTokenizer stLine = tokenizerForLine( svLine );
				if ( svLine.startsWith( "proto" ) ) {
					stLine.nextToken();
					nLevel = Integer.parseInt( stLine.nextToken() );
				} else {
					lIssues.add( Issue.resolveToSharedIssue( issueFromStringTokenizer( stLine, titleFromStringTokenizer( stLine ), nLevel ), true ) );
				}
			}
		} catch ( RuntimeException re ) {
			return null;
		}
		return lIssues;
	}

	private static String issueLine( Issue issue ) {
		final Title t = issue.getTitle();
		final StringBuilder sbRanges = new StringBuilder();
		for ( Issue.PageRange r : issue.getFullAccessPageRanges() ) {
			sbRanges.append( sbRanges.length() > 0 ? "," : "" ).append( r.getLocation() ).append( ":" ).append( r.getLength() );
		}
		final StringBuilder sbMedia = new StringBuilder();
		for ( Integer nPage : issue.getMediaPageNumbers() ) {
			sbMedia.append( sbMedia.length() > 0 ? "," : "" ).append( nPage );
		}
		return t.getSiteId() + "\t" + t.getPublisherSiteId() + "\t" + t.getName() + "\t" + ( t.isSingleIssue() ? 1 : 0 ) + "\t"
				+ t.getPageSize() + "\t" + issue.getSiteId() + "\t" + issue.getName() + "\t" + issue.getNumPages() + "\t"
				+ issue.getContentsPage() + "\t" + formatDate( issue.getPublicationDate() ) + "\t" + issue.getSupplementGroup() + "\t"
				+ issue.getSupplementIndex() + "\t" + sbRanges + "\t" + issue.getZoomToPercentage() + "\t"
				+ ( sbMedia.length() > 0 ? sbMedia : "-" ) + "\t" + formatDate( issue.getCoverDate() ) + "\t" + issue.getZipFileSize()
				+ "\t" + issue.getByPlaceMember() + "\t" + issue.getZipFileURL();
	}

	private static String[] listItems( String svField ) {
		return svField.equals( "-" ) ? new String[0] : svField.split( "," );
	}

	private static Date parseDate( String svDate ) {
		// local midnight, as ImageSpec formats publication dates in the local time zone
		return new Date( java.sql.Date.valueOf( svDate ).getTime() );
	}

	private static String formatDate( Date dt ) {
		return new SimpleDateFormat( "yyyy-MM-dd" ).format( dt );
	}
}
