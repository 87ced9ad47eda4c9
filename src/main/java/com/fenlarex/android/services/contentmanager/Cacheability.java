package com.fenlarex.android.services.contentmanager;

/**
 * Where retrieved content may be kept: nowhere, in memory, or in memory and in the local store.
 */
public enum Cacheability {
	CACHE_NONE, CACHE_MEMORY_ONLY, CACHE_ANYWHERE
}
