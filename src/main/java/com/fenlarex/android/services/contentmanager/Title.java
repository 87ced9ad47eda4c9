package com.fenlarex.android.services.contentmanager;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenlarex.android.services.contentmanager.impl.StringDecoder;

import java.util.Comparator;
import java.util.StringTokenizer;

/**
 * Represents a concrete virtual 'title' or collection of issues.
 */
public class Title implements Parcelable {

	/**
	 * Initializes a Title instance with the given siteId and name.
	 * 
	 * @param nSiteId The siteId of this Title.
	 * @param nPublisherSiteId The siteId of the publisher responsible for this Title.
	 * @param svName The name of this Title.
	 * @param bSingleIssue shows the title doesnt have an issue list and only a single issue
	 * @param nPageSize shows the worst case page size this title has
	 */
	public Title( int nSiteId, int nPublisherSiteId, String svName, boolean bSingleIssue, int nPageSize ) {
		m_nSiteId = nSiteId;
		m_nPublisherSiteId = nPublisherSiteId;
		m_svName = svName;
		m_bSingleIssue = bSingleIssue;
		m_nPageSize = nPageSize;
	}

	/**
	 * Accesses the siteId of this Title.
	 * 
	 * @return The siteId.
	 */
	public int getSiteId() {
		return m_nSiteId;
	}
	
	/**
	 * Accesses the siteId of the publisher responsible for this Title.
	 *
	 * @return The siteId.
	 */
	public int getPublisherSiteId() {
		return m_nPublisherSiteId;
	}

	/**
	 * Accesses the name of this Title.
	 * 
	 * @return The name.
	 */
	public String getName() {
		return m_svName;
	}

	/**
	 * Accesses whether the Title doesnt have an issue list
	 * 
	 * @return true if doesnt have an issue list.
	 */
	public boolean isSingleIssue() {
		return m_bSingleIssue;
	}

	/**
	 * Accesses the worst case page size for the Title
	 * 
	 * @return The worst case page size.
	 */
	public int getPageSize() {
		return m_nPageSize;
	}

	@Override
	public boolean equals( Object o ) {
		if ( o == this ) {
			return true;
		}

		if ( o instanceof Title ) {
			final Title t = (Title) o;
			return t.getSiteId() == getSiteId();
		}

		return false;
	}

	@Override
	public int hashCode() {
		return m_nSiteId;
	}

	@Override
	public String toString() {
		return "Title " + m_nSiteId + " (" + m_svName + ")";
	}

	/**
	 * Initializes a Title instance from a persisted string.
	 * 
	 * @param sSerializedTitle The string to parse.
	 */
	public static Title fromPersistedString( String sSerializedTitle ) {
		final StringTokenizer st = StringDecoder
				.tokenizerForLine( sSerializedTitle );

		// a leading protocol header is skipped before the title fields
		if ( sSerializedTitle.startsWith( "proto" ) ) {
			// skip proto
			st.nextToken();

			// skip the numeric value that follows it
			Integer.parseInt( st.nextToken() );
		} else if ( sSerializedTitle.startsWith( "\tproto" ) ) {
			// skip proto
			st.nextToken();

			// skip the numeric value that follows it
			Integer.parseInt( st.nextToken() );
		}

		return StringDecoder.titleFromStringTokenizer( st );
	}

	@Override
	public void writeToParcel( Parcel dest, int flags ) {
		dest.writeInt( m_nSiteId );
		dest.writeInt( m_nPublisherSiteId );
		dest.writeString( m_svName );
		dest.writeInt( m_bSingleIssue? 1 : 0 );
		dest.writeInt( m_nPageSize );
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	private Title( Parcel source ) {
		m_nSiteId = source.readInt();
		m_nPublisherSiteId = source.readInt();
		m_svName = source.readString();
		m_bSingleIssue = source.readInt() != 0;
		m_nPageSize = source.readInt();
	}
	
	/**
	 * Compare by name, extra useful for sorting
	 */
	public static Comparator<Title> COMPARE_BY_NAME = new Comparator<Title>() {

		public int compare( Title object1, Title object2 ) {
			return object1.getName().compareTo( object2.getName() );
		}
	};

	public static final Parcelable.Creator<Title> CREATOR = new Creator<Title>() {

		public Title[] newArray( int size ) {
			return new Title[size];
		}

		public Title createFromParcel( Parcel source ) {
			return new Title( source );
		}
	};

	private final int m_nSiteId;
	private final int m_nPublisherSiteId;
	private final String m_svName;
	private final boolean m_bSingleIssue;
	private final int m_nPageSize;
}
