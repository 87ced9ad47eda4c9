package com.fenlarex.android.services.contentmanager;

import com.fenlarex.android.services.contentmanager.impl.StringDecoder;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The titles on offer, as a list of groups (one per publisher): each a map with the group's "name"
 * and its "titles", a List of Title.
 */
public class TitleListKey extends ContentKeyBase {

	@Override
	public String getURLForSite( Credentials credentials, IConnectionManager icm ) {
		return icm.urlForAction( "getTitleList.", credentials );
	}

	@Override
	public Object interpretData( byte[] baData ) {
		final List<Map<String, Object>> lGroups = new LinkedList<Map<String, Object>>();
		List<Title> lTitles = null;
		final StringTokenizer st = StringDecoder.tokenizerForResponse( StringDecoder.stringFromUTF8Data( baData ) );
		while ( st.hasMoreTokens() ) {
			final String svLine = st.nextToken();
			if ( svLine.startsWith( "proto" ) ) {
				continue;
			}
			final boolean bGroup = svLine.startsWith( "group\t" );
			if ( bGroup || lTitles == null ) {
				// title lines before any group line form a group without a name
				final Map<String, Object> mGroup = new HashMap<String, Object>();
				mGroup.put( "name", bGroup ? svLine.substring( 6 ) : "" );
				mGroup.put( "titles", lTitles = new LinkedList<Title>() );
				lGroups.add( mGroup );
			}
			if ( !bGroup ) {
				lTitles.add( StringDecoder.titleFromStringTokenizer( StringDecoder.tokenizerForLine( svLine ) ) );
			}
		}
		return lGroups;
	}
}
