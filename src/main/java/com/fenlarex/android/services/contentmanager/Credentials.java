package com.fenlarex.android.services.contentmanager;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

/**
 * Who is asking: username and password (empty for nobody), whether free content is included, the
 * app identifier, and this device's hash and class.
 */
public class Credentials {

	public Credentials( String svUsername, String svPassword, boolean bIncludeFreeContent, String svAppIdentifier, Context context ) {
		m_svUsername = svUsername;
		m_svPassword = svPassword;
		m_bIncludeFreeContent = bIncludeFreeContent;
		m_svAppIdentifier = svAppIdentifier;
		// 32 hex digits derived from the platform's device id, so the raw id never leaves the device
		final String svId = Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID );
		m_svDeviceHash = UUID.nameUUIDFromBytes( String.valueOf( svId ).getBytes() ).toString().replace( "-", "" );
		m_svDeviceClass = context.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? "tablet" : "phone";
	}

	public String getUsername() {
		return m_svUsername;
	}

	public String getPassword() {
		return m_svPassword;
	}

	public boolean getIncludeFreeContent() {
		return m_bIncludeFreeContent;
	}

	public String getAppIdentifier() {
		return m_svAppIdentifier;
	}

	public String getCurrentDeviceHash() {
		return m_svDeviceHash;
	}

	public String getCurrentDeviceClass() {
		return m_svDeviceClass;
	}

	private final String m_svUsername;
	private final String m_svPassword;
	private final boolean m_bIncludeFreeContent;
	private final String m_svAppIdentifier;
	private final String m_svDeviceHash;
	private final String m_svDeviceClass;
}
