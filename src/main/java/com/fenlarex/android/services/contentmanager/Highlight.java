package com.fenlarex.android.services.contentmanager;

import android.graphics.Rect;

/**
 * Where a search term occurs on a page, in the page's per-mille coordinates.
 */
public class Highlight {

	public Highlight( Rect rect ) {
		m_rect = rect;
	}

	public Rect getRect() {
		return m_rect;
	}

	private final Rect m_rect;
}
