/*
 * Runs a search from a search intent, either across a title (optionally limited to a date range)
 * or inside the issue of the current page spec, and lists the hits. handleIntent copies the intent
 * extras into fields, then doSearch builds a SearchSpec, sends it to the content manager and shows
 * a progress dialog. The content manager answers through handleContent or
 * contentUnavailableForKey. Both the adapter and the bookmark header read the same mResults list.
 * Tapping a hit saves its page spec to the settings file, brings the reader activity to the front
 * and closes this one.
 */
package com.fenlarex.android.androidpaper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.ActionBar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.fenlarex.android.SettingsFile;
import com.fenlarex.android.Utils;
import com.fenlarex.android.androidpaper.db.Bookmark.BookmarkManager;
import com.fenlarex.android.services.contentmanager.ContentConsumer;
import com.fenlarex.android.services.contentmanager.ContentKey;
import com.fenlarex.android.services.contentmanager.ContentManager;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.ImageSpec;
import com.fenlarex.android.services.contentmanager.Issue;
import com.fenlarex.android.services.contentmanager.PageSpec;
import com.fenlarex.android.services.contentmanager.SearchResult;
import com.fenlarex.android.services.contentmanager.SearchSpec;
import com.fenlarex.android.services.contentmanager.Title;
import com.fenlarex.android.services.contentmanager.impl.NoExternalStorageException;
import com.fenlarex.android.services.contentmanager.impl.ServicesActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * mLocalStore, mContentManager, mCredentials and mConnectionManager are inherited fields.
 * Implementing ContentConsumer lets this activity itself receive the search callbacks.
 */
public class SearchActivity extends ServicesActivity implements ContentConsumer{
	
	private Title mTitle;
	/**
	 * Built afresh in handleContent. Its indices match the list rows once the header row is
	 * counted out.
	 */
	private List<SearchListItem> mResults;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy");
	private Date mDateFrom;
	private Date mDateTo;
	private ListView mListView;
	private String mQuery;
	private Issue mIssue;
	private ProgressDialog mProgressDialog;
	/**
	 * True means the search covers mTitle. False means it covers only the issue of the current
	 * page spec.
	 */
	private boolean mTitleSearch;
	
	/**
	 * Intent extra keys that callers use to pass the search scope and date range.
	 */
	public static final String KEY_TITLE = "SearchActivity.title";
	public static final String KEY_TITLESEARCH = "SearchActivity.titlesearch";
	public static final String KEY_DATE_FROM = "SearchActivity.date_from";
	public static final String KEY_DATE_TO = "SearchActivity.date_to";
	public static final String KEY_ISSUE = "SearchActivity.issue";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		EdgeToEdge.enable(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);

		final ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle(R.string.search_activity_title);

