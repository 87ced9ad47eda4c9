package com.fenlarex.android.services.contentmanager.impl;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenlarex.android.services.contentmanager.Credentials;
import com.fenlarex.android.services.contentmanager.IConnectionManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Keeps track of the activity of the library at a given point in time.
 */
public class ConnectionManager implements IConnectionManager {

	public static final int PROTOCOL_VERSION = 29;
	private final static String ENCODING = "UTF-8";
	
	ConnectionManager( ConnectivityManager cm ) {
		m_cm = cm;
	}
	
	/**
	 * Indicates whether there is any activity currently "in progress" and when
	 * the program should avoid terminating.
	 * 
	 * @return True if there is activity currently occurring.
	 */
	public boolean isBusy() {
		return m_nActivityCount > 0;
	}

	/**
	 * When external activity that warrants keeping the app from terminating
	 * begins, this should be called. <em>Please ensure that endActivity is
	 * called later.</em>
	 */
	synchronized public void beginActivity() {
		++m_nActivityCount;
	}

	/**
	 * When external activity that warrants keeping the app from terminating
	 * ends, this should be called.
	 */
	synchronized public void endActivity() {
		--m_nActivityCount;
	}
	
	public boolean isOnWiFi() {
	  NetworkInfo ni = m_cm.getNetworkInfo( ConnectivityManager.TYPE_WIFI );
	  if( ni == null ) {
	    return false;
	  }
    return ni.getState() == NetworkInfo.State.CONNECTED;
	}
	
	public boolean hasActiveInternetConnection() {
	  NetworkInfo ni = m_cm.getActiveNetworkInfo();
    return ni != null && ni.isConnected();
	}

	/**
	 * Utility method for encoding an individual parameter value in a URL.
	 * 
	 * @param sParam The parameter value to encode.
	 * @param bReplaceDotsWithSpaces Ensures that all "." symbols are encoded as
	 * plain spaces.
	 * @return The encoded String.
	 */
	public String encodeParameter( String sParam, boolean bReplaceDotsWithSpaces ) {
		if ( bReplaceDotsWithSpaces ) {
			sParam = sParam.replaceAll( "\\.", " " );
		}
		
		try {
			sParam = URLEncoder.encode( sParam, ENCODING );
		} catch ( UnsupportedEncodingException uee ) {
			// the value is returned unencoded
		}

		return sParam;
	}

	/**
	 * Method to form the entire URL given an action and credentials object,
	 * taking any other details from package internals (such as protocol
	 * version).
	 * 
	 * @param svAction The action to perform.
	 * @param creds The credentials object to use.
	 * @return The complete URL.
	 */
	public String urlForAction( String svAction, Credentials creds ) {
		final StringBuilder sb = new StringBuilder();
		sb.append( "https://api.publisher.example/cortado?" );
		sb.append( "app=" ).append( encodeParameter( creds.getAppIdentifier(), false ) );
		sb.append( "&username=" ).append( encodeParameter( creds.getUsername(), false ) );
		sb.append( "&password=" ).append( encodeParameter( creds.getPassword(), false ) );
		sb.append( "&device=" ).append( creds.getCurrentDeviceHash() );
		sb.append( "&free=" ).append(creds.getIncludeFreeContent() ? "on" : "off");
		sb.append( "&appaction=" ).append( svAction );
		sb.append( "&proto=" ).append( getProtocolVersion() );
		sb.append("&deviceclass=android");
		return serverAddress( sb.toString() );
	} 

	/**
	 * With the system property cortado.server set (e.g. "http://127.0.0.1:8123"), the scheme and host
	 * of the address are replaced by its value; otherwise the address is returned as it is.
	 */
	public static String serverAddress( String svURL ) {
		final String svServer = System.getProperty( "cortado.server" );
		if ( svServer == null || svServer.isEmpty() ) {
			return svURL;
		}
		final int nPath = svURL.indexOf( '/', svURL.indexOf( "//" ) + 2 );
		return svServer + ( nPath < 0 ? "" : svURL.substring( nPath ) );
	}
	
	public int getProtocolVersion() {
		return PROTOCOL_VERSION;
	}
	
	private ConnectivityManager m_cm;
	private volatile int m_nActivityCount = 0;
}
