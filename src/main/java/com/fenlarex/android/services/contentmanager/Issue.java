/*
 * Holds the metadata of one publication issue, including which page ranges have full access and
 * which pages carry media. Instances are made canonical per site id through a static map:
 * resolveToSharedIssue returns the first instance registered for an id and, when asked, copies a
 * newer instance's fields into it. Parcel unmarshalling goes through that same method. Equality
 * and hashing rest on the site id alone. Issues also travel as Android parcels, whose write and
 * read orders must match field for field, and can be rebuilt from a persisted string through
 * StringDecoder.
 */
package com.fenlarex.android.services.contentmanager;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenlarex.android.services.contentmanager.impl.StringDecoder;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public class Issue implements Parcelable
{
	public static final Parcelable.Creator<Issue> CREATOR = new Parcelable.Creator<Issue>()
	{
		public Issue createFromParcel(Parcel in)
		{
			// The parcelled issue is resolved without hydration. If an issue with this site id is
			// already registered, that existing object is returned and the parcel's field values
			// are not copied into it.
			return Issue.resolveToSharedIssue(new Issue(in), false);
		}
		
		public Issue[] newArray(int size)
		{
			return new Issue[size];
		}
	};
	
    /**
     * A run of pages that starts at location and spans length pages; location 3 with length 4
     * covers pages 3 to 6.
     */
    public static class PageRange
    {
        int location;
        int length;
	
        public PageRange(int location, int length) {
            this.location = location;
            this.length = length;
        }
        
        /**
         * The end test is pageNumber - location < length, so the page just past the range is
         * excluded. With location 3 and length 4, page 7 gives 4 < 4, which is false. A length of
         * zero or less contains no page.
         */
        public boolean contains(int pageNumber) {
            return pageNumber >= location
            && (pageNumber - location < length);
        }
        
        public int getLocation() {
            return location;
        }
        
        public int getLength() {
            return length;
        }
        
        public String toString() {
            return "PageRange: location: " + location + " length: " + length;
        }
    }

	private int m_nSiteId;
	private String m_svName;
	private int m_nNumPages;
	private Title m_title;
	private int m_nContentsPage;
	private Date m_dtPublicationDate;
	private int m_nSupplementGroup;
	private int m_nSupplementIndex;
	private int m_nZoomToPercentage;
	private Date m_dtCoverDate;
	private int m_nZipFileSize;
	private int m_nByPlaceMember;
	private String m_svZipFileURL;
    /**
     * The public constructor never leaves this list empty, because it supplies one range over all
     * pages when none is given.
     */
    private List<PageRange> m_ltFullAccessPageRanges;
    private List<Integer> m_ltMediaPageNumbers;
	
	public Issue(int nSiteId, String svName, int nNumPages, Title title, int nContentsPage, Date dtPublicationDate, int nSupplementGroup, int nSupplementIndex, List<PageRange> fullAccessPageRanges, int nZoomToPercentage, List<Integer> mediaPageNumbers, Date dtCoverDate, int nZipFileSize, int nByPlaceMember, String svZipFileURL )
	{
		m_nSiteId = nSiteId;
		m_svName = svName;
		m_nNumPages = nNumPages;
		m_title = title;
		m_nContentsPage = nContentsPage;
		m_dtPublicationDate = dtPublicationDate;
		m_nSupplementGroup = nSupplementGroup;
		m_nSupplementIndex = nSupplementIndex;
		m_nZoomToPercentage = nZoomToPercentage;
		m_dtCoverDate = dtCoverDate;
		m_nZipFileSize = nZipFileSize;
		m_nByPlaceMember = nByPlaceMember;
		m_svZipFileURL = svZipFileURL;
		// Giving no ranges means the whole issue is open: one range from page 1 spanning nNumPages
		// pages, which isRestrictedAccess reads as unrestricted.
		if (fullAccessPageRanges == null || fullAccessPageRanges.size() == 0)
		{
		    fullAccessPageRanges = new LinkedList<PageRange>();
		    fullAccessPageRanges.add(new PageRange(1, nNumPages));
		}
        // Both lists are copied, so later changes to the caller's lists do not reach this issue.
        m_ltFullAccessPageRanges = new LinkedList<PageRange>(fullAccessPageRanges);
        if (mediaPageNumbers == null)
        {
            mediaPageNumbers = new LinkedList<Integer>();
        }
        m_ltMediaPageNumbers = new LinkedList<Integer>(mediaPageNumbers);
	}

	public int getSiteId()
	{
		return m_nSiteId;
	}
	
	public String getName()
	{
		return m_svName;
	}
	
	public String getQualifiedName()
	{
		if (m_title != null)
			return (getName() + " (" + m_title.getName() + ")");
		else
			return getName();
	}
	
	public int getNumPages()
	{
		return m_nNumPages;
	}
	
	public Title getTitle()
	{
		return m_title;
	}
	
	public int getContentsPage()
	{
		return m_nContentsPage;
	}
	
	public Date getPublicationDate()
	{
		return m_dtPublicationDate;
	}
	
	public int getSupplementGroup()
	{
		return m_nSupplementGroup;
	}
	
	public int getSupplementIndex()
	{
		return m_nSupplementIndex;
	}
	
    public List<PageRange> getFullAccessPageRanges() {
        // Returns a read-only view of the current list. updateFromIssue replaces the list object
        // instead of changing it, so a view taken earlier keeps showing the old ranges.
        return Collections.unmodifiableList(m_ltFullAccessPageRanges);
    }
    
	public int getZoomToPercentage()
	{
		return m_nZoomToPercentage;
	}
	
    public List<Integer> getMediaPageNumbers() {
        return Collections.unmodifiableList(m_ltMediaPageNumbers);
    }
    
	public Date getCoverDate()
	{
		return m_dtCoverDate;
	}
	
	public int getZipFileSize()
	{
		return m_nZipFileSize;
	}
	
	public int getByPlaceMember()
	{
		return m_nByPlaceMember;
	}
	
	public String getZipFileURL()
	{
		return m_svZipFileURL;
	}
	
    /**
     * Created lazily on the first resolve and used only under the Issue class lock. It maps each
     * site id to its canonical instance, and this class never removes an entry.
     */
    private static HashMap<Integer, Issue> s_mapIssues;

    /**
     * The first issue seen for a site id becomes the shared one and is returned as passed. Each
     * later call returns that shared object. With bHydrate true, the shared object first takes
     * every field of the new issue except the site id, so code already holding it sees the new
     * values.
     */
    public static Issue resolveToSharedIssue(Issue issue, boolean bHydrate)
    {
        synchronized(Issue.class)
        {
            Issue sharedIssue;
            
            if (s_mapIssues == null)
                s_mapIssues = new HashMap<Integer, Issue>();
            Integer siteId = issue.getSiteId();
            sharedIssue = s_mapIssues.get(siteId);
            if (sharedIssue == null)
            {
                s_mapIssues.put(siteId, issue);
                return issue;
            }
            else
            {
                if (bHydrate)
                    sharedIssue.updateFromIssue(issue);
                return sharedIssue;
            }
        }
    }

	/**
	 * Compares site id only, matching the per-site-id map used by resolveToSharedIssue.
	 */
	public boolean equals(Object o)
	{
		if (o == this)
			return true;
		else
			return (o instanceof Issue && ((Issue) o).getSiteId() == getSiteId());
	}
	
	public int hashCode()
	{
		return m_nSiteId;
	}
	
	public String toString()
	{
		return "Issue: " + m_svName + " (" + m_nSiteId + ")  of " + m_title;
	}
	
	/**
	 * Scans every range and returns true if any one contains the page, so overlapping ranges make
	 * no difference.
	 */
	public boolean isFullAccessGrantedForPage(int pageNumber) {
        for (PageRange range : m_ltFullAccessPageRanges) {
            if (range.contains(pageNumber)) {
                return true;
            }
        }
        return false;
	}

	/**
	 * An issue is unrestricted only with exactly one range that starts at page 1 and whose length
	 * equals the page count. Any other shape counts as restricted, even several ranges that
	 * together cover every page. Example: 24 pages with (1,24) is unrestricted, while (1,12) plus
	 * (13,12) is restricted.
	 */
	public boolean isRestrictedAccess() {
	    if (m_ltFullAccessPageRanges.size() == 1) {
	        PageRange range = m_ltFullAccessPageRanges.get(0);
	        if (range.location == 1 && range.length == m_nNumPages) {
	            return false;
	        }
	    }
        return true;
	}
	
	private void updateFromIssue(Issue issue)
	{
		if (issue == this)
		    return;
		
		m_svName = issue.getName();
		m_nNumPages = issue.getNumPages();
		m_title = issue.getTitle();
		m_nContentsPage = issue.getContentsPage();
		m_dtPublicationDate = issue.getPublicationDate();
		m_nSupplementGroup = issue.getSupplementGroup();
		m_nSupplementIndex = issue.getSupplementIndex();
        m_ltFullAccessPageRanges = new LinkedList<PageRange>(issue.getFullAccessPageRanges());
		m_nZoomToPercentage = issue.getZoomToPercentage();
		m_ltMediaPageNumbers = new LinkedList<Integer>(issue.getMediaPageNumbers());
		m_dtCoverDate = issue.getCoverDate();
		m_nZipFileSize = issue.getZipFileSize();
		m_nByPlaceMember = issue.getByPlaceMember();
		m_svZipFileURL = issue.getZipFileURL();
	}
	
	/**
	 * An optional leading "proto" token, with or without a leading tab, supplies the protocol
	 * level; otherwise the level is 0. Arguments are evaluated left to right, so the title is read
	 * from the tokenizer before the issue fields, and the string must hold the title first. The
	 * result is not passed through resolveToSharedIssue.
	 */
	public static Issue fromPersistedString(String rawData)
	{
		int protocolLevel = 0;
		StringTokenizer st = StringDecoder.tokenizerForLine(rawData);
				
		if (rawData.startsWith("proto"))
		{
			st.nextToken();
			protocolLevel = Integer.parseInt(st.nextToken());	
		}
		else if (rawData.startsWith("\tproto"))
		{
			st.nextToken();
			protocolLevel = Integer.parseInt(st.nextToken());					
		}

		return StringDecoder.issueFromStringTokenizer(st, StringDecoder.titleFromStringTokenizer(st), protocolLevel);		
	}

	public int describeContents() 
	{
		return 0;
	}

	/**
	 * The field order here must match the private Parcel constructor exactly. Both dates are
	 * written as epoch milliseconds through getTime, so neither may be null. Each list is written
	 * as its count followed by its elements.
	 */
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeParcelable(m_title, flags);
		dest.writeInt(m_nSiteId);
		dest.writeString(m_svName);
		dest.writeInt(m_nNumPages);
		dest.writeInt(m_nContentsPage);
		dest.writeLong(m_dtPublicationDate.getTime());
		dest.writeInt(m_nSupplementGroup);
		dest.writeInt(m_nSupplementIndex);
		dest.writeInt(m_nZoomToPercentage);
		dest.writeLong(m_dtCoverDate.getTime());
		dest.writeInt(m_nZipFileSize);
		dest.writeInt(m_nByPlaceMember);
		dest.writeString(m_svZipFileURL);
		dest.writeInt(m_ltFullAccessPageRanges.size());
		for (PageRange pageRange : m_ltFullAccessPageRanges)
		{
		    dest.writeInt(pageRange.location);
		    dest.writeInt(pageRange.length);
		}
		dest.writeInt(m_ltMediaPageNumbers.size());
		for (Integer pageNumber : m_ltMediaPageNumbers)
		    dest.writeInt(pageNumber);
	}
	
	/**
	 * Reads the fields in the same order writeToParcel writes them and rebuilds each list from its
	 * count. CREATOR then resolves the result to the shared instance.
	 */
	private Issue(Parcel in)
	{
		m_title = in.readParcelable(getClass().getClassLoader());
		m_nSiteId = in.readInt();
		m_svName = in.readString();
		m_nNumPages = in.readInt();
		m_nContentsPage = in.readInt();
		m_dtPublicationDate = new Date(in.readLong());
		m_nSupplementGroup = in.readInt();
		m_nSupplementIndex = in.readInt();
		m_nZoomToPercentage = in.readInt();
		m_dtCoverDate = new Date(in.readLong());
		m_nZipFileSize = in.readInt();
		m_nByPlaceMember = in.readInt();
		m_svZipFileURL = in.readString();
		int pageRangeCount = in.readInt();
		m_ltFullAccessPageRanges = new LinkedList<PageRange>();
		for (int i = 0; i < pageRangeCount; ++i)
		{
	        int location = in.readInt();
	        int length = in.readInt();
	        m_ltFullAccessPageRanges.add(new PageRange(location, length));
		}
        int mediaPageCount = in.readInt();
        m_ltMediaPageNumbers = new LinkedList<Integer>();
        for (int i = 0; i < mediaPageCount; ++i)
            m_ltMediaPageNumbers.add(in.readInt());
	}
}
