package com.fenlarex.android.services.contentmanager.impl;

/**
 * The local store has no usable storage.
 */
public class NoExternalStorageException extends Exception {

	public NoExternalStorageException( String svMessage ) {
		super( svMessage );
	}
}
