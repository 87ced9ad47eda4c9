package com.fenlarex.android.services.contentmanager.impl;

import android.content.Context;
import android.content.Intent;

import com.fenlarex.android.SettingsFile;
import com.fenlarex.android.services.contentmanager.ContentManager;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.Credentials;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Signs users in and out: checks credentials with the server, then saves them in SettingsFile and
 * hands them to the content manager. The app identifier is the package name.
 */
public class CredentialsManager {

	private static final String LOGIN_SUCCESS = "LOGIN_SUCCESS";
	private static final String LOGIN_FAILED = "LOGIN_FAILED";

	public static CredentialsManager getInstance( Context context ) {
		return new CredentialsManager( context.getApplicationContext() );
	}

	private CredentialsManager( Context context ) {
		m_context = context;
	}

	/**
	 * Checks the credentials with the server off the main thread. When they are accepted they are
	 * saved and used, and LOGIN_SUCCESS is broadcast; otherwise LOGIN_FAILED is, and nothing changes.
	 */
	public void attemptLogin( final String svUsername, final String svPassword, final boolean bFreeContent ) {
		final ContentManager cm = ContentManagerFactory.getContentManager();
		final Credentials creds = new Credentials( svUsername, svPassword, bFreeContent, m_context.getPackageName(), m_context );
		final String svURL = cm.getConnectionManager( m_context ).urlForAction( "checkLogin.", creds );

		new Thread( new Runnable() {

			@Override
			public void run() {
				boolean bAccepted = false;
				try {
					final Response response = new OkHttpClient().newCall( new Request.Builder().url( svURL ).build() ).execute();
					final String svReply = response.body().string();
					bAccepted = response.isSuccessful() && svReply.trim().equals( "OK" );
				} catch ( IOException ioe ) {
					// offline: not accepted
				}

				if ( bAccepted ) {
					final SettingsFile sf = SettingsFile.getInstance( m_context );
					sf.setUsername( svUsername );
					sf.setPassword( svPassword );
					sf.setFreeContent( bFreeContent );
					cm.setCredentials( creds );
				}
				m_context.sendBroadcast( new Intent( bAccepted ? LOGIN_SUCCESS : LOGIN_FAILED ).setPackage( m_context.getPackageName() ) );
			}
		} ).start();
	}

	/**
	 * Forgets the signed-in user; content is then fetched as nobody, with free content.
	 */
	public void clearCredentials() {
		final SettingsFile sf = SettingsFile.getInstance( m_context );
		sf.setUsername( "" );
		sf.setPassword( "" );
		sf.setFreeContent( true );
		ContentManagerFactory.getContentManager().setCredentials( new Credentials( "", "", true, m_context.getPackageName(), m_context ) );
	}

	private final Context m_context;
}
