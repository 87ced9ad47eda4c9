/*
 * Robolectric tests of the reader, search and bookmark screens, all signed in by the @Before
 * method with the account that reads every page of the weekly title. Helpers fetch issues from the
 * content manager's issue list, open the reader from a saved page spec, tap or drag at computed
 * points and run the main looper, while tests assert on SettingsFile, the bookmark store, started
 * intents, dialogs and toasts. Server answers come asynchronously, so they are awaited; work
 * queued on the main thread is run with idle().
 */
package com.fenlarex.android.androidpaper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenlarex.android.androidpaper.db.Bookmark;
import com.fenlarex.android.androidpaper.db.Bookmark.BookmarkManager;
import com.fenlarex.android.services.contentmanager.*;

import java.time.Duration;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubData;

/** The reader, search and bookmarks screens, signed in as anna (who reads all of Harbour Weekly). */
@RunWith(RobolectricTestRunner.class)
public class ReadingScreensTest extends ScreenTestBase {
	/**
	 * Fields in StringDecoder's title order: site id 101, publisher site id 7, name, not a single
	 * issue, page size 400. issue() maps ids 1000 to 1999 onto this site id.
	 */
	private static final Title WEEKLY = new Title(101, 7, "Harbour Weekly", false, 400);
	/**
	 * Works on the same bookmark store the screens use, so tests seed and check bookmarks
	 * directly.
	 */
	private final BookmarkManager bm = new BookmarkManager();
	/**
	 * Kept so a test can recreate the very reader it opened.
	 */
	private ActivityController<AndroidPaperActivity> ctl;
	private AndroidPaperActivity reader;

	@Before
	public void anna() {
		signIn("anna", "tea4two", false);
		bindServices();
	}

	/** The issue with this id (of title 100 + id / 1000), from the issue list. */
	@SuppressWarnings("unchecked")
	private Issue issue(int id) throws Exception {
		// A one-element array lets the anonymous consumer hand the list back to the test, which
		// polls it below.
		final Object[] out = new Object[1];
		// Only the title's site id is derived from the issue id, e.g. 2002 gives 100 + 2002 / 1000
		// = 102; the other fields are fixed. The final false argument is passed through to
		// requestContent unchanged.
		cm.requestContent(new IssueListKey(new Title(100 + id / 1000, 7, "", false, 400)), new ContentConsumer() {
			public void handleContent(Object o, ContentKey k) { out[0] = o; }
			// An unavailable list is ignored and leaves out[0] null, so await keeps polling.
			public void contentUnavailableForKey(ContentKey k, boolean forbidden) {}
		}, false, app);
		await(() -> out[0] != null);
		// Returns null when the list holds no issue with that site id.
		for (Issue i : (List<Issue>) out[0]) if (i.getSiteId() == id) return i;
		return null;
	}

