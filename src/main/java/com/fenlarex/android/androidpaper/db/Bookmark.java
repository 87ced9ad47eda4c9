package com.fenlarex.android.androidpaper.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fenlarex.android.androidpaper.AndroidPaperApplication;
import com.fenlarex.android.androidpaper.SearchActivity.SearchListItem;
import com.fenlarex.android.db.ActiveRecord;
import com.fenlarex.android.db.DatabaseException;
import com.fenlarex.android.db.DbColumn;
import com.fenlarex.android.services.contentmanager.Issue;
import com.fenlarex.android.services.contentmanager.PageSpec;
import com.fenlarex.android.services.contentmanager.impl.StringDecoder;

import java.util.LinkedList;
import java.util.List;

/**
 * A saved page: a page bookmark (is_search false) labelled by title_text, or one result of a saved
 * search (is_search true), the results of one search sharing its search_title and time_stamp. The
 * issue is kept as its persisted string.
 */
public class Bookmark extends ActiveRecord<Bookmark> {

	private static final String TAG = "Bookmark";

	@DbColumn public String title_text;
	@DbColumn public String search_title;
	@DbColumn public Integer page_number;
	@DbColumn public Boolean is_search;
	@DbColumn public Long time_stamp;
	@DbColumn public String issue;

	/**
	 * Reads and writes the bookmarks in the app's database.
	 */
	public static class BookmarkManager {

		/**
		 * @return All bookmarks, or none when the database cannot be read.
		 */
		public List<Bookmark> getAllBookmarks() {
			try {
				return ActiveRecord.findAll(db(), Bookmark.class);
			} catch (DatabaseException e) {
				Log.w(TAG, "Failed to read bookmarks", e);
				return new LinkedList<Bookmark>();
			}
		}

		/**
		 * @return The bookmarked issue, or null for a null bookmark.
		 */
		public Issue getIssue(Bookmark bookmark) {
			return bookmark == null ? null : Issue.fromPersistedString(bookmark.issue);
		}

		/**
		 * @return Whether the bookmark's row was deleted.
		 */
		public boolean deleteBookmark(Bookmark bookmark) {
			try {
				return bookmark.delete(db());
			} catch (DatabaseException e) {
				return false;
			}
		}

		/**
		 * Saves one search bookmark per result, all under the search's title and one time_stamp.
		 */
		public void bookmarkSearch(String title, List<SearchListItem> results) {
			final long timeStamp = System.currentTimeMillis();
			try {
				for (SearchListItem result : results) {
					save(result.getIssueName() + ", p. " + result.getPage(), title, new PageSpec(result.getPage(), result.getIssue()),
							true, timeStamp);
				}
			} catch (DatabaseException e) {
				Log.w(TAG, "Failed to save search bookmarks", e);
			}
		}

		/**
		 * Saves a page bookmark labelled label.
		 * 
		 * @return Whether it was saved.
		 */
		public boolean bookmarkPage(PageSpec pageSpec, String label) {
			try {
				save(label, null, pageSpec, false, System.currentTimeMillis());
				return true;
			} catch (DatabaseException e) {
				return false;
			}
		}

		private void save(String titleText, String searchTitle, PageSpec pageSpec, boolean isSearch, long timeStamp)
				throws DatabaseException {
			final Bookmark bookmark = new Bookmark();
			bookmark.title_text = titleText;
			bookmark.search_title = searchTitle;
			bookmark.page_number = pageSpec.getPage();
			bookmark.is_search = isSearch;
			bookmark.time_stamp = timeStamp;
			bookmark.issue = StringDecoder.stringFromIssue(pageSpec.getIssue());
			bookmark.save(db());
		}

		private static SQLiteDatabase db() {
			return AndroidPaperApplication.getDBHelperInstance().getWritableDatabase();
		}
	}

	/**
	 * One tile of the bookmarks screen: a page bookmark (type 0) or the bookmarks of one search
	 * (type 1). Stacks sort newest first.
	 */
	public static class BookmarkStack implements Comparable<BookmarkStack> {
		public int id;
		public int type;
		public String title;
		public List<Bookmark> bookmarks;
		public Long time_stamp;

		@Override
		public int compareTo(BookmarkStack other) {
			return other.time_stamp.compareTo(time_stamp);
		}
	}
}
