package com.fenlarex.android.services.contentmanager;

/**
 * Tells the memory cache what to keep when it is trimmed.
 */
public interface IContentKeyFilter {

	PageSpec getExcludedPage();

	int getMaximumImageSizeIndex();
}
