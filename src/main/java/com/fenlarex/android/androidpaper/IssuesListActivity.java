package com.fenlarex.android.androidpaper;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.fenlarex.android.Config;
import com.fenlarex.android.SettingsFile;
import com.fenlarex.android.Utils;
import com.fenlarex.android.androidpaper.stackers.IssueStack;
import com.fenlarex.android.androidpaper.stackers.StackIssue;
import com.fenlarex.android.androidpaper.stackers.StackerUtils;
import com.fenlarex.android.services.contentmanager.ContentConsumer;
import com.fenlarex.android.services.contentmanager.ContentKey;
import com.fenlarex.android.services.contentmanager.ContentManager;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.ImageSpec;
import com.fenlarex.android.services.contentmanager.Issue;
import com.fenlarex.android.services.contentmanager.IssueListKey;
import com.fenlarex.android.services.contentmanager.LocalIssue;
import com.fenlarex.android.services.contentmanager.PageSpec;
import com.fenlarex.android.services.contentmanager.Title;
import com.fenlarex.android.services.contentmanager.TitleListKey;
import com.fenlarex.android.services.contentmanager.impl.NoExternalStorageException;
import com.fenlarex.android.services.contentmanager.impl.ServicesActivity;
import com.fenlarex.android.view.AnimatedGridView;
import com.fenlarex.android.view.IResettableReceiver;
import com.fenlarex.android.view.SyncButton;
import com.fenlarex.android.view.SyncProgress;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Presents a list of issues for a given title.
 */
public class IssuesListActivity extends ServicesActivity implements ContentConsumer
{
    // Named content keys
    public static final String KEY_TITLE = "IssueListActivity.title";

    // Action bar
    private ActionBar mActionBar;

    private AnimatedGridView mGridView;                 // Grid view to display our issues in
    private IssueListAdapter mAdapter;                  // Data source to populate the grid view
    private SwipeRefreshLayout mSwipeContainer;         // Refresh layout wrapper for list view
    private View mPageLoadStub;

    private Title mTitle;                               // The title that owns the issues
    private Date mDateFrom;                             // Start date of issue range
    private Date mDateTo;                               // End date of issue range

    private List<IssueStack> mIssueStacks;              // List of issues list (stacked issues)
    private List<Issue> mIssueList;                     // List of issues
    private AlertDialog mAlert;                         // Alert
    private Menu mMenu;                                 // Menu
    public ContentManager mContentManager;              // Local Content Manager
    private Issue mIssue;                               // Issue last selected in the grid
    private IssueListReceiver mReceiver;                // Broadcast Receiver which deals with the issues list being refreshed
    private boolean requestingTitle;                    // True if the current request is a title object request

    private static final String DATE_FROM_KEY = "DATE_FROM_KEY";
    private static final String DATE_TO_KEY = "DATE_TO_KEY";

    private static final String SCROLL_POSITION_KEY = "SCROLL_POSITION_KEY";

    public IssuesListActivity()
    {
        requestingTitle = false;
        // -1 marks that no scroll position is waiting to be restored.
        mRestoreIndex = -1;
        m_setReceivers = new HashSet<IResettableReceiver>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);

        // Load the content manager
        mContentManager = ContentManagerFactory.getContentManager();

        // Ensure that we request the title object
        if (!Config.isShowTitleList(this))
        {
        	// With no title list to choose from, the title is fetched from the title list before
        	// any issues are requested.
        	requestingTitle = true;
        }

        // Reopen the last viewed issue on launch, if possible
        if (AndroidPaperApplication.isNewProcess())
        {
        	PageSpec pageSpec = SettingsFile.getInstance(this).getPageSpec();
            if (pageSpec != null) 
            {
            	Issue issue = pageSpec.getIssue();
            	if (issue != null)
            	{
            		LocalIssue alreadyStoredLocalIssue = null;
            		try
            		{
            			alreadyStoredLocalIssue = mContentManager.retrieveLocalIssue(issue, false, this);
            		}
            		catch (NoExternalStorageException e)
            		{
            			// We can continue to the issues list
            		}

            		// Counts as complete only when the downloaded pages equal the issue's page
            		// count, e.g. 40 of 40. A failed or empty lookup leaves it false.
            		boolean alreadyHasAllPages = false;
            		if (alreadyStoredLocalIssue != null && alreadyStoredLocalIssue.getNumPagesDownloaded() == issue.getNumPages())
            			alreadyHasAllPages = true;
            		
            		// If from the previous session we were on an issue, but now find that we're offline AND don't have the full issue on disk,
            		// continue to the issue list.
            		if (!Utils.isOnline(this) && !alreadyHasAllPages)
            		{
            			AndroidPaperApplication.setIsNewProcess(false);
            		}
            		else
            		{
                        // Jump directly to the issue stored in the page spec
                        startActivity(new Intent(getApplicationContext(), AndroidPaperActivity.class));
            		}
            	}
            	else
	            {
	                AndroidPaperApplication.setIsNewProcess(false);
	            } 
            }
	        else
            {
                AndroidPaperApplication.setIsNewProcess(false);
            }
        } 
        