	private static void idle() {
		// Runs every task queued on the main looper, so clicks, dialogs and toasts have taken
		// effect before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the reader on that page, as saved in SettingsFile. */
	private void open(int issue, int page) throws Exception {
		// The page spec is saved first, since the reader is expected to open on the saved page as
		// soon as it is set up.
		settings.setPageSpec(new PageSpec(page, issue(issue)));
		reader = (ctl = Robolectric.buildActivity(AndroidPaperActivity.class).setup()).get();
	}

	/** Waits until the reader shows the page with this label, and its image. */
	private ImageView shows(String label) throws Exception {
		final TextView text = reader.findViewById(R.id.reader_label);
		final ImageView image = reader.findViewById(R.id.reader_image);
		// Waits for both the label and a drawable, so a caller never gets an image view whose page
		// is still loading.
		await(() -> text.getText().toString().equals(label) && image.getDrawable() != null);
		return image;
	}

	/** Taps the page image at this point, in per mille of the page. */
	private void tap(int x, int y) {
		final ImageView image = reader.findViewById(R.id.reader_image);
		final BitmapDrawable page = (BitmapDrawable) image.getDrawable();
		// Per mille of the bitmap, e.g. x 250 on a 400-pixel-wide bitmap gives 250 * 400 / 1000 =
		// 100 pixels.
		final float[] p = { x * page.getBitmap().getWidth() / 1000f, y * page.getBitmap().getHeight() / 1000f };
		// Maps the bitmap point through the view's current scale and offset to view coordinates,
		// where touch events are delivered.
		image.getImageMatrix().mapPoints(p);
		final long t = SystemClock.uptimeMillis();
		// A down and an up at the same instant and point make a tap, with no movement to read as a
		// drag.
		image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
		image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p[0], p[1], 0));
		idle();
	}

	private void next(String label) throws Exception {
		reader.findViewById(R.id.reader_next).performClick();
		shows(label);
	}

	private void starts(String action, String uri) {
		// Each call takes the next started intent off the queue, so checks must follow the taps in
		// the same order.
		final Intent i = shadowOf(reader).getNextStartedActivity();
		assertEquals(action, i.getAction());
		assertEquals(uri, i.getDataString());
	}

	@Test
	public void readerOpensOnTheSavedPage() throws Exception {
		open(1001, 2);
		shows("Contents (2 of 4)");
		assertEquals("Harbour Weekly, this week", reader.getTitle());
		// The subscribe button stays hidden when every page of the issue may be read.
		assertFalse(reader.findViewById(R.id.reader_subscribe).isShown());
	}

	@Test
	public void turningAPageSavesIt() throws Exception {
		open(1001, 1);
		next("Contents (2 of 4)");
		assertEquals(2, settings.getPageSpec().getPage());
		// Going back must save the page as well, not only going forward.
		reader.findViewById(R.id.reader_prev).performClick();
		shows("Cover (1 of 4)");
		assertEquals(1, settings.getPageSpec().getPage());
		// Page 1 is the first page, so there is no earlier page to go to.
		assertFalse(reader.findViewById(R.id.reader_prev).isEnabled());
	}

	@Test
	public void tappedLinksAreFollowed() throws Exception {
		open(1001, 1);
		shows("Cover (1 of 4)");
		tap(250, 740); // W://www.example.org/harbour
		// A web link opens as a view intent for its http address.
		starts(Intent.ACTION_VIEW, "http://www.example.org/harbour");
		next("Contents (2 of 4)");
		tap(250, 860); // P:3
		shows("News (3 of 4)");
		assertEquals(3, settings.getPageSpec().getPage());
		// The last page holds a mail link and a phone link at different points, each checked
		// through its own started intent.
		next("Letters (4 of 4)");
		tap(250, 740);
		starts(Intent.ACTION_SENDTO, "mailto:letters@example.org");
		tap(750, 740);
		starts(Intent.ACTION_DIAL, "tel:+15550100");
	}

	@Test
	public void theMenuBookmarksThePage() throws Exception {
		open(1001, 3);
		shadowOf(reader).clickMenuItem(R.id.reader_bookmark);
		final Bookmark b = bm.getAllBookmarks().get(0);
		// The bookmark's title joins the reader title and the page number.
		assertEquals("Harbour Weekly, this week, p. 3", b.title_text);
		assertEquals(1001, bm.getIssue(b).getSiteId());
		assertFalse(b.is_search);
		assertEquals("Page bookmarked", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theSavedStateKeepsThePage() throws Exception {
		open(1001, 2);
		// The saved spec is changed to page 4 before recreation; the reader still shows page 2, so
		// it restores from its own saved state, not from SettingsFile.
		settings.setPageSpec(new PageSpec(4, issue(1001)));
		reader = ctl.recreate().get();
		shows("Contents (2 of 4)");
	}

	@Test
	public void aPreviewPageOffersTheSubscriptions() throws Exception {
		signIn("ben", "coffee9", true); // 2002 grants him pages 1-2 only
		open(2002, 3);
		assertEquals(150, ((BitmapDrawable) shows("Ferns (3 of 4)").getDrawable()).getBitmap().getWidth()); // the preview size
		// On a preview page the subscribe button is shown and leads to the subscriptions screen.
		reader.findViewById(R.id.reader_subscribe).performClick();
		assertEquals(SubscriptionActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
	}

	private static void click(AlertDialog d, int button) {
		// Clicking a dialog button queues work on the main thread, hence the idle after it.
		d.getButton(button).performClick();
		idle();
	}

	private SearchActivity search(Intent i) {
		return Robolectric.buildActivity(SearchActivity.class, i).setup().get();
	}

	/** Searches Harbour Weekly. */
	private SearchActivity search(String query) {
		// KEY_TITLESEARCH with KEY_TITLE limits the search to the weekly title.
		return search(new Intent(app, SearchActivity.class).setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)
				.putExtra(SearchActivity.KEY_TITLESEARCH, true).putExtra(SearchActivity.KEY_TITLE, WEEKLY));
	}

	@Test
	public void searchFromAStackListsItsResults() throws Exception {
		// the list of the 2025 stack, newest first as a stack hands its range on; it passes the range to the search
		final Intent stack = new Intent(app, IssuesListActivity.class).putExtra(IssuesListActivity.KEY_TITLE, WEEKLY)
				.putExtra("DATE_FROM_KEY", new GregorianCalendar(2025, 11, 31).getTime()).putExtra("DATE_TO_KEY", new GregorianCalendar(2025, 0, 1).getTime());
		// The search is started from the issues list, which adds its stack's date range to the
		// intent.
		final Activity issues = Robolectric.buildActivity(IssuesListActivity.class, stack).setup().get();
		issues.startActivity(new Intent(app, SearchActivity.class).setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ferry"));
		// The search screen is built from the intent the issues list really sent, with the extras
		// it added.
		final ListView list = search(shadowOf(issues).getNextStartedActivity()).findViewById(R.id.search_listview_id);
		await(() -> list.getChildCount() == 2); // the add-to-bookmarks header and 1007's page, not this week's ferry pages
		// A result row reads title, issue name and page number, in that order.
		assertEquals(Arrays.asList("Harbour Weekly", "Harbour Weekly, autumn 2025", "2"), texts(list.getChildAt(1)).subList(0, 3));
		list.getChildAt(0).performClick();
		// The header saves the whole search as one bookmark, whose title joins the title name and
		// the query.
		assertEquals(1, bm.getAllBookmarks().size());
		assertEquals("Harbour Weekly\n (ferry)", bm.getAllBookmarks().get(0).search_title);
		list.performItemClick(null, 0, 0); // the header is gone: the result
		// The chosen result is written to the saved page spec: page 2 of issue 1007.
		assertEquals(new PageSpec(2, issue(1007)), settings.getPageSpec());
	}

	@Test
	public void theReaderSearchesItsIssue() throws Exception {
		open(1001, 1);
		// The reader's search item opens a dialog whose text field holds the query; its positive
		// button starts a search on the open issue.
		shadowOf(reader).clickMenuItem(R.id.reader_search);
		final AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText("green");
		click(d, DialogInterface.BUTTON_POSITIVE);
		final ListView list = search(shadowOf(reader).getNextStartedActivity()).findViewById(R.id.search_listview_id);
		// Children are the header plus one row per match, so 3 means two result rows.
		await(() -> list.getChildCount() == 3); // 1001 pages 1 and 3, not 1002
	}

	@Test
	public void searchWithoutResultsSaysSoAndCloses() throws Exception {
		final SearchActivity s = search("xyzzy");
		// The progress dialog is shown first; the wait ends once another dialog has replaced it.
		await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		final AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No pages match your search.", shadowOf(d).getMessage());
		click(d, DialogInterface.BUTTON_NEUTRAL);
		assertTrue(s.isFinishing());
		// The search screen closes with RESULT_CANCELED, so its caller gets no page.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(s).getResultCode());
	}

	@Test
	public void aRefusedSearchSaysSoAndDropsItsSpinner() throws Exception {
		StubData.user("anna")[1] = "changed"; // the server no longer takes her stored password
		search("green");
		await(() -> app.getString(R.string.error_forbidden).equals(ShadowToast.getTextOfLatestToast()));
		// After the refusal toast, the spinner dialog is no longer showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void cmdclearRemovesTheStoredIssues() throws Exception {
		// Called with true, unlike the lookups elsewhere, so the local store has an issue before
		// the clear.
		cm.retrieveLocalIssue(issue(1002), true, app);
		// Spaces around the command check that it is still recognised.
		final SearchActivity s = search(" cmdclear ");
		assertTrue(cm.listLocalIssues().isEmpty());
		assertEquals("Removing synced issues", ShadowToast.getTextOfLatestToast());
		assertTrue(s.isFinishing());
		assertNull(ShadowDialog.getLatestDialog()); // and no search for "cmdclear"
	}

	@Test
	public void offlineSearchSaysSoAndCloses() throws Exception {
		// With no active network the search screen reports it and finishes before any request.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		final SearchActivity s = search("green");
		assertEquals(app.getString(R.string.error_no_internet_connection), ShadowToast.getTextOfLatestToast());
		assertTrue(s.isFinishing());
		assertNull(ShadowDialog.getLatestDialog()); // and no search is sent
	}

	/**
	 * Kept so a test can pause, resume or reach the bookmarks screen after setup.
	 */
	private ActivityController<BookmarksListActivity> bookmarksCtl;

	private BookmarksListActivity bookmarks(Intent i) {
		return (bookmarksCtl = Robolectric.buildActivity(BookmarksListActivity.class, i)).setup().get();
	}

	@Test
	public void aChosenBookmarkReopensItsPageInTheReader() throws Exception {
		// The bookmark points at page 3 while the reader opens on page 1, so only the returned
		// result can change the page.
		bm.bookmarkPage(new PageSpec(3, issue(1001)), "News");
		open(1001, 1);
		shadowOf(reader).clickMenuItem(R.id.action_bookmark_manager);
		// The reader starts the bookmarks screen for a result, so the intent is taken from that
		// queue.
		final Intent i = shadowOf(reader).getNextStartedActivityForResult().intent;
		final BookmarksListActivity b = bookmarks(i);
		((GridView) b.findViewById(R.id.bookmarks_view_id)).performItemClick(null, 0, 0);
		assertTrue(b.isFinishing());
		// The bookmarks screen's result and intent are passed to the reader by hand, which then
		// shows the chosen page.
		shadowOf(reader).receiveResult(i, shadowOf(b).getResultCode(), shadowOf(b).getResultIntent());
		shows("News (3 of 4)");
	}

	/** Selects the first bookmark and picks this action; returns the dialog it opens. */
	private AlertDialog act(BookmarksListActivity b, int action) {
		final GridView grid = b.findViewById(R.id.bookmarks_view_id);
		// Checking an item starts the grid's multi-choice action mode; the mode is read from the
		// grid's field to reach its menu.
		grid.setItemChecked(0, true);
		// Performing the menu item the way a tap on it would runs the action and opens its dialog.
		final ActionMode mode = ReflectionHelpers.getField(grid, "mChoiceActionMode");
		mode.getMenu().performIdentifierAction(action, 0);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void aBookmarkIsRenamed() throws Exception {
		bm.bookmarkPage(new PageSpec(3, issue(1001)), "News");
		final BookmarksListActivity b = bookmarks(new Intent());
		final AlertDialog d = act(b, R.id.action_edit);
		((EditText) d.findViewById(R.id.edit_text)).setText("Ferry times");
		click(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Ferry times", bm.getAllBookmarks().get(0).title_text);
		// The new name shows on the screen as well as in the store.
		assertTrue(texts(b).contains("Ferry times"));
	}

	@Test
	public void aStackScrolledOutOfSightIsRenamed() throws Exception {
		for (int n = 1; n <= 20; n++) { // one stack each: their time stamps differ
			bm.bookmarkPage(new PageSpec(1, issue(1001)), "Page " + n);
			// The looper clock moves on between bookmarks, so no two share a time stamp.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		}
		final BookmarksListActivity b = bookmarks(new Intent());
		final GridView grid = b.findViewById(R.id.bookmarks_view_id);
		final AlertDialog d = act(b, R.id.action_edit);
		// Scrolling happens after the dialog opened, taking the first stack out of sight before
		// the rename is confirmed.
		grid.setSelection(19);
		idle();
		assertTrue(grid.getFirstVisiblePosition() > 0); // the selected stack is out of sight
		((EditText) d.findViewById(R.id.edit_text)).setText("Ferry times");
		click(d, DialogInterface.BUTTON_POSITIVE);
		// Exactly one bookmark carries the new name, so the rename reached one stack and no other.
		assertEquals(1, bm.getAllBookmarks().stream().filter(x -> x.title_text.equals("Ferry times")).count());
	}

	@Test
	public void aBookmarkIsDeleted() throws Exception {
		bm.bookmarkPage(new PageSpec(3, issue(1001)), "News");
		final BookmarksListActivity b = bookmarks(new Intent());
		click(act(b, R.id.action_discard), DialogInterface.BUTTON_POSITIVE);
		assertTrue(bm.getAllBookmarks().isEmpty());
		// The empty-list view appears once the last bookmark is gone.
		assertTrue(b.findViewById(R.id.empty_list).isShown());
	}

	/** Saves the search results pages 1 and 2 of issue 1001, opens their stack and returns the popup's list. */
	private RecyclerView popup() throws Exception {
		final Issue i = issue(1001);
		// Both results are saved under one search title, forming a single stack with two pages.
		bm.bookmarkSearch("Harbour Weekly\n (ferry)", Arrays.asList(new SearchActivity.SearchListItem(new SearchResult(new PageSpec(1, i), "", "")),
				new SearchActivity.SearchListItem(new SearchResult(new PageSpec(2, i), "", ""))));
		final BookmarksListActivity b = bookmarks(new Intent());
		((GridView) b.findViewById(R.id.bookmarks_view_id)).performItemClick(null, 0, 0);
		idle();
		// The popup window is read from the activity's field; its list reuses the
		// bookmarks_view_id id.
		final RecyclerView list = ((PopupWindow) ReflectionHelpers.getField(b, "mPopupWindow")).getContentView().findViewById(R.id.bookmarks_view_id);
		await(() -> list.getChildCount() == 2);
		return list;
	}

	/** Drags the row sideways by dx, slowly (dx 0: a tap), and lets it settle. */
	private static void drag(RecyclerView list, int row, float dx) {
		final View v = list.getChildAt(row);
		// The row's centre, in the list's coordinates, where all three events are sent.
		final float x = v.getWidth() / 2f, y = v.getTop() + v.getHeight() / 2f;
		final long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Half a second between events keeps the gesture slow; with dx 0 the finger never moves
		// and it stays a tap.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, x + dx, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x + dx, y, 0));
		// One second of looper time lets a slide-back or swipe-out animation finish before the
		// assertions.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void aPopupRowSwipedSidewaysIsDeleted() throws Exception {
		final RecyclerView list = popup();
		drag(list, 0, list.getChildAt(0).getWidth() / 4f); // too short: it slides back
		assertEquals(2, bm.getAllBookmarks().size());
		// A drag of the full row width is long enough to remove the row.
		drag(list, 0, list.getChildAt(0).getWidth());
		assertEquals(1, list.getAdapter().getItemCount());
		// The swiped first row held page 1, so page 2 is what remains.
		assertEquals(2, (int) bm.getAllBookmarks().get(0).page_number);
	}

	@Test
	public void aClosedPopupStaysClosedAndAVanishedOneIsNotReopened() throws Exception {
		popup();
		final BookmarksListActivity b = bookmarksCtl.get();
		((PopupWindow) ReflectionHelpers.getField(b, "mPopupWindow")).dismiss(); // the user closes it
		// A pause and resume must not bring back a popup the user closed.
		bookmarksCtl.pause().resume();
		idle();
		assertFalse(((PopupWindow) ReflectionHelpers.getField(b, "mPopupWindow")).isShowing());

		final Bundle saved = new Bundle();
		saved.putInt("POPUP_PARENT_POSITION", 1); // a popup open on a second stack, deleted since
		// Restoring a saved popup position with no stack behind it must not throw; setup
		// completing is the check.
		Robolectric.buildActivity(BookmarksListActivity.class, new Intent()).setup(saved);
	}

	@Test
	public void aTappedPopupRowOpensItsPage() throws Exception {
		final RecyclerView list = popup();
		// A drag with dx 0 is a tap on the second row, which opens page 2 and saves it.
		drag(list, 1, 0);
		assertEquals(2, settings.getPageSpec().getPage());
	}
}
