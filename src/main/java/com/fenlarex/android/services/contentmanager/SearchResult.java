package com.fenlarex.android.services.contentmanager;

/**
 * Represents a search result.
 */
public class SearchResult {

	/**
	 * Initializes a SearchResult instance with the given parameters.
	 * 
	 * @param ps The page spec for this search result.
	 * @param sPageLabel The page label for this search result.
	 * @param sExtract The content extract for this search result.
	 */
	public SearchResult( PageSpec ps, String sPageLabel, String sExtract ) {
		m_ps = ps;
		m_svPageLabel = sPageLabel;
		m_svExtract = sExtract;
	}

	/**
	 * Accesses the PageSpec representing the page on which this search result
	 * occurred.
	 * 
	 * @return The PageSpec.
	 */
	public PageSpec getPageSpec() {
		return m_ps;
	}

	/**
	 * Accesses the page label for the page on which this search result
	 * occurred.
	 * 
	 * @return The page label.
	 */
	public String getPageLabel() {
		return m_svPageLabel;
	}

	/**
	 * Accesses the 'extract', or small snippet of content text surrounding the
	 * search result within the page.
	 * 
	 * @return The extract.
	 */
	public String getExtract() {
		return m_svExtract;
	}

	@Override
	public boolean equals( Object o ) {
		if ( o == this ) {
			return true;
		}

		if ( o instanceof SearchResult ) {
			final SearchResult sr = (SearchResult) o;
			return sr.getPageSpec().equals( m_ps )
					&& sr.getPageLabel().equals( m_svPageLabel )
					&& sr.getExtract().equals( m_svExtract );
		}

		return false;
	}

	@Override
	public int hashCode() {
		return 13
				* ( 13 * ( m_ps.hashCode() + 13 ) + m_svPageLabel.hashCode() )
				+ m_svExtract.hashCode();
	}

	@Override
	public String toString() {
		return "SearchResult page " + m_ps + " label " + m_svPageLabel
				+ " extract " + m_svExtract;
	}

	private PageSpec m_ps;
	private String m_svPageLabel;
	private String m_svExtract;
}