        setContentView(R.layout.issues_list);

        // This activity requires a title
        if (getIntent().getExtras() == null && Config.isShowTitleList(this))
        {
            startActivity(new Intent(this, SettingsActivity.class));
            finish();
        }
        else
        {
            Bundle extras = getIntent().getExtras();
            if (extras != null)
            {
                mTitle = extras.getParcelable(KEY_TITLE);
                mDateFrom = (Date) extras.getSerializable(DATE_FROM_KEY);
                mDateTo = (Date) extras.getSerializable(DATE_TO_KEY);
            }

	        showLoadingMessage();
        }
        
        // Action Bar
        mActionBar = this.getSupportActionBar();
        
        // Enable Home Button
        if (Config.isShowTitleList(this))
        {
        	mActionBar.setDisplayHomeAsUpEnabled(true);
        }
        
        // Set Title bar title if enabled
        if (Config.isShowTitleList(this) && mTitle != null) 
        {
        	mActionBar.setTitle(mTitle.getName());
        }

        // Refresh Layout
        mSwipeContainer = findViewById(R.id.swipe_container);
        mSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() 
        {
        	@Override
        	public void onRefresh() 
        	{
        		requestRefresh(null);
        	}
        });
        
        mIssueList = new LinkedList<Issue>();
        
        // List of Stacked Issues to be displayed
        mIssueStacks = new ArrayList<IssueStack>();
        
        mGridView = findViewById(R.id.issues_view_id);

        // Set number of columns in grid view
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        boolean isLand = getResources().getBoolean(R.bool.isLandscape);

        int numCols;

        if (isTablet)
        {
            // Tablets show 4 columns in landscape and 3 in portrait; phones show 3 and 2.
            numCols = isLand ? 4 : 3;
        }
        else
        {
            numCols = isLand ? 3 : 2;
        }

        mGridView.setNumColumns(numCols);

        // Edge-to-edge: pad the grid for status bar (top) and nav bar (left/right), keep bottom padding at 0
        ViewCompat.setOnApplyWindowInsetsListener(mGridView, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Bottom padding stays 0, so the grid content can extend under the navigation bar.
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, 0);
            return insets;
        });

        // Adapter for displaying data in the Grid view
        mAdapter = new IssueListAdapter(this, R.layout.issue_row, mIssueStacks);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
            	IssueStack stack = mIssueStacks.get(position);
            	// Type 0 is a single issue; other types are stacks that open a nested list
            	if (stack.type == 0)
            	{
            		mIssue = stack.issues.get(0).issue;
            		
            		// Offline, an issue opens only if the content manager is storing it locally.
            		if (!Utils.isOnline(getApplicationContext()) && !mContentManager.isStoringIssue(IssuesListActivity.this, mIssue))
            		{
            			// Ensure the issue has been downloaded before loading
            			Toast.makeText(getApplicationContext(), getString(R.string.unsynced_issue_but_offline_message), Toast.LENGTH_SHORT).show();
            		}
            		else 
            		{
            			// Immediate access to the issue
            			Intent intent = new Intent(getApplicationContext(), AndroidPaperActivity.class);
            						
            			// Saving the page spec also makes this issue, at page 1, the one onCreate
            			// reopens on the next launch.
            			SettingsFile.getInstance(getApplicationContext()).setPageSpec(
            			        new PageSpec(1, mIssue));
                        startActivity(intent);
                        setResult(RESULT_OK);
            		}
            	}
            	else
            	{
            		Intent intent = new Intent(getApplicationContext(), IssuesListActivity.class);
            		
            		// A stack opens another instance of this list, restricted to the stack's date
            		// range.
            		intent.putExtra(DATE_FROM_KEY, stack.dateFrom);
            		intent.putExtra(DATE_TO_KEY, stack.dateTo);
            		intent.putExtra(KEY_TITLE, mTitle);
            		
            		startActivity(intent);
            	}
            }
        });

        mGridView.setAdapter(mAdapter);
        findViewById(R.id.empty_list).setVisibility(View.GONE);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Ensure action bar settings are refreshed on resume
        if (mMenu != null)
            mMenu.findItem(R.id.action_search).collapseActionView();

        // Set up our receiver for sync update broadcasts
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(KEY_SYNC_UPDATE);
        mReceiver = new IssueListReceiver();
        // Registered on every resume and unregistered in onPause, so sync broadcasts are only
        // handled while the list is in the foreground.
        ContextCompat.registerReceiver(this, mReceiver, intentFilter, ContextCompat.RECEIVER_EXPORTED);
        
        // Hide the keyboard
        AndroidPaperApplication.hideKeyboard(this);
        
        // Refresh the grid's drawable state
        if (mGridView != null)
        {
            mGridView.refreshDrawableState();
        }

        // Refresh the data set
        requestRefresh(null);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        
        // Hide the keyboard
        AndroidPaperApplication.hideKeyboard(this);
        
        hideLoadingMessage();

        // Dismiss any alerts still open
        if (mAlert != null)
            mAlert.dismiss();

        // Clear broadcasts
        try
        {
	        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
	        // registered.
	        unregisterReceiver(mReceiver);
        }
        catch (IllegalArgumentException e)
        {
        	// Receiver wasn't registered and this is probably ok
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Call reset method on receivers who need it
    	Iterator<IResettableReceiver> it = m_setReceivers.iterator();
        while (it.hasNext())
        {
        	IResettableReceiver r = it.next();
        	r.resetReceiver();
        }
    }

    @Override
    protected void onSaveInstanceState (Bundle b)
    {
        super.onSaveInstanceState(b);
        // Only the first visible position is kept; the issue list itself is reloaded on resume.
        b.putInt(SCROLL_POSITION_KEY, mGridView.getFirstVisiblePosition());
    }

    @Override
    protected void onRestoreInstanceState (Bundle b)
    {
        super.onRestoreInstanceState(b);
        // Defaults to 0 when nothing was saved, which leads to a scroll to position 1.
        mRestoreIndex = b.getInt(SCROLL_POSITION_KEY, 0);
    }

    private int mRestoreIndex;
    private List<Issue> mPreviousIssues = new ArrayList<Issue>();

    @Override
    public void startActivity(Intent intent)
    {
    	// A search launched from this screen is scoped to this title and the current date range.
    	if (Intent.ACTION_SEARCH.equals(intent.getAction()))
    	{
    	    // Pass on the search context to the search activity
    	    
    	    // Search within the title
    	    intent.putExtra(SearchActivity.KEY_TITLESEARCH, true);
    	    
    	    // Which title
    	    intent.putExtra(SearchActivity.KEY_TITLE, mTitle);
    	    
    	    // Date range
    		intent.putExtra(SearchActivity.KEY_DATE_FROM, mDateFrom);
    		intent.putExtra(SearchActivity.KEY_DATE_TO, mDateTo);
    	}

        super.startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.issues_list, menu);

        // Set up the search action view
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) searchItem.getActionView();

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        searchView.setIconifiedByDefault(false);
        searchView.requestFocus();
        // Kept so that onResume can collapse the search view when the user returns to this screen.
        mMenu = menu; // Save for later
        
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home)
        {
            finish();
            return true;
        }
        // Show keyboard / search action view
        if (itemId == R.id.action_search)
        {
            SearchView searchView = (SearchView) item.getActionView();

            searchView.setIconified(false);

            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Handle a refresh request and run off the various requests needed to refresh the data set
     * 
     */
    public void requestRefresh(View view)
    {
    	// A null view comes either from the swipe layout, which shows its own spinner, or from
    	// onResume, which shows none.
    	if (view != null)
    	{
    		mSwipeContainer.setRefreshing(true);
    	}
    	// The issues from before the clear let displayOfflineIssues tell whether the issues
    	// changed.
    	mPreviousIssues = new ArrayList<Issue>(mIssueList);
        mIssueList.clear();

        findViewById(R.id.empty_list).setVisibility(View.GONE);
        
        findIssues();
    }
    /**
     * Requests the title list while no title is known yet, otherwise the issue list for the title.
     * 
     */
    private void findIssues()
    {
	    if (requestingTitle)
	    { 
	        TitleListKey key = new TitleListKey();
	        mContentManager.requestContent(key, this, false, this);
	    }
	    else
	    {
	        IssueListKey key = new IssueListKey(mTitle);
	        mContentManager.requestContent(key, this, false, this);
	    }
	}
    
	@Override
	public void handleContent(Object obj, ContentKey key)
	{
		if (requestingTitle)
	    {
	        // Title list content arrives as a list of maps, each holding its titles under the
	        // "titles" key.
	        List<Map<String, List<Title>>> titlesObj = (List<Map<String, List<Title>>>) obj;
	        for (Map<String, List<Title>> title_map : titlesObj)
	        {
	        	List<Title> titles = title_map.get("titles");
	        	for (Title t : titles)
	        	{
                    if (t != null)
                    {
                        mTitle = t;
                        // The break leaves only the inner loop, so when several maps carry a
                        // non-null title, the last one read wins.
                        break;
                    }
	        	}
	        }
	    
	        // only get issues when we have a title to fetch them for
	        if (mTitle != null)
	        {
	            IssueListKey key2 = new IssueListKey(mTitle);
                mContentManager.requestContent(key2, this, false, this);
                // Cleared only once a title is found. Until then each refresh asks for the title
                // list again.
                requestingTitle = false;
	            
                mActionBar.setTitle(mTitle.getName());
	        }
	    }
		else
		{
			// The delivered list becomes the working list; displayOfflineIssues appends local
			// issues to it and sorts it in place.
			mIssueList = (List<Issue>) obj;
			displayOfflineIssues();
		}
		
		mSwipeContainer.setRefreshing(false);
	}
	
	@Override
	public void contentUnavailableForKey(ContentKey key, boolean bWasForbidden) 
	{
		hideLoadingMessage();
		// Even when the content is unavailable, whatever fully downloaded issues are stored
		// locally are still shown.
		displayOfflineIssues();
	}

	/**
	 * Adds the fully downloaded local issues to the issue list and displays the stacked result
	 */
    private void displayOfflineIssues()
    {
        // Offline with nothing stored locally, a list opened from another screen closes itself,
        // while the task's root list stays.
        if (mContentManager.listLocalIssues().isEmpty()
                && !Utils.isOnline(getBaseContext()) && !isTaskRoot())
        {
            finish();
        }

		if (mIssueList == null || mIssueList.size() == 0)
		{
		    mIssueList = new LinkedList<Issue>(); // Start with a fresh list
	    }
	    
	    for (LocalIssue li : mContentManager.listLocalIssues())
	    {
	        // Issues with no pages are skipped here; the completeness check below also excludes
	        // partial downloads.
	        if (li.getNumPagesDownloaded() == 0)
	        {
	            continue; // Don't show issues with 0 pages downloaded
	        }

            if (Config.isShowTitleList(getApplicationContext()))
            {
                // Only show objects under the current title
                if (li.getIssue().getTitle().equals(mTitle))
                {
                    // Add it if not already in the list and fully downloaded
                    Issue is = li.getIssue();
                    // contains relies on Issue.equals, so an issue already delivered in the list
                    // is not added twice.
                    if (!mIssueList.contains(is) && li.getNumPagesDownloaded() == is.getNumPages())
                    {
                        mIssueList.add(is);
                    }
                }
            }
            else
            {
                // Add it if not already in the list and fully downloaded
                Issue is = li.getIssue();
                if (!mIssueList.contains(is) && li.getNumPagesDownloaded() == is.getNumPages())
                {
                    mIssueList.add(is);
                }
            }
	    }
	    
	    // Sort the offline issues
	    offlineIssueSort(mIssueList);

	    stackIssues();

	    // Rebinding is skipped when both the stack count and the sorted issues match the last pass.
	    // For example, the same 12 issues before and after the refresh keep the current rows.
	    if (mIssueStacks.size() > 0 && (mIssueStacks.size() != mAdapter.getCount() || !mIssueList.equals(mPreviousIssues)))
	    {
	    	mAdapter.updateItems(mIssueStacks);
    		mGridView.invalidateViews();
	    }
	    
	    if (mIssueStacks.size() == 0)
	    {
	    	findViewById(R.id.empty_list).setVisibility(View.VISIBLE);	    	
	    	mGridView.setVisibility(View.GONE);
	    }
	    else
	    {
	    	findViewById(R.id.empty_list).setVisibility(View.GONE);
	    	
	    	mGridView.setVisibility(View.VISIBLE);
	    }
	    
	    if (mRestoreIndex != -1)
	    {
	    	// Scrolls to one past the saved first visible position, then resets the index to -1 so
	    	// the restore happens only once.
	    	mGridView.smoothScrollToPosition(mRestoreIndex + 1);
	    	mRestoreIndex = -1;
	    }
	    
        // End Refresh
        mSwipeContainer.setRefreshing(false);
        
        hideLoadingMessage();
    }

    public void stackIssues()
    {
    	List<StackIssue> stackIssues = new ArrayList<StackIssue>();    	
    	Date now = new Date();
    	
    	// Track the latest cover date, at least the current date
    	for (Issue is :  mIssueList)
    	{
    		stackIssues.add(new StackIssue(is));
    		
    		Date dt = is.getCoverDate();
    		
    		// A cover dated ahead of the clock raises now. For example, a cover dated a week ahead
    		// becomes the upper reference passed to the stacker.
    		if (dt.after(now))
    		{
    			now = dt;
    		}
    	}

    	// Only the top-level list defaults the range. A nested list opened from a stack receives
    	// both bounds in its extras, so its range is kept.
    	if (mDateFrom == null && mDateTo == null) 
    	{
    		mDateFrom = now;
    		
    		Calendar c = Calendar.getInstance();
    		
    		c.set(Calendar.MONTH, Calendar.JANUARY);
    		c.set(Calendar.DAY_OF_MONTH, 1);
    		c.set(Calendar.YEAR, 1500);
    		
    		c.set(Calendar.HOUR, 0);
    		c.set(Calendar.MINUTE, 0);
    		c.set(Calendar.SECOND, 0);
    		
    		mDateTo = c.getTime();
    	}
    	
    	// The range runs newest to oldest: mDateFrom is the later bound and mDateTo the earlier
    	// one, so the default covers everything from now back to 1 January 1500.
    	mIssueStacks = StackerUtils.stackIssues(stackIssues, mDateFrom, mDateTo, now);
    	
    	issueStackSort(mIssueStacks);
    }

    /**
     * Sort the offline issues in date order
     * 
     * @param issueList The issues to sort
     */
    private void offlineIssueSort(List<Issue> issueList)
    {
	    Collections.sort(issueList, new Comparator<Issue>()
	    {
	        public int compare(Issue o1, Issue o2)
	        {        
	        	Date ds1 = o1.getPublicationDate();
	        	Date ds2 = o2.getPublicationDate();
	        	
	            // Newest publication date first; ties fall back to ascending supplement index,
	            // then ascending site id.
	            int comp = ds2.compareTo(ds1);
	            
	            if (comp == 0)
	            {
	            	comp = o1.getSupplementIndex() - o2.getSupplementIndex();
	            }
	            
	            if (comp == 0)
	            {
	            	comp = o1.getSiteId() - o2.getSiteId();
	            }

	            return comp;
        	}
	    });
    }
    
    private void issueStackSort(List<IssueStack> issueStackList)
    {
	    Collections.sort(issueStackList, new Comparator<IssueStack>()
	    {
	        public int compare(IssueStack o1, IssueStack o2)
	        {        
	        	Date ds1 = o1.dateFrom;
	        	Date ds2 = o2.dateFrom;
	        	
	            // A stack without a start date sorts after those with one.
	            if (ds1 == null || ds2 == null)
	            	return ds1 == null ? (ds2 == null ? 0 : 1) : -1;

	            return ds2.compareTo(ds1);
        	}
	    });
    }
    
    /**
     * Holds a row's views, bound by ButterKnife and cached in the row tag, plus the SyncProgress
     * that updates the row's progress text.
     */
    static class ViewHolder
    {
    	@InjectView(R.id.issue_title_text_view)
        TextView issue;
    	
    	@InjectView(R.id.issue_text_view_id)
        TextView progress;
    	
    	@InjectView(R.id.sync_button_id)
        SyncButton sync;
    	
        @InjectView(R.id.cover_image_1)
        ImageView cover_1;
        
        @InjectView(R.id.cover_image_2)
        ImageView cover_2;
        
        @InjectView(R.id.cover_image_3)
        ImageView cover_3;

        // Sync progress for this Issue object
        public SyncProgress syncProgress;
        
        public ViewHolder(View view)
        {
        	syncProgress = new SyncProgress();
        	
        	ButterKnife.inject(this, view);
        }
    }
    
    /**
     * The list adapter for displaying our list of issues
     */
    private class IssueListAdapter extends ArrayAdapter<IssueStack>
    {
        private List<IssueStack> mItems;

        public IssueListAdapter(Context context, int textViewResourceId, List<IssueStack> objects)
        {
            super(context, textViewResourceId, objects);
            mItems = objects;
        }

        public View getView(final int position, View convertView, final ViewGroup parent)
        {
            final IssueStack stack = mItems.get(position);
            View row = null;
            final View loadedView;
            ViewHolder holder;

            if (null == convertView)
            {
            	row = getLayoutInflater().inflate(R.layout.issue_row, parent, false);

            	holder = new ViewHolder(row);
            	row.setTag(holder);
            	
            	// Only freshly inflated rows register here, because recycled rows reuse their
            	// holder. The set keeps each receiver once, so onDestroy resets each of them
            	// exactly once.
            	m_setReceivers.add(holder.sync);
            	m_setReceivers.add(holder.syncProgress);
            }
            else
            {
            	row = convertView;
            	holder = (ViewHolder)row.getTag();
            }
            
            loadedView = row;
            
            if (stack != null)
            {
            	// Hide the sync buttons by default
                holder.sync.setVisibility(View.INVISIBLE);

            	String name = "Issue";
            	
            	// Stack types: 0 single issue, 1 month, 2 year, 3 decade, 4 century
            	switch (stack.type)
            	{
            	case 0:
            		holder.sync.setVisibility(View.VISIBLE);
            		
            		name = stack.issues.get(0).issue.getName();
            		
            		holder.sync.setImageResource(R.drawable.ic_action_sync_off);

            		break;
            	case 1:
            		StackIssue stackIssue = stack.issues.get(0);            		
            		DateFormatSymbols dfs = new DateFormatSymbols();
            		String[] months = dfs.getMonths();
            		
            		// getMonths is zero-based, so month must run from 0 to 11. Month 2 gives the
            		// third month name followed by the year.
            		name = months[stackIssue.month] + " " + stackIssue.year;
            		break;
            	case 2:
            		stackIssue = stack.issues.get(0);
            		name = Integer.toString(stackIssue.year);
            		break;
            	case 3:
            		stackIssue = stack.issues.get(0);
            		// The label is the sum of the two fields followed by "'s"; with century 1900
            		// and decade 80 it reads 1980's.
            		name = Integer.toString(stackIssue.century + stackIssue.decade) + "'s";
            		break;
            	case 4:
            		stackIssue = stack.issues.get(0);
            		name = Integer.toString(stackIssue.century);
            		break;
            	}
            	
            	holder.issue.setText(name);
            	
                // For stacks the sync button is prepared with the stack's first issue, even though
                // it stays hidden.
                holder.sync.prepare(IssuesListActivity.this, stack.issues.get(0).issue);
                holder.syncProgress.prepare(IssuesListActivity.this, stack.issues.get(0).issue, holder.progress);
                        
                List<ImageView> images = new ArrayList<ImageView>();
                images.add(holder.cover_1);
                images.add(holder.cover_2);
                images.add(holder.cover_3);
                prepareCover(stack, images);
        
                holder.sync.refreshDrawableState();
        
                // Keep the row hidden until its animation ends
                loadedView.setVisibility(View.INVISIBLE);
        
                Animation animation = null;
        
                // Slide up for rows at or below the first visible position, down otherwise
                if (mGridView.getFirstVisiblePosition() <= position)
                {
                    animation = AnimationUtils.loadAnimation(IssuesListActivity.this, R.anim.slide_and_fade_up); 
                }
                else
                {
                    animation = AnimationUtils.loadAnimation(IssuesListActivity.this, R.anim.slide_and_fade_down);
                }
        
                animation.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationEnd(Animation myAnim)
                    {
                        loadedView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation myAnim)
                    {

                    }

                    @Override
                    public void onAnimationStart(Animation myAnim)
                    {

                    }
                });

                // This runs on every bind, recycled rows included, so rows animate again whenever
                // the grid rebinds, for example after invalidateViews.
                loadedView.startAnimation(animation);            	
            }
            
            return row;
        }
        
        // Update the mItems and invalidate the views
        public void updateItems(List<IssueStack> stacks)
        {
        	// The adapter's own backing list is the one passed to its constructor, not the new
        	// stacks. clear and addAll copy the new stacks into it, so getCount matches mItems,
        	// which getView indexes.
        	mItems = stacks;
        	
            clear();
        	addAll(mItems);
        	
        	notifyDataSetChanged();
        }
    }

    private Set<IResettableReceiver> m_setReceivers;
    
    private void prepareCover(IssueStack stack, List<ImageView> imageView)
    {
    	int max = imageView.size();
    	
    	if (stack != null && stack.issues != null)
    	{
	    	for (int i = 0; i < max; i++)
	    	{
	    		Issue issue = null;
	    		
	    		// Covers are taken from the end of the stack backwards, so cover i shows
	    		// issues[size - 1 - i]. With two issues, the first view shows the last issue, the
	    		// second view the first issue, and the third view is hidden.
	    		if (stack.issues.size() - 1 < i)
	    			issue = null;
	    		else
	    			issue = stack.issues.get(stack.issues.size() - 1 - i).issue;
	    		
		    	if (issue != null)
		        {
		            // Without credentials no image is loaded, and the view keeps whatever
		            // visibility it had from its previous bind.
		            if (null != mCredentials)
		            {
		            	// Get the cover image
		            	ImageSpec imageSpec = new ImageSpec(new PageSpec(1, issue), ImageSpec.SIZE_THUMB, 0, 1, "");
		            	
		            	String coverUrl;
		            	// Use the local copy if local storage exists and the cover is available locally
		                if (mLocalStore != null && mContentManager.isKeyAvailableLocally(imageSpec, this))
		                {
		                	// The local file path carries a "localstore:" prefix, which tells it
		                	// apart from a site URL.
		                	coverUrl = "localstore:" + mLocalStore.fullPathForFilename(mLocalStore.filenameForKey(imageSpec));
		                }
		                else
		                {
		                	coverUrl = imageSpec.getURLForSite(mCredentials, mConnectionManager);
		                }
		            	
		            	imageView.get(i).setVisibility(View.VISIBLE);
		            	// Set the image in the background
		            	getPicassoInstance().load(coverUrl).into(imageView.get(i));            	
		        	}
		        }
		    	else
		    	{
		    		imageView.get(i).setVisibility(View.INVISIBLE);
		    	}
	    	}
	        return;
    	}
    	
        // Without a stack, load our bundled default cover
        for (int i = 0; i < max; i++)
	    {
            // Reached only when the stack or its issue list is null.
            getPicassoInstance().load(R.drawable.cover).into(imageView.get(i));
	    }
    }

	/*
	 * Broadcast Receiver listens for change to an issues synchronisation state
	 * at which point it will refresh the grid's drawable state.
	 */
	public class IssueListReceiver extends BroadcastReceiver 
	{

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if (mGridView != null)
			{
				// Only redraws the existing rows; the issue list is not reloaded.
				mGridView.refreshDrawableState();
			}
		}

	}
    
    public void showLoadingMessage()
    {
    	if (mPageLoadStub == null)
        {
	        // Inflating a ViewStub replaces it in the hierarchy, so the inflated view is cached; a
	        // second lookup of the stub id would return null.
	        ViewStub stub = findViewById(R.id.stub_import);
	        
	        if (stub != null)
	        {
	        	mPageLoadStub = stub.inflate();
	        }
        }
    	
    	if (mPageLoadStub != null)
    		mPageLoadStub.setVisibility(View.VISIBLE);
    }

    public void hideLoadingMessage()
    {
    	// INVISIBLE keeps the loading view's space in the layout.
    	if (mPageLoadStub != null)
    		mPageLoadStub.setVisibility(View.INVISIBLE);
    }


}
