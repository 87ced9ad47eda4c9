package com.fenlarex.android.services.contentmanager;

/**
 * Defaults for keys that are fetched every time: not cached, not stored, not tied to an issue.
 */
public abstract class ContentKeyBase implements ContentKey {

	public Cacheability getCacheability() {
		return Cacheability.CACHE_NONE;
	}

	public String getLocalStorageFilename() {
		return null;
	}

	public boolean shouldBeRetainedInCache( IContentKeyFilter keyFilter ) {
		return false;
	}

	public Issue getIssue() {
		return null;
	}
}
