package com.fenlarex.android.services.contentmanager;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the image policies fetched through PolicySpec, per issue and size.
 */
public class PolicyManager implements ContentConsumer {

	public static synchronized PolicyManager getInstance() {
		if ( s_pm == null ) {
			s_pm = new PolicyManager();
		}
		return s_pm;
	}

	/**
	 * The policy held for the issue at that size, or null. The first time a policy is asked for it is
	 * requested, once, so that later addresses can use it. The request goes through the content
	 * manager only once that has its local store, since no context is at hand here. Policies are
	 * the signed-in user's, so new credentials drop them.
	 */
	public synchronized String getPolicy( Issue issue, int nSize ) {
		final PolicySpec ps = new PolicySpec( issue, nSize );
		final ContentManager cm = ContentManagerFactory.getContentManager();
		if ( cm.getCredentials() != m_credentials ) {
			m_credentials = cm.getCredentials();
			m_mapPolicies.clear();
		}
		if ( !m_mapPolicies.containsKey( ps ) && cm.getLocalStore() != null ) {
			m_mapPolicies.put( ps, null );
			cm.requestContent( ps, this, false, null );
		}
		return m_mapPolicies.get( ps );
	}

	@Override
	public synchronized void handleContent( Object oContent, ContentKey key ) {
		m_mapPolicies.put( (PolicySpec) key, (String) oContent );
	}

	@Override
	public void contentUnavailableForKey( ContentKey key, boolean bWasForbidden ) {
		// not asked for again: the direct address is then never used for this issue and size
	}

	private static PolicyManager s_pm = null;

	private Credentials m_credentials;

	private final Map<PolicySpec, String> m_mapPolicies = new HashMap<PolicySpec, String>();
}