		// onNewIntent also calls handleIntent, so a later query reuses this instance.
		handleIntent(getIntent());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up button simply finishes, which returns to whatever started the search.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else
			return super.onOptionsItemSelected (item);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent (Intent intent) {
		// Intents with any other action are ignored, so nothing is searched.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			mTitle = intent.getParcelableExtra(KEY_TITLE);
			mTitleSearch = intent.getBooleanExtra(KEY_TITLESEARCH, false);
			mQuery = intent.getStringExtra(SearchManager.QUERY);
			// The date extras are optional, so either one may be null.
			mDateFrom = (Date) intent.getSerializableExtra(KEY_DATE_FROM);
			mDateTo = (Date) intent.getSerializableExtra(KEY_DATE_TO);
			mQuery = mQuery.trim();
			doSearch ();
		}
	}
	
	private void doSearch() {
		// The query "cmdclear" runs no search. It deletes every locally stored issue and closes
		// the activity. A NoExternalStorageException is swallowed, and the toast still appears.
		if (mQuery.equals("cmdclear")) {
			try {
				mLocalStore.removeAll(this);
			} catch (NoExternalStorageException e) {}
			
			Toast.makeText(this, "Removing synced issues", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		// Without a connection, the activity closes before any request or dialog is made.
		if (!Utils.isOnline(this)) {
            Toast.makeText(this, getString(R.string.error_no_internet_connection), Toast.LENGTH_SHORT).show();
            finish();
            return;
		}
		
		final ContentManager cm = ContentManagerFactory.getContentManager();
		final SearchSpec spec;
		if (mTitleSearch) {
			spec = new SearchSpec(mQuery, mTitle, null);
			// The range is applied only when both bounds are present. A single bound on its own is
			// ignored.
			if (mDateFrom != null && mDateTo != null){
				spec.setDateFrom(mDateFrom);
				spec.setDateTo(mDateTo);
			}
			cm.requestContent(spec, this, false, this);
		}
		else {
			// The issue comes from the app's current page spec. It is kept in mIssue so the
			// bookmark title can name it later.
			mIssue = AndroidPaperApplication.getPageSpec(this).getIssue();
			spec = new SearchSpec(mQuery, mIssue.getTitle(), mIssue);
			cm.requestContent(spec, this, false, this);
		}
		
		// The dialog is indeterminate. It is dismissed by either content callback, or by
		// onDestroy.
		mProgressDialog = ProgressDialog.show(this, "", getText(R.string.search_searching), true);
		
		mListView = this.findViewById(R.id.search_listview_id);

		// Pads the list by the system bar insets on the left, top and right, and leaves the bottom
		// padding at zero.
		ViewCompat.setOnApplyWindowInsetsListener(mListView, (v, insets) -> {
			final Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(bars.left, bars.top, bars.right, 0);
			return insets;
		});

        mListView.setTextFilterEnabled(true);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// The header row takes position 0 while it is shown. For example, tapping the
				// first hit gives position 1, and 1 minus 1 header is index 0. After the header is
				// removed, the offset becomes zero.
				final SearchListItem selected = mResults.get(position - mListView.getHeaderViewsCount());
				SettingsFile settings = SettingsFile.getInstance(getApplicationContext());
				settings.setPageSpec(new PageSpec(selected.getPage(), selected.getIssue()));
				Intent intent = new Intent(SearchActivity.this, AndroidPaperActivity.class);
                intent.putExtra(AndroidPaperActivity.KEY_SEARCH, mQuery);
				// REORDER_TO_FRONT brings an existing reader instance forward instead of stacking
				// a new one. The request code -1 asks for no result.
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivityIfNeeded(intent, -1);
                finish();
            }
        });
	}
	
    @Override
    public void contentUnavailableForKey(ContentKey key, boolean bWasForbidden) {
        // This closes the dialog that doSearch opened, as handleContent does.
        mProgressDialog.dismiss();
        final Context ctx = getApplicationContext();
        if (bWasForbidden) {
            Toast.makeText(ctx, getString(R.string.error_forbidden), Toast.LENGTH_SHORT).show();
        } else {
            // When offline, two toasts are queued: the no-connection message first, then the
            // generic error.
            if (!Utils.isOnline(ctx)) {
                Toast.makeText(ctx, getString(R.string.error_no_internet_connection), Toast.LENGTH_SHORT).show();
            }
            Toast.makeText(ctx, getString(R.string.error_generic), Toast.LENGTH_SHORT).show();
        }
    }
	
	@SuppressWarnings("unchecked")
	@Override
	public void handleContent(Object o, ContentKey key) {
		mProgressDialog.dismiss();

		// The cast assumes the content manager delivers a List of SearchResult for a search key.
		mResults = new LinkedList<SearchListItem>();
		for(SearchResult r : (List<SearchResult>)o) {
			mResults.add (new SearchListItem(r));
		}
		
		// With no hits, a dialog opens that cannot be cancelled. Its OK button sets
		// RESULT_CANCELED and closes the activity.
		if (mResults.size() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.error_no_search_results))
				   .setCancelable(false)
				   .setNeutralButton(getString(R.string.ok),
                		   new DialogInterface.OnClickListener() {
							   public void onClick(DialogInterface dialog, int id) {
								   setResult(RESULT_CANCELED);
								   finish();
								   dialog.cancel ();
							   }
						   });
			AlertDialog alert = builder.create();
			alert.show();
		}
		else {
			// The header row that bookmarks every result is added before setAdapter is called.
			final View addBookmarks = View.inflate(this, R.layout.search_add_bookmarks, null);
			mListView.addHeaderView(addBookmarks);
			final SearchAdapter adapter = new SearchAdapter(this, R.layout.search_row, mResults);
			mListView.setAdapter(adapter);

			addBookmarks.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					final BookmarkManager bmm = new BookmarkManager();
					String title;
					if (mTitleSearch) {
						// For example, title "Daily" and query "rain" give "Daily\n (rain)". An
						// issue search puts the issue name on a middle line.
						title = mTitle.getName() + "\n (" + mQuery + ")";
					} else {
						title = mIssue.getTitle().getName() + "\n" + mIssue.getName() + "\n (" + mQuery + ")";
					}
					bmm.bookmarkSearch(title, mResults);
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.search_bookmarks_added),
							Toast.LENGTH_SHORT).show();
					// Removing the header lets the results be bookmarked only once from this list.
					// It also drops the header count that the click handler subtracts.
					mListView.removeHeaderView(addBookmarks);
				}
			});
		}
	}
	
	
	protected class SearchAdapter extends ArrayAdapter<SearchListItem> {

		/**
		 * This is the same list object as mResults, so positions line up with the click handler.
		 */
		private List<SearchListItem> items;

		public SearchAdapter(Context context, int textViewResourceId, List<SearchListItem> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;
			// A new row is inflated and bound once. Recycled rows reuse the ViewHolder stored in
			// their tag.
			if (v == null) {
				LayoutInflater vi = getLayoutInflater();
				v = vi.inflate(R.layout.search_row, null);

				holder = new ViewHolder(v);

				v.setTag(holder);
			} else {
				holder = (ViewHolder)v.getTag();
			}

			final SearchListItem item = items.get(position);
			// Each text view is checked for null, so a row layout without a field still binds the
			// other fields.
			if (item != null) {
                prepareCover(item.getIssue(), item.getPage(), holder.cover);

				if (holder.title != null)
					holder.title.setText(item.getIssueTitle());
				if (holder.name != null){
					holder.name.setText(item.getIssueName());
				}
				if (holder.page != null){
					holder.page.setText(Integer.toString(item.getPage()));
				}
				if (holder.extract != null) {
					// Strong tags are rewritten to b tags before Html.fromHtml, so the matched
					// words show in bold.
					holder.extract.setText(Html.fromHtml(filterExtract(item.getExtract())));
				}
			}
			v.setTag(holder);
			return v;
		}

		class ViewHolder {
			@InjectView(R.id.search_cover)
			ImageView cover;
			@InjectView(R.id.search_title)
			TextView title;
			@InjectView(R.id.search_issue_name)
			TextView name;
			@InjectView(R.id.search_page)
			TextView page;
			@InjectView(R.id.search_extract)
			TextView extract;

			public ViewHolder(View view) {
				ButterKnife.inject(this, view);
			}
		}
	}

	/**
	 * Loads the page thumbnail into the row's image view. With no issue, it shows the bundled
	 * cover drawable instead.
	 */
	private void prepareCover (Issue issue, int page, ImageView image) {
	    if (issue != null) {
			if (mCredentials != null) {
				// Requests a thumbnail-size image spec for the given page of the issue.
				ImageSpec coverSpec = new ImageSpec ( new PageSpec(page, issue), ImageSpec.SIZE_THUMB, 0, 1, "");
				String imageUrl;
				// A locally stored copy takes precedence and is addressed with a "localstore:"
				// path. Otherwise the URL is built from the site credentials.
				if (mLocalStore != null && mContentManager.isKeyAvailableLocally(coverSpec, this)) {
					imageUrl = "localstore:" + mLocalStore.fullPathForFilename(mLocalStore.filenameForKey(coverSpec));
				} else {
					imageUrl = coverSpec.getURLForSite(mCredentials, this.mConnectionManager);
				}
				getPicassoInstance().load(imageUrl).into(image);
			}
		} else {
	        getPicassoInstance().load(R.drawable.cover).into(image);
		}
	}
	
	/**
	 * For example, "<strong>rain</strong> today" becomes "<b>rain</b> today".
	 */
	public String filterExtract (String extract) {
		return extract.replace("<strong>", "<b>").replace("</strong>", "</b>");
	}

    /**
	 * Representation of an item in the search result list.
	 */
	public static class SearchListItem {

		private final SearchResult mSearchResult;

		SearchListItem(SearchResult result) {
			mSearchResult = result;
		}

		public Issue getIssue() {
			return mSearchResult.getPageSpec().getIssue();
		}
		
		public int getPage ()
		{
			return mSearchResult.getPageSpec().getPage();
		}

		public String getExtract() {
			return mSearchResult.getExtract();
		}

		/**
		 * Follows the result's page spec to its issue, then that issue's title name.
		 */
		public String getIssueTitle () {
			return mSearchResult.getPageSpec().getIssue().getTitle().getName();
		}

		public String getIssueName () {
			return mSearchResult.getPageSpec().getIssue().getName();
		}
		
		/**
		 * Returns title, issue name, page label and extract of the result.
		 */
		@Override
		public String toString() {
			return new StringBuffer().append(mSearchResult.getPageSpec().getIssue().getTitle().getName()).append("/")
										.append(mSearchResult.getPageSpec().getIssue().getName()).append("/")
										.append(mSearchResult.getPageLabel()).append("\n")
										.append(mSearchResult.getExtract()).toString();

		}

	}
	
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// mProgressDialog is null if doSearch returned early, or if no search intent arrived.
    	// Dismissing it here keeps an open dialog from outliving the activity window.
    	if (mProgressDialog != null)
    		mProgressDialog.dismiss();
    }
}
