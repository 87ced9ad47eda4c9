package com.fenlarex.android.services.contentmanager.impl;

import com.fenlarex.android.services.contentmanager.IConnectionManager;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * One HTTP GET, started on construction and run off the main thread, that reports the reply's bytes
 * or the failure (403 as forbidden) to its ContentRetriever. A cancelled download reports nothing.
 */
class Downloader implements Callback {

	private static final OkHttpClient s_client = new OkHttpClient();

	Downloader( String svURL, ContentRetriever cr, IConnectionManager icm ) {
		m_cr = cr;
		m_icm = icm;
		m_icm.beginActivity();
		m_call = s_client.newCall( new Request.Builder().url( svURL ).build() );
		m_call.enqueue( this );
	}

	void cancel() {
		m_call.cancel();
	}

	@Override
	public void onFailure( Request request, IOException ioe ) {
		m_icm.endActivity();
		if ( !m_call.isCanceled() ) {
			m_cr.handleFailureFromDownloader( false );
		}
	}

	@Override
	public void onResponse( Response response ) {
		m_icm.endActivity();
		byte[] baData = null;
		try {
			baData = response.body().bytes();
		} catch ( IOException ioe ) {
			// reported as a failure below
		}
		if ( m_call.isCanceled() ) {
			return;
		}
		if ( !response.isSuccessful() || baData == null ) {
			m_cr.handleFailureFromDownloader( response.code() == 403 );
			return;
		}
		try {
			m_cr.handleSuccessFromDownloader( baData );
		} catch ( RuntimeException re ) {
			// a reply the key cannot parse
			m_cr.handleFailureFromDownloader( false );
		}
	}

	private final ContentRetriever m_cr;
	private final IConnectionManager m_icm;
	private final Call m_call;
}
