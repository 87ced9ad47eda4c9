package com.fenlarex.android.services.contentmanager;

import com.fenlarex.android.services.contentmanager.impl.StringDecoder;

/**
 * Deletes the signed-in account; the result is a Boolean, true when the server did so.
 */
public class DeleteAccountKey extends ContentKeyBase {

	@Override
	public String getURLForSite( Credentials credentials, IConnectionManager icm ) {
		return icm.urlForAction( "deleteAccount.", credentials );
	}

	@Override
	public Object interpretData( byte[] baData ) {
		return Boolean.valueOf( StringDecoder.stringFromUTF8Data( baData ).trim().equals( "OK" ) );
	}
}
