package com.fenlarex.android;

import android.content.Context;

import com.fenlarex.android.wsc.R;

/**
 * What this build of the app is, read from its resources.
 */
public class Config {

	public static String getAppTitle( Context context ) {
		return context.getString( R.string.app_name );
	}

	/**
	 * True when the app starts on the in-app-purchase issue list rather than the title list.
	 */
	public static boolean isSupportInAppPurchase( Context context ) {
		return context.getResources().getBoolean( R.bool.support_in_app_purchase );
	}

	public static boolean isShowTitleList( Context context ) {
		return context.getResources().getBoolean( R.bool.show_title_list );
	}
}
