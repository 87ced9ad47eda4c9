/*
 * Checks the rules beneath the content layer without a server: how issues, titles and page
 * requests are written to and read back from tab-separated strings and parcels, how an issue's
 * full-access ranges decide which pages are granted, how page and image addresses are built with
 * and without a held policy, and which message each kind of link posts. The issues are built from
 * one persisted string, with only the access ranges varying.
 */
package com.fenlarex.android.services.contentmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Rect;
import android.os.*;

import com.fenlarex.android.services.contentmanager.impl.StringDecoder;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the content layer: persisted strings, parcels, access ranges, addresses, links. */
@RunWith(RobolectricTestRunner.class)
public class ContentRulesTest {
	/**
	 * The tab-separated title fields; the trailing tab lets issue fields be appended directly
	 * after it.
	 */
	private static final String TITLE = "101\t7\tHarbour Weekly\t0\t400\t";

	/** Issue 42 of 6 pages, published 2021-06-01, with the given full-access ranges. */
	private static Issue issue(String ranges) {
		// Starts with the "proto\t29\t" prefix; the first test shows that strings without it, or
		// with one extra leading tab, also parse.
		return Issue.fromPersistedString("proto\t29\t" + TITLE + "42\tJune\t6\t2\t2021-06-01\t0\t0\t" + ranges + "\t90\t3,5\t2021-06-02\t1234\t0\thttp://z.example/42.zip");
	}

	@Test
	public void persistedStringsAndParcelsRoundTrip() {
		Issue issue = issue("1:2,5:1");
		String persisted = StringDecoder.stringFromIssue(issue);
		assertEquals("proto\t29\t" + TITLE + "42\tJune\t6\t2\t2021-06-01\t0\t0\t1:2,5:1\t90\t3,5\t2021-06-02\t1234\t0\thttp://z.example/42.zip", persisted);
		// A leading tab before the prefix is tolerated, and writing the issue back out gives the
		// same string.
		assertEquals(persisted, StringDecoder.stringFromIssue(Issue.fromPersistedString("\t" + persisted)));
		// The shorter form without the prefix or the trailing fields still parses: such an issue
		// is unrestricted and its zip address is ".".
		Issue old = Issue.fromPersistedString(TITLE + "42\tJune\t6\t2\t2021-06-01\t0\t0");
		assertFalse(old.isRestrictedAccess());
		assertEquals(".", old.getZipFileURL());

		for (String t : new String[] { TITLE, "proto\t29\t" + TITLE, "\tproto\t29\t" + TITLE })
			assertEquals("Harbour Weekly", Title.fromPersistedString(t).getName());

		PageSpec ps = new PageSpec(4, issue);
		PageSpec copy = PageSpec.fromPersistedString(ps.toPersistentString());
		assertEquals(ps, copy);
		assertEquals(persisted, StringDecoder.stringFromIssue(copy.getIssue()));
		// A page number that is not numeric makes the parse return null instead of throwing.
		assertNull(PageSpec.fromPersistedString("proto\t29\tfour\t" + TITLE));

		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(issue, 0);
		// The read position must go back to the start before the issue can be read from the
		// parcel.
		parcel.setDataPosition(0);
		assertEquals(persisted, StringDecoder.stringFromIssue(parcel.readParcelable(Issue.class.getClassLoader())));
	}

	@Test
	public void fullAccessRanges() {
		Issue restricted = issue("1:2,5:1");
		String granted = "";
		// "1:2,5:1" reads as start and count pairs: pages 1 to 2 and page 5 are granted, so over
		// six pages the result is "yynnyn".
		for (int page = 1; page <= 6; page++) granted += restricted.isFullAccessGrantedForPage(page) ? "y" : "n";
		assertEquals("yynnyn", granted);
		assertTrue(restricted.isRestrictedAccess());
		// A zero-length range grants no page at all.
		assertFalse(issue("0:0").isFullAccessGrantedForPage(1));
		// "-" marks an unrestricted issue: every page up to the issue's six is granted, but page
		// 7, beyond the page count, is not.
		assertFalse(issue("-").isRestrictedAccess());
		assertTrue(issue("-").isFullAccessGrantedForPage(6));
		assertFalse(issue("-").isFullAccessGrantedForPage(7));
		assertTrue(issue("1:3,4:3").isRestrictedAccess()); // every page, yet in two ranges
	}

	@Test
	public void pageAndImageAddressesWithAndWithoutAPolicy() {
		System.setProperty("cortado.server", "http://127.0.0.1:1");
		Application app = RuntimeEnvironment.getApplication();
		Credentials creds = new Credentials("a b", "p", true, "app", app);
		IConnectionManager icm = ContentManagerFactory.getContentManager().getConnectionManager(app);
		PageSpec ps = new PageSpec(7, issue("-"));
		// The space in the username is form-encoded as "+", the free flag becomes free=on, and the
		// action field reads issue, page and "-" when there is no search term.
		assertEquals("http://127.0.0.1:1/cortado?app=app&username=a+b&password=p&device=" + creds.getCurrentDeviceHash()
				+ "&free=on&appaction=getPageDetails.42.7.-.&proto=29&deviceclass=android", ps.getURLForSite(creds, icm));
		ps.setSearchTerm("sea.side");
		// Dots separate the action's fields, and the term's dot comes out as "+".
		assertTrue(ps.getURLForSite(creds, icm).contains("appaction=getPageDetails.42.7.sea+side.&"));

		ImageSpec thumb = new ImageSpec(ps, ImageSpec.SIZE_THUMB);
		// Without a policy the thumbnail goes through the server's getImage action.
		assertTrue(thumb.getURLForSite(creds, icm).contains("appaction=getImage.42.2.7.1.0.0.&"));
		// A policy handed to PolicyManager for the mid size is enough for the thumbnail address to
		// go direct.
		PolicyManager.getInstance().handleContent("?p=1", new PolicySpec(ps.getIssue(), ImageSpec.SIZE_MID));
		// The direct path is built from the second Title argument, the title id, the issue id, the
		// publication date as yyyyMMdd, the image size folder and the page number padded to six
		// digits, with the policy string appended unchanged.
		assertEquals("http://127.0.0.1:1/7/101/42/20210601/images/2/page-000007.jpg?p=1", thumb.getURLForSite(creds, icm));
		System.clearProperty("cortado.server");
		// With the property cleared, both the direct image address and the page address fall back
		// to built-in default hosts.
		assertEquals("http://content.example/7/101/42/20210601/images/2/page-000007.jpg?p=1", thumb.getURLForSite(creds, icm));
		assertTrue(ps.getURLForSite(creds, icm).startsWith("https://api.publisher.example/cortado?app="));
	}

	@Test
	public void linksPostAMessagePerType() {
		final List<String> messages = new ArrayList<>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message m) { messages.add(m.arg1 + " " + m.obj); }
		};
		for (String payload : new String[] { "W://a.example/w", "S://a.example/s", "L:https://a.example/l", "I:https://a.example/i",
				"M:me@a.example", "T:+1555", "P:5", "X:none" })
			new Link(payload, new Rect()).follow(handler);
		// Messages are posted to the handler, not delivered at once, so the looper must be idled
		// before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[0 http://a.example/w, 0 https://a.example/s, 0 https://a.example/l, 0 https://a.example/i, 1 me@a.example, 2 +1555, 3 5]",
				messages.toString());
	}
}
