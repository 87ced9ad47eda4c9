/*
 * Identifies one page of an issue as a cacheable content key, and turns the server's page-details
 * response into a Page holding the label text, link rectangles and highlight rectangles. A mutable
 * search term is sent with the request but plays no part in equality, hashing or the local file
 * name. A PageSpec can also be rebuilt from a persisted string or from an activity bundle.
 */
package com.fenlarex.android.services.contentmanager;

import android.graphics.Rect;
import android.os.Bundle;

import com.fenlarex.android.services.contentmanager.impl.StringDecoder;

import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public class PageSpec extends ContentKeyBase
{
	private final int m_nPage;
	private final Issue m_issue;
	
	/**
	 * Starts empty; getURLForSite sends "-" in its place when the encoded term is empty.
	 */
	private String mSearchTerm ="";
	
	public PageSpec(int nPage, Issue issue)
	{
		m_nPage = nPage;
		m_issue = issue;
	}
	
	public int getPage()
	{
		return m_nPage;
	}
	
	public Issue getIssue()
	{
		return m_issue;
	}
	
	public boolean equals(Object o)
	{
		if (o == this)
			return true;
		if (o instanceof PageSpec)
		{
			PageSpec ps = (PageSpec) o;
			// Issues are compared by site id, so two specs with the same page number and site id
			// are equal whatever their search terms.
			return (ps.getPage() == getPage() && ps.getIssue().equals(getIssue()));
		}
		return false;
	}
	
	public int hashCode()
	{
		int result = getPage() + 13;
		result = result * 13 + getIssue().hashCode();
		return result;
	}
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("PageSpec for page ");
		sb.append(getPage());
		sb.append(" of ");
		sb.append(getIssue());
		return sb.toString();
	}
	
	public boolean isRightHandPage()
	{
		int page = getPage();
		
		// Integer division drops the remainder, so the test holds only for even numbers. Page 6
		// gives 6 and is left-hand; page 5 gives 4, not 5, and is right-hand.
		if (page / 2 * 2 == page)
			return false; // even pages are left-hand
		else
			return true;
	}
	
	public String getLocalStorageFilename()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("page_");
		sb.append(getIssue().getSiteId());
		sb.append("_");
		sb.append(getPage());
		return sb.toString();
	}
	
	public String getURLForSite(Credentials credentials, IConnectionManager connectionManager)
	{
		String encodedSearchTerm = connectionManager.encodeParameter(getSearchTerm(), true);
		
		// Example: site id 42, page 3 and no term give "getPageDetails.42.3.-."; an encoded term
		// "abc" makes it end "3.abc.".
		String resource = "getPageDetails." + getIssue().getSiteId() + "." + getPage() + "." + (encodedSearchTerm.contentEquals("")?"-.":encodedSearchTerm+".");
		return connectionManager.urlForAction(resource, credentials);
	}


	public String getSearchTerm()
	{
		return mSearchTerm;
	}

	public void setSearchTerm(String searchTerm)
	{
		this.mSearchTerm = searchTerm;
	}

	public Object interpretData(byte[] rawData)
	{
		int x, y, cx, cy;
		String svText = "";
		String svContent;
		List<Link> linkList = new LinkedList<Link>();
		List<Highlight> highlightList = new LinkedList<Highlight>();
		List<Asset> assetList = new LinkedList<Asset>();
		
		svContent = StringDecoder.stringFromUTF8Data(rawData);
        
        // now interpret content
        
        StringTokenizer st = StringDecoder.tokenizerForResponse(svContent);
        // The first token of each line names its kind. label sets the text, and a later label
        // replaces an earlier one. link and highlight read x, y, width and height and turn them
        // into left, top, right and bottom; 10 20 30 40 becomes Rect(10, 20, 40, 60). Any other
        // kind is ignored.
        while (st.hasMoreTokens())
        {
        	String svLine = st.nextToken();        	
        	StringTokenizer st2 = StringDecoder.tokenizerForLine(svLine);
        	String s;
        	
        	s = st2.nextToken();
        	
        	if (s.equals("label") && st2.hasMoreTokens())
        	{
        		svText = st2.nextToken();
        	}
        	else if (s.equals("link") && st2.hasMoreTokens())
        	{
        		x = Integer.parseInt(st2.nextToken());
        		y = Integer.parseInt(st2.nextToken());
        		cx = Integer.parseInt(st2.nextToken());
        		cy = Integer.parseInt(st2.nextToken());
        		// The link payload is the fifth token, and Link reads its first character as the
        		// link type.
        		String svLinkDest = st2.nextToken();
        		linkList.add(new Link(svLinkDest, new Rect(x, y, x + cx, y + cy)));
        	}
        	else if (s.equals("highlight") && st2.hasMoreTokens())
        	{
        		x = Integer.parseInt(st2.nextToken());
        		y = Integer.parseInt(st2.nextToken());
        		cx = Integer.parseInt(st2.nextToken());
        		cy = Integer.parseInt(st2.nextToken());
        		
        		Rect r = new Rect(x, y, x + cx, y + cy);
        		highlightList.add(new Highlight(r));
        	}
        	else if (s.equals("asset"))
        	{
        		// asset lines are not interpreted
        	}    	
        }
		
        return new Page(svText, linkList, highlightList, assetList);
		
	}
	
	/**
	 * Only the page the filter currently excludes is kept; every other page spec may be dropped.
	 */
	public boolean shouldBeRetainedInCache(IContentKeyFilter keyFilter)
	{
		return equals(keyFilter.getExcludedPage());
	}
	
	public Cacheability getCacheability()
	{
		return Cacheability.CACHE_ANYWHERE;
	}
	
	/**
	 * An optional leading "proto" token sets the protocol level, which is 0 otherwise; a
	 * tab-prefixed form is not recognized here, unlike in Issue. A NumberFormatException while
	 * decoding the spec yields null, but one from parsing the protocol number is not caught.
	 */
	public static PageSpec fromPersistedString(String rawData)
	{
		int protocolLevel = 0;
		StringTokenizer st = StringDecoder.tokenizerForLine(rawData);
				
		if (rawData.startsWith("proto"))
		{
			st.nextToken();
			protocolLevel = Integer.parseInt(st.nextToken());	
		}

		try
		{
			return StringDecoder.pageSpecFromStringTokenizer(st, protocolLevel);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	public boolean isAdjacentTo(PageSpec otherPage)
	{
		// Same issue, by site id, and page numbers exactly one apart. ImageSpec uses this to keep
		// images of neighbouring pages cached.
		return m_issue.equals(otherPage.getIssue()) && Math.abs(m_nPage - otherPage.getPage()) == 1;
	}
	
	public String toPersistentString()
	{
		return StringDecoder.stringFromPageSpec(this);
	}

	/**
	 * Returns null when the bundle or its issue entry is missing. A missing page entry reads as 0,
	 * the default of getInt.
	 */
	public static PageSpec pageSpecFromBundle(Bundle bundle)
	{
    	if (bundle != null)
		{
			Issue issue = (Issue) bundle.get("AndroidPaperActivity.issue");
			if (issue != null)
			{
				int page = bundle.getInt("AndroidPaperActivity.page");
				return new PageSpec(page, issue);
			}
		}
    	return null;
	}

}
