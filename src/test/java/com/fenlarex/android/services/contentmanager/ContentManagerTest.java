/*
 * Exercises the content manager through the calls the app makes, under Robolectric and against the
 * stub server started for each test. Every test starts from a freshly built manager signed in to
 * the default account. It then turns the asynchronous requestContent callbacks into return values
 * by draining the main looper until the consumer is told something. Several tests change the
 * credentials part way through, so that an answer which still arrives must have come from the
 * memory cache or the local store and not from the server. Blocking calls run on a worker thread
 * while the test thread keeps the main looper moving.
 */
package com.fenlarex.android.services.contentmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.os.Looper;

import com.fenlarex.android.SettingsFile;
import com.fenlarex.android.androidpaper.ambientsubscriptions.AmbientSubscriptions;
import com.fenlarex.android.services.contentmanager.impl.CredentialsManager;
import com.fenlarex.android.services.contentmanager.impl.LocalStore;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The content layer as the app calls it, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ContentManagerTest {
	private Application app;
	private ContentManager cm;

	@Before
	public void setUp() throws Exception {
		// The stub server's base address goes into the cortado.server property, which request
		// addresses are built from each time one is made, as ContentRulesTest shows by clearing
		// it.
		System.setProperty("cortado.server", StubServer.start());
		// Robolectric gives each test a new Application, so a manager left in the factory's static
		// field by an earlier test would carry that test's caches and credentials; nulling the
		// field makes the next getContentManager call build a new one.
		Field f = ContentManagerFactory.class.getDeclaredField("s_cm");
		f.setAccessible(true);
		f.set(null, null); // a fresh manager for this test's application
		app = RuntimeEnvironment.getApplication();
		cm = ContentManagerFactory.getContentManager();
		// The default account, with free content excluded.
		signIn("anna", "tea4two", false);
	}

	/**
	 * No login round trip happens here: the server checks these credentials on each later request,
	 * which is how a wrong password turns later fetches into "403" while cached answers still
	 * arrive.
	 */
	private void signIn(String user, String password, boolean free) {
		cm.setCredentials(new Credentials(user, password, free, app.getPackageName(), app));
	}

	/**
	 * idle runs the tasks already posted to the main looper, such as consumer callbacks; the short
	 * sleep gives background threads time to post more before the next call.
	 */
	private static void pump() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(5);
	}

	/** The content, or "403" / "failed", as the consumer is told; null if it is told nothing. */
	private Object fetch(ContentKey key, boolean memCache) throws Exception {
		// A one-element array lets the anonymous consumer hand its result back, since a captured
		// local must be effectively final.
		final Object[] out = new Object[1];
		cm.requestContent(key, new ContentConsumer() {
			public void handleContent(Object o, ContentKey k) { out[0] = o; }
			// Refusals and other failures are told apart by the forbidden flag and mapped to
			// distinct strings, so tests can assert which one happened.
			public void contentUnavailableForKey(ContentKey k, boolean forbidden) { out[0] = forbidden ? "403" : "failed"; }
		}, memCache, app);
		// Gives up after 1000 pumps, at least five seconds of sleeping, and then returns null;
		// content delivered as null through handleContent looks the same as no answer.
		for (int i = 0; out[0] == null && i < 1000; i++) pump();
		return out[0];
	}

	/**
	 * Runs a blocking call on a new thread while the test thread keeps pumping the main looper, so
	 * any work the call posts there still runs while it waits; get rethrows the call's failure
	 * wrapped in an ExecutionException.
	 */
	private Object offMain(Callable<Object> c) throws Exception {
		FutureTask<Object> task = new FutureTask<>(c);
		new Thread(task).start();
		while (!task.isDone()) pump();
		return task.get();
	}

	/**
	 * A Title built from just the site id, with the remaining constructor arguments fixed, which
	 * is enough for the requests made with it here.
	 */
	private static Title title(int id) {
		return new Title(id, 7, "", false, 0);
	}

	/**
	 * Fetches the title's issue list and picks the issue by site id, returning null if none
	 * matches; if the server refuses, fetch returns a String and the cast to List throws
	 * ClassCastException.
	 */
	private Issue issue(Title t, int id) throws Exception {
		for (Issue i : (List<Issue>) fetch(new IssueListKey(t), false)) if (i.getSiteId() == id) return i;
		return null;
	}

	@Test
	public void eachKeyAsTheAppAsksIt() throws Exception {
		// The title list comes back grouped: each group is a map with a "name" entry and a
		// "titles" list.
		List<Map<String, Object>> groups = (List<Map<String, Object>>) fetch(new TitleListKey(), false);
		assertEquals("Harbour Press", groups.get(0).get("name"));
		Title weekly = ((List<Title>) groups.get(0).get("titles")).get(0);
		assertEquals(101, weekly.getSiteId());
		// The overview map is keyed by Title, so looking it up with the Title taken from the title
		// list relies on Title equality.
		assertEquals(3, ((Map<Title, List<Issue>>) fetch(new OverviewIssueListKey(), false)).get(weekly).size());
		List<Issue> issues = (List<Issue>) fetch(new IssueListKey(weekly), false);
		assertEquals(1001, issues.get(0).getSiteId());
		assertEquals(2, ((List<Issue>) fetch(new SyncIssueListKey(), false)).size());
		// A policy for image size 3 arrives as a String starting with "?", the form
		// ContentRulesTest shows being appended to direct image addresses.
		assertEquals("?", ((String) fetch(new PolicySpec(issues.get(0), 3), false)).substring(0, 1));

		SearchSpec search = new SearchSpec("green", weekly, null);
		// Both ends of the date range are the first issue's publication date, limiting the search
		// to that one day.
		search.setDateFrom(issues.get(0).getPublicationDate());
		search.setDateTo(issues.get(0).getPublicationDate());
		List<SearchResult> results = (List<SearchResult>) fetch(search, false);
		assertEquals(2, results.size());
		assertEquals(new PageSpec(1, issues.get(0)), results.get(0).getPageSpec());

		PageSpec cover = new PageSpec(1, issues.get(0));
		// Setting the search term on the page request is what brings back highlights, one for
		// "green" on this cover.
		cover.setSearchTerm("green");
		Page page = (Page) fetch(cover, false);
		assertEquals("Cover", page.getLabel());
		assertEquals(2, page.getLinks().size());
		assertEquals(1, page.getHighlights().size());
		// Only the first byte of the image is compared, enough to show that raw image bytes were
		// delivered.
		assertEquals((byte) 0x89, ((byte[]) fetch(new ImageSpec(cover, ImageSpec.SIZE_MID, 1, 2, ""), false))[0]);

		assertEquals("library-17", ((List<AmbientSubscriptions>) fetch(new IPAccessDetailsKey(), false)).get(0).getId());
		assertEquals(4, ((List<Product>) fetch(new InventoryListKey(app), false)).size());
		assertEquals(100, ((ConnectionConfig) fetch(new ConnectionConfigKey(), false)).getSyncThrottleMillis());
		assertTrue(((AccountInfo) fetch(new AccountInfoKey(), false)).hasGooglePlaySub());
		// Deleting the account answers TRUE, and from then on the same credentials are refused,
		// which the next line shows as "403".
		assertEquals(Boolean.TRUE, fetch(new DeleteAccountKey(), false));
		assertEquals("403", fetch(new AccountInfoKey(), false));
		StubServer.stop(); // the next start restores the deleted account
	}

	@Test
	public void repeatsComeFromMemoryThenFromTheLocalStore() throws Exception {
		Issue issue = issue(title(101), 1002);
		// With a local issue record for 1002 created first, the page fetched below is also found
		// in the local store, as isKeyAvailableLocally then reports.
		cm.retrieveLocalIssue(issue, true, app);
		PageSpec ps = new PageSpec(2, issue);
		Page page = (Page) fetch(ps, true);
		assertTrue(cm.isKeyAvailableLocally(ps, app));
		signIn("anna", "wrong", false); // the server now refuses everything
		// assertSame proves the very same object came back from the memory cache, since the server
		// now refuses these credentials.
		assertSame(page, fetch(ps, true));
		cm.clearMemoryCache();
		// After the memory cache is cleared, an equal page still arrives with the server refusing,
		// so it was read back from the local store.
		assertEquals(page.getLabel(), ((Page) fetch(ps, true)).getLabel());
		cm.removeLocalIssue(issue, app);
		assertFalse(cm.isKeyAvailableLocally(ps, app));
		// With memory caching off and the local copy removed, the request reaches the server and
		// is refused.
		assertEquals("403", fetch(ps, false));
	}

	@Test
	public void filesWrittenAsTheSyncUnzipsThemAreRead() throws Exception {
		Issue issue = issue(title(102), 2001);
		cm.retrieveLocalIssue(issue, true, app);
		// A one-line page body: the field name, a tab, then the label.
		byte[] body = "label\tFrom the zip\n".getBytes();
		// Writes straight to the file name the store uses for this issue's page 3, bypassing the
		// content manager.
		try (FileOutputStream fos = new FileOutputStream(cm.getLocalStore().fullPathForFilename(LocalStore.pathForIssue(issue) + "_page_2001_3"))) {
			// The body is split after byte 5 and each piece is passed through LocalStore's byte
			// transform on its own, so the reader must cope with a file made of separately
			// transformed chunks.
			fos.write(LocalStore.obfuscateByteArray(Arrays.copyOf(body, 5)));
			fos.write(LocalStore.obfuscateByteArray(Arrays.copyOfRange(body, 5, body.length)));
		}
		assertEquals("From the zip", ((Page) fetch(new PageSpec(3, issue), false)).getLabel());
	}

	@Test
	public void refusalsAndFailures() throws Exception {
		// The other account, with free content included.
		signIn("ben", "coffee9", true);
		// A refused account deletion answers FALSE instead of reporting the key unavailable.
		assertEquals(Boolean.FALSE, fetch(new DeleteAccountKey(), false));
		assertEquals("GRACE", fetch(new CheckSubscriptionStatusKey(), false));
		// This account is refused the full-size image of page 3, which the consumer hears as
		// forbidden.
		assertEquals("403", fetch(new ImageSpec(new PageSpec(3, issue(title(102), 2002)), ImageSpec.SIZE_FULL), false));
		// An unknown title gives a plain failure and not a refusal.
		assertEquals("failed", fetch(new IssueListKey(title(999)), false));
		// without external storage there is no local issue to remove
		new com.fenlarex.android.services.contentmanager.impl.ContentManager().removeLocalIssue(issue(title(102), 2003), new ContextWrapper(app) {
			public File getExternalFilesDir(String type) { return null; }
		});
		// A wrong password is refused even for the title list.
		signIn("ben", "tea", true);
		assertEquals("403", fetch(new TitleListKey(), false));
	}

	@Test
	public void cancelledRequestReportsNothing() throws Exception {
		final boolean[] told = new boolean[1];
		ContentConsumer consumer = new ContentConsumer() {
			public void handleContent(Object o, ContentKey k) { told[0] = true; }
			public void contentUnavailableForKey(ContentKey k, boolean forbidden) { told[0] = true; }
		};
		TitleListKey key = new TitleListKey();
		cm.requestContent(key, consumer, false, app);
		// Cancelled before any pump, so the server's answer arrives only after the consumer has
		// been withdrawn.
		cm.cancelContent(key, consumer);
		// A hundred pumps give the answer at least half a second to arrive, had the cancel not
		// held.
		for (int i = 0; i < 100; i++) pump();
		assertFalse(told[0]);
	}

	@Test
	public void blockingFetchesAndDefaultPage() throws Exception {
		// The synchronous downloader blocks until it has an answer, so it runs off the main thread
		// through offMain.
		List<Issue> issues = (List<Issue>) offMain(() -> new SynchronousContentDownloader(cm).downloadContent(new IssueListKey(title(102)), false, app));
		assertEquals(2001, issues.get(0).getSiteId());
		// With no local reading progress, the default page is page 1 of issue 1001 of title 101.
		assertEquals(new PageSpec(1, issue(title(101), 1001)), offMain(() -> cm.calculateDefaultPageSpec(app)));

		LocalIssue li = cm.retrieveLocalIssue(issues.get(1), true, app);
		// Recording one downloaded page for the second issue of title 102 and saving it makes that
		// issue the default in place of 1001.
		li.setNumPagesDownloaded(1);
		cm.updateLocalIssue(li, app);
		assertEquals(new PageSpec(1, issues.get(1)), offMain(() -> cm.calculateDefaultPageSpec(app)));
	}

	@Test
	public void directImageAddressOnceAPolicyIsHeld() throws Exception {
		ImageSpec image = new ImageSpec(new PageSpec(2, issue(title(101), 1003)), ImageSpec.SIZE_FULL);
		// With no policy held yet, the image address goes through the server's getImage action.
		assertTrue(image.getURLForSite(cm.getCredentials(), cm.getConnectionManager(app)).contains("appaction=getImage."));
		// Waits, up to 1000 pumps, until PolicyManager holds a size-3 policy for this issue;
		// nothing else here asks for one, so it is requested while the address above is built.
		for (int i = 0; PolicyManager.getInstance().getPolicy(image.getIssue(), 3) == null && i < 1000; i++) pump();
		// Once the policy is held, the address points straight at the image file and carries the
		// policy as its query.
		assertTrue(image.getURLForSite(cm.getCredentials(), cm.getConnectionManager(app)).contains("/images/3/page-000002.jpg?policy="));
		assertEquals((byte) 0x89, ((byte[]) fetch(image, false))[0]);
		signIn("ben", "coffee9", false); // the policy was anna's
		// After the account changes, the held policy no longer applies and the address falls back
		// to the server action.
		assertTrue(image.getURLForSite(cm.getCredentials(), cm.getConnectionManager(app)).contains("appaction=getImage."));
	}

	@Test
	public void loginBroadcastsItsOutcome() throws Exception {
		final List<String> actions = new ArrayList<>();
		IntentFilter filter = new IntentFilter("LOGIN_SUCCESS");
		filter.addAction("LOGIN_FAILED");
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) { actions.add(i.getAction()); }
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		CredentialsManager credentials = CredentialsManager.getInstance(app);

		// The failed attempt is awaited before the good one starts, so the recorded order is the
		// order the outcomes were broadcast.
		credentials.attemptLogin("ben", "wrong", false);
		for (int i = 0; actions.isEmpty() && i < 1000; i++) pump();
		credentials.attemptLogin("ben", "coffee9", false);
		for (int i = 0; actions.size() < 2 && i < 1000; i++) pump();
		assertEquals("[LOGIN_FAILED, LOGIN_SUCCESS]", actions.toString());
		// A successful login is saved to the settings file and pushed into the content manager's
		// credentials.
		assertEquals("ben", SettingsFile.getInstance(app).getUsername());
		assertEquals("ben", cm.getCredentials().getUsername());

		// Clearing the credentials leaves an empty username with free content included, not a null
		// Credentials object.
		credentials.clearCredentials();
		assertEquals("", cm.getCredentials().getUsername());
		assertTrue(cm.getCredentials().getIncludeFreeContent());
	}
}
