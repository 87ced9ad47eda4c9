package com.fenlarex.android.services.contentmanager;

/**
 * How long the sync waits between issues, as the server asks.
 */
public class ConnectionConfig {

	public ConnectionConfig( long nSyncThrottleMillis ) {
		m_nSyncThrottleMillis = nSyncThrottleMillis;
	}

	public long getSyncThrottleMillis() {
		return m_nSyncThrottleMillis;
	}

	private final long m_nSyncThrottleMillis;
}
