package com.fenlarex.android.services.contentmanager;

/**
 * A store product the app offers.
 */
public class Product {

	public Product( String svId ) {
		m_svId = svId;
	}

	public String getId() {
		return m_svId;
	}

	private final String m_svId;
}
