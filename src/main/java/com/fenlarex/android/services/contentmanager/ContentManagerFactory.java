package com.fenlarex.android.services.contentmanager;

/**
 * Hands out the one content manager the app shares. It is created on first use, which must be on
 * the main thread, since its results are delivered there.
 */
public class ContentManagerFactory {

	public static synchronized ContentManager getContentManager() {
		if ( s_cm == null ) {
			s_cm = new com.fenlarex.android.services.contentmanager.impl.ContentManager();
		}
		return s_cm;
	}

	private static ContentManager s_cm = null;
}
