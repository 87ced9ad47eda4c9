package com.fenlarex.android.services.contentmanager.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StatFs;

import com.fenlarex.android.services.contentmanager.ContentKey;
import com.fenlarex.android.services.contentmanager.Issue;
import com.fenlarex.android.services.contentmanager.LocalIssue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Content kept in the app's external files folder for the issues held locally. An issue's files are
 * named pathForIssue(issue) + "_" + the key's local storage file name, their bytes passed through
 * obfuscateByteArray; the zip SyncService fetches is pathForIssue(issue) itself. The local issues'
 * sync state is kept in preferences, per issue site id: pages downloaded, restricted (0/1), sync
 * version and the issue's persisted string, tab-separated.
 */
public class LocalStore {

	private static final byte OBFUSCATION_KEY = 0x5a;

	/**
	 * Hands over what the store holds for a key.
	 */
	public interface ILocalStoreReader {

		void dataFoundForKey( ContentKey ick, byte[] baData );

		void noDataFoundForKey( ContentKey ick );
	}

	public LocalStore( Context context ) throws NoExternalStorageException {
		m_dir = context.getExternalFilesDir( null );
		if ( m_dir == null ) {
			throw new NoExternalStorageException( "No external files folder." );
		}
		m_prefs = context.getSharedPreferences( "LocalStore", Context.MODE_PRIVATE );
	}

	public static String pathForIssue( Issue issue ) {
		return "issue_" + issue.getSiteId();
	}

	/**
	 * Transforms each byte on its own, so data may be passed in chunks; applied twice it gives the
	 * original bytes back. The array passed in is left unchanged.
	 */
	public static byte[] obfuscateByteArray( byte[] baData ) {
		final byte[] baResult = new byte[baData.length];
		for ( int i = 0; i < baData.length; ++i ) {
			baResult[i] = (byte) ( baData[i] ^ OBFUSCATION_KEY );
		}
		return baResult;
	}

	public String filenameForKey( ContentKey key ) {
		final Issue issue = key.getIssue();
		return issue == null ? key.getLocalStorageFilename() : pathForIssue( issue ) + "_" + key.getLocalStorageFilename();
	}

	public String fullPathForFilename( String svFilename ) {
		return new File( m_dir, svFilename ).getPath();
	}

	public boolean isDisabled() {
		return !( m_dir.isDirectory() || m_dir.mkdirs() );
	}

	public long bytesFreeForStorage() {
		return new StatFs( m_dir.getPath() ).getAvailableBytes();
	}

	public boolean isKeyAvailableLocally( ContentKey key ) {
		return new File( fullPathForFilename( filenameForKey( key ) ) ).isFile();
	}

	/**
	 * Reads the key's file, if there is one, and reports to the reader before returning.
	 */
	public void requestDataForKey( ContentKey key, ILocalStoreReader reader ) {
		byte[] baData = null;
		try {
			baData = obfuscateByteArray( Files.readAllBytes( new File( fullPathForFilename( filenameForKey( key ) ) ).toPath() ) );
		} catch ( IOException ioe ) {
			// not held
		}
		if ( baData != null ) {
			reader.dataFoundForKey( key, baData );
		} else {
			reader.noDataFoundForKey( key );
		}
	}

	/**
	 * Stores the data when the key's issue is held locally, replacing a stored copy only if asked to.
	 */
	public void maybeStoreData( byte[] baData, ContentKey key, boolean bOverwrite ) throws NoExternalStorageException {
		ensureStorage();
		if ( key.getIssue() == null || !isStoringIssue( key.getIssue() ) ) {
			return;
		}
		final File file = new File( fullPathForFilename( filenameForKey( key ) ) );
		if ( bOverwrite || !file.exists() ) {
			try ( FileOutputStream fos = new FileOutputStream( file ) ) {
				fos.write( obfuscateByteArray( baData ) );
			} catch ( IOException ioe ) {
				throw new NoExternalStorageException( ioe.getMessage() );
			}
		}
	}

	public boolean isStoringIssue( Issue issue ) {
		return m_prefs.contains( String.valueOf( issue.getSiteId() ) );
	}

	/**
	 * The local issues, newest first. An issue the app already knows is given as that same instance.
	 */
	public List<LocalIssue> listAvailableIssues() {
		final List<LocalIssue> lIssues = new LinkedList<LocalIssue>();
		for ( Object oValue : m_prefs.getAll().values() ) {
			final String[] asFields = ( (String) oValue ).split( "\t", 4 );
			lIssues.add( localIssue( Issue.resolveToSharedIssue( Issue.fromPersistedString( asFields[3] ), false ), asFields ) );
		}
		Collections.sort( lIssues, new Comparator<LocalIssue>() {

			@Override
			public int compare( LocalIssue li1, LocalIssue li2 ) {
				return li2.getIssue().getPublicationDate().compareTo( li1.getIssue().getPublicationDate() );
			}
		} );
		return lIssues;
	}

	/**
	 * The stored state of the issue, kept with the issue instance given. An issue not held is added,
	 * with nothing downloaded, when bDownloadIfNeeded; otherwise the result is null.
	 */
	public LocalIssue retrieveLocalIssue( Issue issue, boolean bDownloadIfNeeded, Context context ) throws NoExternalStorageException {
		ensureStorage();
		final String svValue = m_prefs.getString( String.valueOf( issue.getSiteId() ), null );
		if ( svValue != null ) {
			return localIssue( issue, svValue.split( "\t", 4 ) );
		}
		if ( !bDownloadIfNeeded ) {
			return null;
		}
		final LocalIssue li = new LocalIssue( issue, 0, false, 0 );
		updateLocalIssue( li, context );
		return li;
	}

	public void updateLocalIssue( LocalIssue li, Context context ) throws NoExternalStorageException {
		ensureStorage();
		m_prefs.edit().putString( String.valueOf( li.getIssue().getSiteId() ), li.getNumPagesDownloaded() + "\t"
				+ ( li.isDownloadWasRestricted() ? 1 : 0 ) + "\t" + li.getSyncVersion() + "\t" + StringDecoder.stringFromIssue( li.getIssue() ) ).apply();
	}

	/**
	 * Deletes the issue's state, its zip and its files.
	 */
	public void removeIssueFromStore( Issue issue, Context context ) throws NoExternalStorageException {
		ensureStorage();
		m_prefs.edit().remove( String.valueOf( issue.getSiteId() ) ).apply();
		final String svPath = pathForIssue( issue );
		for ( File file : m_dir.listFiles() ) {
			if ( file.getName().equals( svPath ) || file.getName().startsWith( svPath + "_" ) ) {
				file.delete();
			}
		}
	}

	public void removeAll( Context context ) throws NoExternalStorageException {
		ensureStorage();
		m_prefs.edit().clear().apply();
		for ( File file : m_dir.listFiles() ) {
			file.delete();
		}
	}

	private static LocalIssue localIssue( Issue issue, String[] asFields ) {
		return new LocalIssue( issue, Integer.parseInt( asFields[0] ), asFields[1].equals( "1" ), Integer.parseInt( asFields[2] ) );
	}

	private void ensureStorage() throws NoExternalStorageException {
		if ( isDisabled() ) {
			throw new NoExternalStorageException( "The external files folder cannot be used." );
		}
	}

	private final File m_dir;
	private final SharedPreferences m_prefs;
}
