package com.fenlarex.android.services.contentmanager;

/**
 * Whether the account may be deleted from the app, and whether it pays through a store subscription.
 */
public class AccountInfo {

	public AccountInfo( boolean bDeletable, boolean bGooglePlaySub ) {
		m_bDeletable = bDeletable;
		m_bGooglePlaySub = bGooglePlaySub;
	}

	public boolean isDeletable() {
		return m_bDeletable;
	}

	public boolean hasGooglePlaySub() {
		return m_bGooglePlaySub;
	}

	private final boolean m_bDeletable;
	private final boolean m_bGooglePlaySub;
}
