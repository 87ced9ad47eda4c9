package com.fenlarex.android.services.contentmanager;

import android.content.Context;

import com.fenlarex.android.services.contentmanager.impl.StringDecoder;

import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The store products this app offers, as a List of Product, one id per reply line. The app is the
 * one named in the request's credentials, so the context is not needed for the request itself.
 */
public class InventoryListKey extends ContentKeyBase {

	public InventoryListKey( Context context ) {
	}

	@Override
	public String getURLForSite( Credentials credentials, IConnectionManager icm ) {
		return icm.urlForAction( "getInventory.", credentials );
	}

	@Override
	public Object interpretData( byte[] baData ) {
		final List<Product> lProducts = new LinkedList<Product>();
		final StringTokenizer st = StringDecoder.tokenizerForResponse( StringDecoder.stringFromUTF8Data( baData ) );
		while ( st.hasMoreTokens() ) {
			lProducts.add( new Product( st.nextToken().trim() ) );
		}
		return lProducts;
	}
}
