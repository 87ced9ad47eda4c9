/*
 * Starts SyncService the way Android would and lets its background loop download issues from the
 * stub server into the local store. The loop thread is read out of the service by reflection;
 * while waiting, the test keeps idling the main looper and wakes the thread whenever it sleeps, so
 * passes follow each other quickly. Shadowed wifi state and free disk space decide whether the
 * loop syncs or pauses and shows a notice. Progress is followed through the ISSUE_SYNC_UPDATE
 * broadcasts, collected as "issue id, operation" strings. @After ends the loop with a null start
 * intent and waits for the thread to die before destroying the service.
 */
package com.fenlarex.android.services.contentmanager.impl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.*;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.fenlarex.android.services.contentmanager.*;
import com.fenlarex.android.wsc.R;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.lang.reflect.Field;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubData;
import stubserver.StubServer;

/** SyncService started as Android starts it, syncing from the stub server. */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
	private Application app;
	private com.fenlarex.android.services.contentmanager.ContentManager cm;
	private ServiceController<SyncService> ctl;
	private SyncService svc;
	private Thread sync;
	private File dir;
	/**
	 * Each entry is the broadcast's ISSUE_ID and OPERATION_ID, joined by a space.
	 */
	private final List<String> updates = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		System.setProperty("cortado.server", StubServer.start());
		// reset keeps the installations, so they are cleared separately to let each test count its
		// own registrations.
		StubData.reset();
		StubData.installations().clear();
		Field f = ContentManagerFactory.class.getDeclaredField("s_cm");
		f.setAccessible(true);
		// Nulling the factory's static field makes getContentManager build a manager for this
		// test's Application.
		f.set(null, null);
		app = RuntimeEnvironment.getApplication();
		cm = ContentManagerFactory.getContentManager();
		// The external files folder, used below both for the disk-space shadow and for the test
		// that replaces it with a plain file.
		dir = app.getExternalFilesDir(null);
		signIn("ben", "coffee9");
		// Plenty of disk space and wifi up, so a sync starts without pausing unless a test changes
		// them.
		disk(true);
		wifi(true);
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) { updates.add(i.getIntExtra("ISSUE_ID", 0) + " " + i.getStringExtra("OPERATION_ID")); }
		}, new IntentFilter("ISSUE_SYNC_UPDATE"), Context.RECEIVER_EXPORTED);
	}

	@After
	public void stop() throws Exception {
		if (sync != null) {
			svc.onStartCommand(null, 0, 9); // a null start intent ends the sync loop
			// Conditions are restored, and the test waits for the thread to die before the service
			// is destroyed.
			wifi(true);
			disk(true);
			await(() -> !sync.isAlive());
			ctl.destroy();
			// Cleared so that a second call, from @After after a test has already called stop,
			// does nothing.
			sync = null;
		}
	}

	private void signIn(String user, String password) {
		// Only the "ben" account asks for free content.
		cm.setCredentials(new Credentials(user, password, user.equals("ben"), app.getPackageName(), app));
	}

	private void wifi(boolean up) {
		shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, up));
		// The broadcast makes connectivity listeners see the changed shadow state.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	private void disk(boolean roomy) {
		// Out of 100000 blocks, 10 free and available counts as low disk space.
		ShadowStatFs.registerStats(dir, 100000, roomy ? 100000 : 10, roomy ? 100000 : 10);
	}

	/** Idles the main looper until done, waking the sync loop from its sleeps. */
	private void await(BooleanSupplier done) throws InterruptedException {
		// Polls every 5 ms and fails the test after 20 seconds.
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(5)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			// Waking the loop only while it sleeps keeps its next pass from waiting out the full
			// sleep.
			if (sync != null && sync.getState() == Thread.State.TIMED_WAITING) svc.retriggerSync();
		}
	}

	/** Waits for the sync loop to sleep, without waking it. */
	private void settle() throws InterruptedException {
		while (sync.getState() != Thread.State.TIMED_WAITING) Thread.sleep(1);
	}

	private SyncService create() {
		// Builds and creates the service with its start intent; the start command is given
		// separately in start().
		ctl = Robolectric.buildService(SyncService.class, new Intent(app, SyncService.class)).create();
		return svc = ctl.get();
	}

	/** Starts the sync loop; once it sleeps, the issues are added as the user would add them. */
	private void start(Issue... added) throws Exception {
		create();
		ctl.startCommand(0, 1);
		Field f = SyncService.class.getDeclaredField("mSyncThread");
		f.setAccessible(true);
		sync = (Thread) f.get(svc);
		// Issues are added only after the first pass has finished and the loop is asleep, as a
		// user would add them; await's next wake makes the loop pick them up.
		await(() -> sync.getState() == Thread.State.TIMED_WAITING);
		for (Issue i : added) svc.addToLocalSyncPreferences(i);
	}

	private Issue issue(int title, int id) throws Exception {
		final List<Issue>[] out = new List[1];
		cm.requestContent(new IssueListKey(new Title(title, 7, "", false, 0)), new ContentConsumer() {
			public void handleContent(Object o, ContentKey k) { out[0] = (List<Issue>) o; }
			// A refusal leaves out[0] null, so the await below times out.
			public void contentUnavailableForKey(ContentKey k, boolean forbidden) { }
		}, false, app);
		await(() -> out[0] != null);
		for (Issue i : out[0]) if (i.getSiteId() == id) return i;
		return null;
	}

	private LocalIssue local(Issue i) throws Exception {
		// Passing false looks up the existing local issue; it returns null once the issue's local
		// copy is removed.
		return cm.retrieveLocalIssue(i, false, app);
	}

	private byte[] stored(ContentKey key) {
		final byte[][] out = new byte[1][];
		// The result is read right after the call, so only an answer given during the call counts;
		// otherwise null is returned.
		cm.getLocalStore().requestDataForKey(key, new LocalStore.ILocalStoreReader() {
			public void dataFoundForKey(ContentKey k, byte[] data) { out[0] = data; }
			public void noDataFoundForKey(ContentKey k) { }
		});
		return out[0];
	}

	private boolean fullImage(Issue i, int page) {
		return cm.isKeyAvailableLocally(new ImageSpec(new PageSpec(page, i), ImageSpec.SIZE_FULL), app);
	}

	private Notification notification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(SyncService.SYNC_STATUS_NOTIFICATION_ID);
	}

	private String notice() {
		Notification n = notification();
		// The notice as "title: text", or null when no sync notification is showing.
		return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	private String paused(int text) {
		return app.getString(R.string.sync_paused) + ": " + app.getString(text);
	}

	@Test
	public void serverListAndAddedIssuesSyncToCompletionAndTheListsAreSaved() throws Exception {
		signIn("anna", "tea4two");
		// 2001 and 1001 are never added by the test, so they come from the server's sync list;
		// 1002 is added by the user in start.
		Issue zipped = issue(102, 2001), paged = issue(101, 1001), added = issue(101, 1002);
		cm.retrieveLocalIssue(zipped, true, app); // half the zip is on disk already: the download resumes
		// Downloads the whole zip from the stub server with OkHttp, on the test thread.
		byte[] zip = new OkHttpClient().newCall(new Request.Builder().url(zipped.getZipFileURL()).build()).execute().body().bytes();
		Files.write(Paths.get(cm.getLocalStore().fullPathForFilename(LocalStore.pathForIssue(zipped))), Arrays.copyOf(zip, zip.length / 2));
		start(added);
		// The other issues are synced by pages, but the zipped one must be downloaded and
		// unzipped, which the next assertion checks.
		await(() -> updates.containsAll(Arrays.asList("2001 COMPLETE", "1001 COMPLETE", "1002 COMPLETE")));
		assertTrue(updates.containsAll(Arrays.asList("2001 DOWNLOADING", "2001 UNZIPPING")));
		for (Issue i : new Issue[] { zipped, paged, added }) {
			assertTrue(local(i).fullySynced());
			assertFalse(local(i).isDownloadWasRestricted());
			assertTrue(fullImage(i, 4));
		}
		assertEquals((byte) 0x89, stored(new ImageSpec(new PageSpec(3, zipped), ImageSpec.SIZE_MID))[0]);
		assertEquals("Cover", ((Page) new PageSpec(1, paged).interpretData(stored(new PageSpec(1, paged)))).getLabel());
		// The zip itself is deleted once unzipped.
		assertFalse(new File(cm.getLocalStore().fullPathForFilename(LocalStore.pathForIssue(zipped))).exists());
		// A single installation is registered, keyed first by this device's hash.
		assertEquals(1, StubData.installations().size());
		assertTrue(StubData.installations().iterator().next().startsWith(cm.getCredentials().getCurrentDeviceHash() + "/"));
		// The notice that the sync is complete can lag behind the last COMPLETE broadcast, so it
		// is awaited.
		await(() -> String.valueOf(notice()).startsWith("Issue sync complete."));

		stop();
		// The new service is created with wifi down, and still reports the preferences and sync
		// list the old one saved.
		wifi(false);
		SyncService next = create();
		assertTrue(next.isIncludedInLocalSyncPreferences(added));
		// The saved sync list comes back in the server's order, 1001 before 2001.
		assertEquals(Arrays.asList(paged, zipped), next.getSyncIssueList());
	}

	@Test
	public void restrictedIssuesAreSyncedAgainOnceAccessIsGranted() throws Exception {
		StubData.issue("2001")[7] = "1:2"; // the zip issue gets sample pages too
		Issue zipped = issue(102, 2001), paged = issue(102, 2002);
		start(zipped, paged);
		await(() -> updates.containsAll(Arrays.asList("2001 COMPLETE", "2002 COMPLETE")));
		for (Issue i : new Issue[] { zipped, paged }) {
			assertTrue(local(i).isDownloadWasRestricted());
			// Page 2 is inside the granted range, page 3 is not: its full image is missing but its
			// thumbnail is stored.
			assertTrue(fullImage(i, 2));
			assertFalse(fullImage(i, 3));
			assertTrue(cm.isKeyAvailableLocally(new ImageSpec(new PageSpec(3, i), ImageSpec.SIZE_THUMB), app));
		}

		StubData.user("ben")[2] = "102";
		issue(102, 2002); // the refreshed list grants the whole issue
		// Adding the issue again makes it sync a second time, so the test waits for its second
		// COMPLETE.
		svc.addToLocalSyncPreferences(paged);
		await(() -> Collections.frequency(updates, "2002 COMPLETE") == 2);
		assertFalse(local(paged).isDownloadWasRestricted());
		assertTrue(fullImage(paged, 3));
	}

	@Test
	public void aPageThatKeepsFailingLeavesItsIssueForTheNextCycle() throws Exception {
		Issue failing = issue(101, 1002), next = issue(102, 2003);
		StubData.issue("1002")[3] = "1"; // the server now holds one page of 1002: page 2 is not found
		start(failing, next);
		// The failing issue is left behind after page 1 while the next issue still completes.
		await(() -> updates.contains("2003 COMPLETE"));
		assertEquals(1, local(failing).getNumPagesDownloaded());
	}

	@Test
	public void anOverloadedServerIsToldAndTheSyncGoesOn() throws Exception {
		StubData.config().get(0)[1] = "61000"; // a throttle above the 60 s warning threshold
		start(issue(101, 1002));
		await(() -> updates.contains("1002 COMPLETE"));
		// The throttle value produces an overload toast, yet the issue still completes.
		assertEquals(app.getString(R.string.error_system_overloaded), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void removeIssueSyncDeletesTheLocalCopy() throws Exception {
		Issue i = issue(101, 1002);
		start(i);
		await(() -> updates.contains("1002 COMPLETE"));
		svc.removeIssueSync(i);
		// The local copy and the sync preference go at once; the UNSYNCED broadcast follows later.
		assertNull(local(i));
		assertFalse(cm.isKeyAvailableLocally(new PageSpec(1, i), app));
		assertFalse(svc.isIncludedInLocalSyncPreferences(i));
		await(() -> updates.contains("1002 UNSYNCED"));
	}

	@Test
	public void pauseNoticesWhileWaitingUntilHidden() throws Exception {
		Issue i = issue(101, 1002);
		disk(false);
		start(i);
		// Low disk space is the first reason shown.
		await(() -> paused(R.string.sync_low_disk_space).equals(notice()));
		// The loop is left asleep, so the notice changes below come from the connectivity
		// broadcast, not from a new pass.
		settle();
		wifi(false);
		shadowOf(Looper.getMainLooper()).idle();
		// Losing wifi replaces the low-disk reason with the awaiting-wifi one.
		assertEquals(paused(R.string.sync_awaiting_wifi), notice());

		assertTrue(dir.delete() && dir.createNewFile()); // the store's folder can no longer be used
		disk(true);
		// With disk space back but the folder now a plain file, the reason becomes the disabled
		// local store.
		await(() -> paused(R.string.sync_local_store_disabled).equals(notice()));
		settle();

		Notification n = notification(); // the user dismisses the notice
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// Sending the delete intent makes the app start the service with request_hide set, which
		// the test delivers by hand.
		n.deleteIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent request = shadowOf(app).getNextStartedService();
		assertTrue(request.getBooleanExtra("request_hide", false));
		svc.onStartCommand(request, 0, 2);
		// After the hide request, a further connectivity change shows no notice.
		wifi(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(notice());

		// Removing the file lets the folder be used again, and with wifi back the issue completes.
		assertTrue(dir.delete());
		wifi(true);
		await(() -> updates.contains("1002 COMPLETE"));
	}

	@Test
	public void waitsForCredentialsBeforeRegistering() throws Exception {
		// Without credentials the loop starts but registers no installation.
		cm.setCredentials(null);
		start();
		assertTrue(StubData.installations().isEmpty());
		assertNull(notice()); // nothing is queued yet, so no notice is shown
		signIn("ben", "coffee9");
		// Signing in later is enough for the running loop to register, without starting it again.
		await(() -> StubData.installations().size() == 1);
	}

	@Test
	public void cancelDropsTheQueueUntilAnIssueIsAdded() throws Exception {
		Issue first = issue(101, 1002), dropped = issue(102, 2003), later = issue(101, 1011);
		disk(false);
		start(first, dropped);
		// Low disk space keeps both issues queued and shows a notice for the cancel to act on.
		await(() -> notice() != null);
		// The cancel broadcast starts the service, and that start intent is delivered to the
		// running service by hand.
		new SyncService.SyncBroadcastReceiver().onReceive(app, new Intent("notification_cancelled"));
		svc.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		disk(true);
		await(() -> updates.contains("1002 COMPLETE"));
		svc.addToLocalSyncPreferences(later);
		await(() -> updates.contains("1011 COMPLETE"));
		// 1002 and the later 1011 complete, but 2003 never has a page downloaded.
		assertEquals(0, local(dropped).getNumPagesDownloaded());
	}
}
