package com.fenlarex.android.androidpaper.ambientsubscriptions;

import com.fenlarex.android.services.contentmanager.Title;

import java.util.List;

/**
 * Access the reader has through where it connects from (an institution's network): the
 * institution's id, the titles it grants, a message to show and a web address.
 */
public class AmbientSubscriptions {

	public AmbientSubscriptions( String svId, List<Title> lTitles, String svMessage, String svUrl ) {
		m_svId = svId;
		m_lTitles = lTitles;
		m_svMessage = svMessage;
		m_svUrl = svUrl;
	}

	public String getId() {
		return m_svId;
	}

	private final String m_svId;
	private final List<Title> m_lTitles;
	private final String m_svMessage;
	private final String m_svUrl;
}
