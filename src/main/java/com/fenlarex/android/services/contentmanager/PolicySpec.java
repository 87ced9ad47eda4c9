package com.fenlarex.android.services.contentmanager;

import com.fenlarex.android.services.contentmanager.impl.StringDecoder;

/**
 * A content key that describes the security policy for a given issue.
 */
public class PolicySpec extends ContentKeyBase {

	private final Issue mIssue;
	private final int mImageSize;
	
	/**
	 * Initialize a new PolicySpec from an Issue and a size.
	 * 
	 * @param issue The issue of which you want to fetch the policy.
	 * @param imageSize The max allowed dimension of the images in the issue's pages.
	 */
	public PolicySpec( Issue issue, int imageSize ) {
		mIssue = issue;
		mImageSize = imageSize;
	}

	@Override
	public boolean equals( Object o ) {
		if ( o == this ) {
			return true;
		}

		if ( o instanceof PolicySpec ) {
			final PolicySpec ps = (PolicySpec) o;
			return ps.getIssue().equals( getIssue() ) && ps.getImageSize() == getImageSize();
		}

		return false;
	}

	@Override
	public int hashCode() {
		return 13 * ( getImageSize() + 13 ) + getIssue().hashCode();
	}

	@Override
	public String toString() {
		return "PolicySpec for issue " + getImageSize() + " of "
				+ getIssue();
	}

	@Override
	public String getLocalStorageFilename() {
		return "policy_" + getIssue().getSiteId() + "_"
				+ getImageSize();
	}

	@Override
	public String getURLForSite( Credentials credentials,
			IConnectionManager icm ) {
		return icm.urlForAction( "getPolicy."
				+ getIssue().getSiteId() + "." + getImageSize()
				+ ".", credentials );
	}

	@Override
	public Object interpretData( byte[] baData ) {
		return StringDecoder.stringFromUTF8Data( baData );
	}

	/**
	 * The issue that this PolicySpec applies to.
	 * 
	 * @return The Issue in question.
	 */
	@Override
	public Issue getIssue() {
		return mIssue;
	}

	/**
	 * The max page image size in pixels of the requested policy.
	 */
	public int getImageSize() {
		return mImageSize;
	}
}
