/*
 * Pairs an issue with its sync progress: pages downloaded, whether some page was stored
 * restricted, and a sync version, which LocalStore saves as tab-separated fields and rebuilds on
 * read. The setters change only this object, so nothing is saved until updateLocalIssue is called
 * with it.
 */
package com.fenlarex.android.services.contentmanager;

/**
 * An issue held in the local store, with how far its sync has got.
 */
public class LocalIssue {

	public LocalIssue( Issue issue, int nNumPagesDownloaded, boolean bDownloadWasRestricted, int nSyncVersion ) {
		m_issue = issue;
		m_nNumPagesDownloaded = nNumPagesDownloaded;
		m_bDownloadWasRestricted = bDownloadWasRestricted;
		m_nSyncVersion = nSyncVersion;
	}

	public Issue getIssue() {
		return m_issue;
	}

	public int getNumPagesDownloaded() {
		return m_nNumPagesDownloaded;
	}

	public void setNumPagesDownloaded( int nNumPagesDownloaded ) {
		m_nNumPagesDownloaded = nNumPagesDownloaded;
	}

	/**
	 * True when some page was stored without full access.
	 */
	public boolean isDownloadWasRestricted() {
		return m_bDownloadWasRestricted;
	}

	public void setDownloadWasRestricted( boolean bDownloadWasRestricted ) {
		m_bDownloadWasRestricted = bDownloadWasRestricted;
	}

	public int getSyncVersion() {
		return m_nSyncVersion;
	}

	public void setSyncVersion( int nSyncVersion ) {
		m_nSyncVersion = nSyncVersion;
	}

	/**
	 * Uses >= so a count past the issue's page count, such as 12 of 10, still counts as fully
	 * synced.
	 */
	public boolean fullySynced() {
		return m_nNumPagesDownloaded >= m_issue.getNumPages();
	}

	private final Issue m_issue;
	private int m_nNumPagesDownloaded;
	private boolean m_bDownloadWasRestricted;
	private int m_nSyncVersion;
}
