/*
 * Checks the titles grid and the issue lists built from stub-server data, editing StubData between
 * steps to change what the server answers. Grids fill asynchronously, so labels waits for a
 * non-empty adapter before reading each row's label. The tests cover three cases. With exactly one
 * title, the titles screen opens that title's issues itself and stays put after a refresh. With
 * none, it shows a tappable empty message that starts a refresh. Issues are grouped into dated
 * stacks, and tapping a stack opens another issues screen one level finer.
 */
package com.fenlarex.android.androidpaper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenlarex.android.services.contentmanager.Title;
import com.fenlarex.android.wsc.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubData;

/** The titles grid and the stacked issue lists, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class TitlesAndIssuesTest extends ScreenTestBase {

	/** The labels of the grid's rows, once its content has arrived. */
	private static List<String> labels(Activity a, int grid, int label) throws InterruptedException {
		// Rows are read through the adapter rather than from laid-out children, so off-screen rows
		// are included too.
		GridView g = a.findViewById(grid);
		// Content arrives from the stub server after setup; reading earlier would give an empty
		// list.
		await(() -> g.getAdapter().getCount() > 0);
		List<String> out = new ArrayList<>();
		for (int n = 0; n < g.getAdapter().getCount(); n++)
			out.add(((TextView) g.getAdapter().getView(n, null, g).findViewById(label)).getText().toString());
		return out;
	}

	@Test
	public void titlesGridShowsTheTitles() throws Exception {
		signIn("", "", true); // free content lists every title
		bindServices();
		Activity a = Robolectric.buildActivity(TitlesListActivity.class).setup().get();
		assertEquals(Arrays.asList("Garden Monthly", "Harbour Weekly", "Rail Review Annual"), labels(a, R.id.titles_view_id, R.id.title_row_name));
	}

	@Test
	public void aSingleTitleOpensItsIssuesAndNoneShowsTheEmptyMessage() throws Exception {
		// Narrows anna's stub entry to the single title 101, so her titles list has exactly one
		// entry.
		StubData.user("anna")[2] = "101";
		signIn("anna", "tea4two", false);
		bindServices();
		ActivityController<TitlesListActivity> controller = Robolectric.buildActivity(TitlesListActivity.class).setup();
		Activity a = controller.get();
		final Intent[] next = new Intent[1];
		// With one title, the screen itself starts the issues screen, carrying that title as a
		// parcelable extra.
		await(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		assertEquals(IssuesListActivity.class.getName(), next[0].getComponent().getClassName());
		assertEquals(101, ((Title) next[0].getParcelableExtra(IssuesListActivity.KEY_TITLE)).getSiteId());
		SwipeRefreshLayout swipe = a.findViewById(R.id.swipe_container);
		swipe.setRefreshing(true); // back from the issues, the titles refresh: they stay on screen
		// The pause/resume cycle triggers the refresh. The null check below shows that the
		// single-title jump does not fire a second time.
		controller.pause().resume();
		await(() -> !swipe.isRefreshing());
		assertNull(shadowOf(a).getNextStartedActivity());

		signIn("ben", "coffee9", false); // sees no issue at all
		// The services registered earlier in this test still serve this second screen.
		Activity b = Robolectric.buildActivity(TitlesListActivity.class).setup().get();
		await(() -> b.findViewById(R.id.empty_list).isShown());

		StubData.user("ben")[2] = "102,103"; // the server now has titles for him: a tap on the message refreshes
		b.findViewById(R.id.empty_list).performClick();
		// Checked straight after the click: the refresh indicator is turned on synchronously, and
		// the titles arrive later.
		assertTrue(((SwipeRefreshLayout) b.findViewById(R.id.swipe_container)).isRefreshing());
		assertEquals(Arrays.asList("Garden Monthly", "Rail Review Annual"), labels(b, R.id.titles_view_id, R.id.title_row_name));
	}

	@Test
	public void issuesAreStackedAndAStackOpensTheLevelBelow() throws Exception {
		// the newest cover date is "now" for the stacking: pinned far ahead, so the stacks do not depend on today
		String[][] dates = { { "1001", "2099-12-15" }, { "1002", "2099-11-20" }, { "1003", "2099-09-05" }, { "1004", "2098-05-01" } };
		// Field 5 of an issue's stub entry receives its cover date here; the other issues keep
		// their stub dates.
		for (String[] d : dates) StubData.issue(d[0])[5] = d[1];
		signIn("anna", "tea4two", false);
		bindServices();
		Intent i = new Intent(app, IssuesListActivity.class).putExtra(IssuesListActivity.KEY_TITLE, new Title(101, 7, "Harbour Weekly", false, 400));
		Activity a = Robolectric.buildActivity(IssuesListActivity.class, i).setup().get();
		List<String> shown = labels(a, R.id.issues_view_id, R.id.issue_title_text_view);
		// Example: with 2099-12-15 as "now", 1003 (September 2099) gets a month stack and 1004 a
		// year stack. Older issues fall into decade stacks, and the oldest into a stack labelled
		// 1900.
		assertEquals(Arrays.asList("Harbour Weekly, this week", "Harbour Weekly, last week", "September 2099", "2098", "2020's", "2010's", "1900"), shown);

		GridView g = a.findViewById(R.id.issues_view_id);
		// Clicks the "1900" stack by its position in the grid; no row view is needed.
		g.performItemClick(null, shown.indexOf("1900"), 0);
		// The click only records the start request, so the nested screen is built by hand from
		// that intent.
		Activity nested = Robolectric.buildActivity(IssuesListActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		assertEquals(Arrays.asList("1990's", "1980's", "1960's"), labels(nested, R.id.issues_view_id, R.id.issue_title_text_view));
	}

	@Test
	public void aRefreshShowsAnIssueThatTookAnothersPlace() throws Exception {
		signIn("anna", "tea4two", false);
		bindServices();
		Intent i = new Intent(app, IssuesListActivity.class).putExtra(IssuesListActivity.KEY_TITLE, new Title(101, 7, "Harbour Weekly", false, 400));
		IssuesListActivity a = Robolectric.buildActivity(IssuesListActivity.class, i).setup().get();
		assertEquals("Harbour Weekly, last week", labels(a, R.id.issues_view_id, R.id.issue_title_text_view).get(1));
		// Field 1 of an issue's stub entry receives a title id here: issue 1002 leaves title 101
		// and 2001 joins it, so the second row changes.
		StubData.issue("1002")[1] = "102"; // the title now lists this month's garden issue in its place
		StubData.issue("2001")[1] = "101";
		// Starts the same refresh a pull would, with the empty-message view passed as the source
		// view.
		a.requestRefresh(a.findViewById(R.id.empty_list));
		// The grid is read again only after refreshing has stopped, so it reflects the new server
		// answer.
		await(() -> !((SwipeRefreshLayout) a.findViewById(R.id.swipe_container)).isRefreshing());
		assertEquals("Garden Monthly, this month", labels(a, R.id.issues_view_id, R.id.issue_title_text_view).get(1));
	}
}
