package com.fenlarex.android.services.contentmanager;

import com.fenlarex.android.services.contentmanager.impl.StringDecoder;

/**
 * The signed-in account's details, as an AccountInfo.
 */
public class AccountInfoKey extends ContentKeyBase {

	@Override
	public String getURLForSite( Credentials credentials, IConnectionManager icm ) {
		return icm.urlForAction( "getAccountInfo.", credentials );
	}

	/**
	 * Reads the "deletable" and "googleplaysub" lines; a missing line counts as 0.
	 */
	@Override
	public Object interpretData( byte[] baData ) {
		final String svData = "\n" + StringDecoder.stringFromUTF8Data( baData ).replace( "\r", "" ) + "\n";
		return new AccountInfo( svData.contains( "\ndeletable\t1\n" ), svData.contains( "\ngoogleplaysub\t1\n" ) );
	}
}
