package com.fenlarex.android.services.contentmanager;

import java.util.List;

/**
 * A page's details: its label, its links, the highlights of a search term and its assets.
 */
public class Page {

	public Page( String svLabel, List<Link> lLinks, List<Highlight> lHighlights, List<Asset> lAssets ) {
		m_svLabel = svLabel;
		m_lLinks = lLinks;
		m_lHighlights = lHighlights;
		m_lAssets = lAssets;
	}

	public String getLabel() {
		return m_svLabel;
	}

	public List<Link> getLinks() {
		return m_lLinks;
	}

	public List<Highlight> getHighlights() {
		return m_lHighlights;
	}

	private final String m_svLabel;
	private final List<Link> m_lLinks;
	private final List<Highlight> m_lHighlights;
	private final List<Asset> m_lAssets;
}
