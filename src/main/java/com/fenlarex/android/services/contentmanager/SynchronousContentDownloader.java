package com.fenlarex.android.services.contentmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * Fetches one piece of content and waits for it. The request is made on the main thread, where the
 * result is delivered, so this must be called from another thread.
 */
public class SynchronousContentDownloader {

	public SynchronousContentDownloader( ContentManager cm ) {
		m_cm = cm;
	}

	/**
	 * @return The content, or null when it is unavailable or the wait is interrupted.
	 */
	public Object downloadContent( final ContentKey key, final boolean bConsultMemCache, final Context context ) {
		final Object[] aoResult = new Object[1];
		final CountDownLatch latch = new CountDownLatch( 1 );
		final ContentConsumer consumer = new ContentConsumer() {

			@Override
			public void handleContent( Object oContent, ContentKey k ) {
				aoResult[0] = oContent;
				latch.countDown();
			}

			@Override
			public void contentUnavailableForKey( ContentKey k, boolean bWasForbidden ) {
				latch.countDown();
			}
		};

		new Handler( Looper.getMainLooper() ).post( new Runnable() {

			@Override
			public void run() {
				m_cm.requestContent( key, consumer, bConsultMemCache, context );
			}
		} );

		try {
			latch.await();
		} catch ( InterruptedException ie ) {
			return null;
		}
		return aoResult[0];
	}

	private final ContentManager m_cm;
}
