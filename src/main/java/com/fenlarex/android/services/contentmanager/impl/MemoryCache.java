package com.fenlarex.android.services.contentmanager.impl;

import com.fenlarex.android.services.contentmanager.ContentKey;
import com.fenlarex.android.services.contentmanager.IContentKeyFilter;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Content kept in memory by key, the least recently used dropped beyond MAX_ENTRIES.
 */
class MemoryCache {

	private static final int MAX_ENTRIES = 64;

	Object getContentForKey( ContentKey key ) {
		return m_map.get( key );
	}

	void putContent( Object oContent, ContentKey key ) {
		m_map.put( key, oContent );
	}

	void clearCache() {
		m_map.clear();
	}

	/**
	 * Keeps only the content whose key the filter says to retain.
	 */
	void clearCacheExcept( IContentKeyFilter filter ) {
		for ( Iterator<ContentKey> it = m_map.keySet().iterator(); it.hasNext(); ) {
			if ( !it.next().shouldBeRetainedInCache( filter ) ) {
				it.remove();
			}
		}
	}

	private final Map<ContentKey, Object> m_map = new LinkedHashMap<ContentKey, Object>( 16, 0.75f, true ) {

		@Override
		protected boolean removeEldestEntry( Map.Entry<ContentKey, Object> eldest ) {
			return size() > MAX_ENTRIES;
		}
	};
}
