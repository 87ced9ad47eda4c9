package com.fenlarex.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenlarex.android.services.contentmanager.PageSpec;

/**
 * The app's saved settings: the signed-in username and password (empty when nobody is signed in),
 * whether free content is included, whether this is the first launch, and the current page.
 */
public class SettingsFile {

	private static final String KEY_USERNAME = "username";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_FREE_CONTENT = "freeContent";
	private static final String KEY_FIRST_LAUNCH = "firstLaunch";
	private static final String KEY_PAGE_SPEC = "pageSpec";

	/**
	 * The settings are read from and written to the preferences straight away, so any instance will do.
	 */
	public static SettingsFile getInstance( Context context ) {
		return new SettingsFile( context.getSharedPreferences( "SettingsFile", Context.MODE_PRIVATE ) );
	}

	private SettingsFile( SharedPreferences prefs ) {
		m_prefs = prefs;
	}

	public String getUsername() {
		return m_prefs.getString( KEY_USERNAME, "" );
	}

	public void setUsername( String svUsername ) {
		m_prefs.edit().putString( KEY_USERNAME, svUsername ).apply();
	}

	public String getPassword() {
		return m_prefs.getString( KEY_PASSWORD, "" );
	}

	public void setPassword( String svPassword ) {
		m_prefs.edit().putString( KEY_PASSWORD, svPassword ).apply();
	}

	public boolean isFreeContent() {
		return m_prefs.getBoolean( KEY_FREE_CONTENT, true );
	}

	public void setFreeContent( boolean bFreeContent ) {
		m_prefs.edit().putBoolean( KEY_FREE_CONTENT, bFreeContent ).apply();
	}

	public boolean isFirstLaunch() {
		return m_prefs.getBoolean( KEY_FIRST_LAUNCH, true );
	}

	public void setFirstLaunch( boolean bFirstLaunch ) {
		m_prefs.edit().putBoolean( KEY_FIRST_LAUNCH, bFirstLaunch ).apply();
	}

	/**
	 * @return The saved page, or null when there is none or it cannot be read.
	 */
	public PageSpec getPageSpec() {
		final String svPageSpec = m_prefs.getString( KEY_PAGE_SPEC, null );
		return svPageSpec == null ? null : PageSpec.fromPersistedString( svPageSpec );
	}

	/**
	 * @param ps The page to save, or null to forget it.
	 */
	public void setPageSpec( PageSpec ps ) {
		m_prefs.edit().putString( KEY_PAGE_SPEC, ps == null ? null : ps.toPersistentString() ).apply();
	}

	private final SharedPreferences m_prefs;
}
