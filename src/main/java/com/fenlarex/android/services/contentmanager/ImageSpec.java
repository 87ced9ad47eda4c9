/*
 * Identifies one page image by its page, size, strip within the page and optional search term, for
 * use as a cacheable content key. It derives a local file name and a fetch URL from those fields,
 * passes downloaded bytes through unchanged, and decides cache retention and whether disk caching
 * is allowed. Equality and hashing cover all five fields, so specs that differ only in strip or
 * search term are distinct entries.
 */
package com.fenlarex.android.services.contentmanager;

import com.fenlarex.android.services.contentmanager.impl.ConnectionManager;

import java.text.SimpleDateFormat;

public class ImageSpec extends ContentKeyBase
{
	private final PageSpec m_ps;
	/**
	 * Holds SIZE_THUMB, SIZE_MID or SIZE_FULL. shouldBeRetainedInCache compares it numerically
	 * against the filter's maximum.
	 */
	private final int m_nSizeIndex;
	private final int m_nStrip;
	private final int m_nNumStrips;
	private final String m_svSearchTerm;
	
	public static final int SIZE_THUMB = 1;
	public static final int SIZE_MID = 2;
	public static final int SIZE_FULL = 3;
	
	public ImageSpec(PageSpec ps, int sizeIndex, int strip, int numStrips, String searchTerm)
	{
		m_ps = ps;
		m_nSizeIndex = sizeIndex;
		m_nStrip = strip;
		m_nNumStrips = numStrips;
		m_svSearchTerm = searchTerm;
	}
	
	/**
	 * Whole-page form: strip 0 of 1 with an empty search term, which getCacheability treats as
	 * cacheable anywhere.
	 */
	public ImageSpec(PageSpec ps, int sizeIndex)
	{
		m_ps = ps;
		m_nSizeIndex = sizeIndex;
		m_nStrip = 0;
		m_nNumStrips = 1;
		m_svSearchTerm = "";
	}
	
	public PageSpec getPageSpec()
	{
		return m_ps;
	}
	
	public int getSizeIndex()
	{
		return m_nSizeIndex;
	}
	
	public int getStrip()
	{
		return m_nStrip;
	}
	
	public int getNumStrips()
	{
		return m_nNumStrips;
	}
	
	public String getSearchTerm()
	{
		return m_svSearchTerm;
	}
	
	public Issue getIssue()
	{
		return getPageSpec().getIssue();
	}
	
	/**
	 * Example: site id 42, page 3, SIZE_MID and strip 0 of 1 give "image_42_3_2_1_0". The search
	 * term is not part of the name.
	 */
	public String getLocalStorageFilename()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("image_");
		sb.append(getIssue().getSiteId());
		sb.append("_");
		sb.append(getPageSpec().getPage());
		sb.append("_");
		sb.append(getSizeIndex());
		sb.append("_");
		sb.append(getNumStrips());
		sb.append("_");
		sb.append(getStrip());
		return sb.toString();
	}
	
	public Object interpretData(byte[] rawData)
	{
		// Image bytes are returned as they are, with no decoding.
		return rawData;
	}
	
	public String getURLForSite(Credentials credentials, IConnectionManager connectionManager)
	{
		String encodedSearchTerm = connectionManager.encodeParameter(getSearchTerm(), true);
		int sizeToUse = getSizeIndex();
		
		// Thumbnails are requested at the mid size, so the thumbnail and mid sizes produce the
		// same URL.
		if (sizeToUse == ImageSpec.SIZE_THUMB)
			sizeToUse = ImageSpec.SIZE_MID;
		
		// With no policy, the image is fetched through the connection manager's action URL. With a
		// policy, a direct path is built from the publisher, title and issue ids and the
		// publication date, and the policy string is appended to it.
		String policy = PolicyManager.getInstance().getPolicy(getIssue(), sizeToUse);
		
		if (policy == null)
		{
			// Action fields, in order: issue site id, size, page, strip count, strip index, a
			// fixed 0 and the encoded search term.
			String resource = "getImage." + getIssue().getSiteId() + "." + sizeToUse + "." + getPageSpec().getPage() + "." + getNumStrips() + "." + getStrip() + ".0." + encodedSearchTerm;
			return connectionManager.urlForAction(resource, credentials);			
		}
		else
		{
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
			Issue issue = getIssue();
			Title title = issue.getTitle();
			StringBuilder content = new StringBuilder();
			
			content.append("http://");
			content.append("content.example");
			content.append("/");
			content.append(title.getPublisherSiteId());
			content.append("/");
			content.append(title.getSiteId());
			content.append("/");
			content.append(issue.getSiteId());
			content.append("/");
			content.append(formatter.format(issue.getPublicationDate()));
			content.append("/");
			content.append("images");
			content.append("/");			
			content.append(sizeToUse);
			content.append("/");
			// The page number is zero-padded to six digits, so page 7 becomes "page-000007.jpg".
			content.append("page-" + String.format("%06d", getPageSpec().getPage()) + ".jpg");
			content.append(policy);
	
			
			return ConnectionManager.serverAddress(content.toString());
		}
	}
	
	/**
	 * An image of the filter's excluded page, or of a page next to it, is kept at any size. Any
	 * other image is kept only if its size index does not exceed the filter's maximum.
	 */
	public boolean shouldBeRetainedInCache(IContentKeyFilter keyFilter)
	{
		boolean isOnScreen = getPageSpec().equals(keyFilter.getExcludedPage());
		boolean isAdjacent = getPageSpec().isAdjacentTo(keyFilter.getExcludedPage());
		boolean sizeIsSuitable = getSizeIndex() <= keyFilter.getMaximumImageSizeIndex();
		boolean isOnMyPage = isOnScreen || isAdjacent;
		if (isOnMyPage)
			return true;
		
		return sizeIsSuitable;		
	}

	public Cacheability getCacheability()
	{
		// Don't cache filter-laden images to disk.
		return getSearchTerm().length() > 0 ? Cacheability.CACHE_MEMORY_ONLY : Cacheability.CACHE_ANYWHERE;
	}

	public boolean equals(Object o)
	{
		if (o == this)
			return true;
		if (o instanceof ImageSpec)
		{
			ImageSpec is = (ImageSpec) o;
			return (is.getPageSpec().equals(getPageSpec()) && is.getSizeIndex() == getSizeIndex() && is.getStrip() == getStrip() && is.getNumStrips() == getNumStrips() && is.getSearchTerm().equals(getSearchTerm()));
		}
		return false;
	}
	
	/**
	 * Mixes the same fields that equals compares, so equal specs get equal hashes.
	 */
	public int hashCode()
	{
		int result = getPageSpec().hashCode() + 13;
		result = 13 * result + getSizeIndex();
		result = 13 * result + getStrip();
		result = 13 * result + getNumStrips();
		result = 13 * result + getSearchTerm().hashCode();
		return result;
	}
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("ImageSpec ");
		sb.append(getPageSpec());
		sb.append(" size " + getSizeIndex());
		sb.append(" strip " + getStrip() + " of " + getNumStrips());
		sb.append(" searchterm:" + getSearchTerm());
		return sb.toString();
	}
}
