package com.fenlarex.android.services.contentmanager;

import com.fenlarex.android.services.contentmanager.impl.StringDecoder;

/**
 * The state of the account's store subscription, as a String: OK, HOLD, GRACE or PAUSE.
 */
public class CheckSubscriptionStatusKey extends ContentKeyBase {

	@Override
	public String getURLForSite( Credentials credentials, IConnectionManager icm ) {
		return icm.urlForAction( "checkSubscriptionStatus.", credentials );
	}

	@Override
	public Object interpretData( byte[] baData ) {
		return StringDecoder.stringFromUTF8Data( baData ).trim();
	}
}
