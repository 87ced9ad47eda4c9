/*
 * Shows a grid of publication titles, each with up to three issue cover thumbnails, and opens the
 * issue list of a tapped title. onCreate either hands straight over to the issues screen or builds
 * the grid. onResume and swipe-to-refresh call requestRefresh, which asks the content manager for
 * the overview issue map, passing this activity. The reply arrives in handleContent or
 * contentUnavailableForKey, and both go through displayOfflineTitles. That method merges fully
 * downloaded local issues into mTitlesMap, sorts the titles and reloads the adapter only when
 * something differs. The issue total is zeroed in requestRefresh and then added to by those
 * callbacks, so a refresh must come before its results.
 */
package com.fenlarex.android.androidpaper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.ActionBar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.fenlarex.android.Config;
import com.fenlarex.android.SettingsFile;
import com.fenlarex.android.services.contentmanager.ContentConsumer;
import com.fenlarex.android.services.contentmanager.ContentKey;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.ImageSpec;
import com.fenlarex.android.services.contentmanager.Issue;
import com.fenlarex.android.services.contentmanager.LocalIssue;
import com.fenlarex.android.services.contentmanager.OverviewIssueListKey;
import com.fenlarex.android.services.contentmanager.PageSpec;
import com.fenlarex.android.services.contentmanager.Title;
import com.fenlarex.android.services.contentmanager.impl.ServicesActivity;
import com.fenlarex.android.view.AnimatedGridView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TitlesListActivity extends ServicesActivity implements ContentConsumer
{
	/**
	 * Bundle key under which the grid's first visible position is saved and read back.
	 */
	private static final String SCROLL_POSITION_KEY = "SCROLL_POSITION_KEY";
	private View mPageLoadStub = null;
	ActionBar mActionBar;
	private SwipeRefreshLayout mSwipeContainer;
	/**
	 * -1 means no scroll to restore; displayOfflineTitles uses a saved value once and then resets
	 * it.
	 */
	private int mRestoreIndex = -1;
	private AnimatedGridView mGridView; 
	private List<Title> mTitlesList;
	private TitleListAdapter mAdapter;
	AlertDialog mAlert;
	/**
	 * Total issues counted since the last requestRefresh, from the server map plus any local
	 * issues that were added.
	 */
	private int mCurrentIssueCnt = 0;
	private int mPreviousIssueCnt = 0;
	/**
	 * Keeps the single-title shortcut in displayOfflineTitles from firing more than once per
	 * activity instance.
	 */
	private boolean mIssuesOpened = false;
	/**
	 * Reference to the map held when the last refresh started; it is compared with equals after
	 * new content arrives.
	 */
	private Map<Title, List<Issue>> mPreviousTitlesMap;
	/**
	 * Map Titles to list of Issues for Title
	 */
	Map<Title, List<Issue>> mTitlesMap = null;
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		EdgeToEdge.enable( this );
		super.onCreate( savedInstanceState );

		// When in-app purchase is supported, the issues screen has already been started and this
		// activity finished, so no layout or grid is set up.
		if ( !checkIfIssuesActivityRequired())
		{
			// In a fresh process with a saved page spec that has an issue, that issue's title list
			// opens on top of this screen; otherwise the flag is cleared. The grid is still built
			// in both cases.
			if ( AndroidPaperApplication.isNewProcess())
			{
				PageSpec pageSpec = SettingsFile.getInstance( this ).getPageSpec();
				if ( pageSpec != null && pageSpec.getIssue() != null )
				{
					startIssueActivity( pageSpec.getIssue().getTitle() );
				}
				else
				{
					AndroidPaperApplication.setIsNewProcess( false );
				}
			}

			setContentView( R.layout.titles_list );

			mActionBar = getSupportActionBar();
			mActionBar.setTitle( getString( R.string.exactly_by_exact_editions ));
			mSwipeContainer = findViewById( R.id.swipe_container );
			mSwipeContainer.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener()
			{
				@Override
				public void onRefresh()
				{
					// Passes null so the spinner is not forced on; the swipe layout shows its own
					// indicator.
					requestRefresh( null );				
				}
			});
			// Must follow setContentView, because the loading stub is looked up in this layout.
			showLoadingMessage();

			mTitlesMap = new HashMap<Title, List<Issue>>();
			mTitlesList = new LinkedList<Title>();

			mGridView = findViewById( R.id.titles_view_id );
			final boolean isTablet = getResources().getBoolean( R.bool.isTablet );
			final boolean isLandscape = getResources().getBoolean( R.bool.isLandscape );
			// Tablet landscape gives 4 columns, tablet portrait 3, phone landscape 3 and phone
			// portrait 2.
			this.mGridView.setNumColumns( isTablet ? ( isLandscape ? 4 : 3 ) : isLandscape ? 3 : 2 );
			ViewCompat.setOnApplyWindowInsetsListener( mGridView, (v, windowInsets) -> {
				Insets insets = windowInsets.getInsets( WindowInsetsCompat.Type.systemBars());
				// Apply the system bar insets as padding, leaving the bottom untouched
				v.setPadding( insets.left, insets.top, insets.right, 0 );
				return windowInsets;
			});
			// The adapter starts empty; titles reach it only through updateItems.
			mAdapter = new TitleListAdapter( this, R.layout.title_row, new ArrayList<Title>() );

			mGridView.setOnItemClickListener( new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick( AdapterView<?> adapterView, View view, int index, long id )
				{
					// The index refers to mTitlesList, which is the same sorted list handed to the
					// adapter, so grid positions match.
					startIssueActivity( mTitlesList.get( index ));
				}
			});
			mGridView.setAdapter( this.mAdapter );

			// Stays hidden until displayOfflineTitles decides whether anything is available.
			findViewById( R.id.empty_list ).setVisibility( View.GONE );

			AndroidPaperApplication.checkFirstRun( this );
		}
	}

	/**
	 * Issue a refresh request in the current content manager
	 */
	public void requestRefresh( View view )
	{
		// Only callers that pass a view turn the spinner on; the swipe listener and onResume pass
		// null.
		if ( view != null )
		{
			mSwipeContainer.setRefreshing( true );
		}
		ContentManagerFactory.getContentManager().requestContent( new OverviewIssueListKey(), this, false, this);
		// Keep the last total and titles before zeroing it so that displayOfflineTitles can tell
		// whether anything changed.
		mPreviousIssueCnt = mCurrentIssueCnt;
		mPreviousTitlesMap = mTitlesMap;
		mCurrentIssueCnt = 0;
	}
	
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) 
	{
		// Hands a successful result on to this activity's own caller; other result codes are
		// ignored.
		if ( resultCode == RESULT_OK )
		{
			setResult( RESULT_OK, data );
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		hideLoadingMessage();
		if ( mAlert != null )
		{
			mAlert.dismiss();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Every resume fetches again, so coming back from an issue list refreshes the grid.
		requestRefresh( null );
	}
	
	@SuppressWarnings( "unchecked" )
	@Override
	public void handleContent( Object contentList, ContentKey contentKey )
	{
		// The content is cast to a map from title to its issues. The count adds up the list sizes:
		// two titles with 3 and 2 issues give 5.
		mTitlesList = new ArrayList<Title>();
		mTitlesMap = (Map<Title, List<Issue>>)contentList;
		for ( Title title : mTitlesMap.keySet())
		{
			mTitlesList.add( title );
			mCurrentIssueCnt += mTitlesMap.get( title ).size();
		}
		displayOfflineTitles();
	}

	@Override
	public void contentUnavailableForKey( ContentKey contentKey, boolean bWasForbidden )
	{
		// With nothing from the server, only complete local issues end up shown.
		mTitlesList = new ArrayList<Title>();
		mTitlesMap = new HashMap<Title, List<Issue>>();
		displayOfflineTitles();
	}
	
	@Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        getMenuInflater().inflate( R.menu.titles_list, menu );
        return super.onCreateOptionsMenu( menu );
    }

	@Override
	protected void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );

		outState.putInt( SCROLL_POSITION_KEY, mGridView.getFirstVisiblePosition());
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );

		// Falls back to 0 if the bundle has no saved position.
		mRestoreIndex = savedInstanceState.getInt( SCROLL_POSITION_KEY, 0 );
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * Start IssuesListActivity
	 */
	private void startIssueActivity( Title title )
	{
		Intent intent = new Intent( getApplicationContext(), IssuesListActivity.class );
		// When called from checkIfIssuesActivityRequired, the title extra is null.
		intent.putExtra( IssuesListActivity.KEY_TITLE, title );
		startActivity( intent );
	}

	/**
	 * Check if IssuesListActivity is required and start it if so.
	 * @return true if IssuesListActivity launched else false.
	 */
	private boolean checkIfIssuesActivityRequired()
	{
		boolean rc = false;
		if ( Config.isSupportInAppPurchase( this ))
		{
			startIssueActivity( null );
			finish();
			rc = true;
		}
		return rc;
	}

	/**
	 * Called when offline needs to be displayed.
	 */
	public void displayOfflineTitles()
	{
		// Local downloads are merged into whatever the server sent, so offline issues still
		// appear.
		List<LocalIssue> localIssuesList = ContentManagerFactory.getContentManager().listLocalIssues();
		if ( mTitlesList == null )
		{
			mTitlesList =  new ArrayList<Title>();
		}
		if ( mTitlesMap == null )
		{
			mTitlesMap = new HashMap<Title, List<Issue>>();
		}

		for ( LocalIssue localIssue : localIssuesList )
		{
			// Only issues with every page stored count; for example, 10 of 12 pages downloaded is
			// skipped.
			if ( localIssue.getNumPagesDownloaded() != localIssue.getIssue().getNumPages())
			{
				// Skip unfinished issues.
				continue;
			}

			Title title = localIssue.getIssue().getTitle();
			// Add title if we need to..
			if ( !mTitlesList.contains( title ))
			{
				mTitlesList.add( title );
			}

			// The list is created if missing and put back, so titles that exist only locally get
			// an entry.
			List<Issue> list = mTitlesMap.get( title );
			if ( list == null )
			{
				list = new ArrayList<Issue>();
			}
			// An issue already in the server list is neither added nor counted again, which keeps
			// the total from doubling.
			if ( !list.contains( localIssue.getIssue()))
			{
				mCurrentIssueCnt++;
				list.add( localIssue.getIssue());
			}
			mTitlesMap.put( title, list );
		}

		// An empty map shows the empty-list view in place of the grid.
		if ( mTitlesMap.size() == 0 )
		{
			findViewById( R.id.empty_list ).setVisibility( View.VISIBLE );
			mGridView.setVisibility( View.GONE );
		}
		else
		{
			findViewById( R.id.empty_list ).setVisibility( View.GONE );
			mGridView.setVisibility( View.VISIBLE );
		}
		
		// Sorting happens before the adapter update, so the order on screen matches the click
		// index.
		Collections.sort( mTitlesList, Title.COMPARE_BY_NAME );
		
		// The adapter is reloaded only when the number of titles changed or this refresh counted a
		// different total of issues than the previous one or other issues, which avoids redrawing
		// an unchanged grid.
		if (( mTitlesList.size() != mAdapter.getCount()) || mPreviousIssueCnt != mCurrentIssueCnt || !mTitlesMap.equals( mPreviousTitlesMap ))
		{
			mAdapter.updateItems( mTitlesList );
			mGridView.invalidateViews();
		}
		
		if ( mRestoreIndex != -1 )
		{
			// Scrolls to one past the saved first visible position.
			mGridView.smoothScrollToPosition( mRestoreIndex + 1 );
			mRestoreIndex = -1;
		}
		
		hideLoadingMessage();
		// Stops the swipe indicator whatever started the refresh.
		mSwipeContainer.setRefreshing( false );
		
		// With exactly one title, the grid is skipped and that title's issue list opens directly,
		// once: back from that list, this screen stays.
		if ( mTitlesMap.size() == 1 && !mIssuesOpened )
		{
			// The flag is set before starting the activity, so later refreshes do not open the
			// list again.
			mIssuesOpened = true;
			startIssueActivity( mTitlesList.get( 0 ));
		}
	}

	/**
	 * Display loading stub
	 */
	public void showLoadingMessage()
	{
		if ( mPageLoadStub == null )
		{
			ViewStub viewStub = findViewById( R.id.stub_import );
			if ( viewStub != null )
			{
				mPageLoadStub = viewStub.inflate();
			}
		}

		if ( mPageLoadStub != null )
		{
			mPageLoadStub.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * Hide loading stub
	 */
	public void hideLoadingMessage()
	{
		if ( mPageLoadStub != null )
		{
			mPageLoadStub.setVisibility( View.INVISIBLE );
		}
	}
	
	/**
	 * Holds the name view and the three cover views of a row, bound by ButterKnife and stored in
	 * the row's tag.
	 */
	static class ViewHolder
	{
		@InjectView( R.id.title_row_name )
		TextView	title;
		@InjectView( R.id.cover1 )
		ImageView	cover_1;
		@InjectView( R.id.cover2 )
		ImageView	cover_2;
		@InjectView( R.id.cover3 )
		ImageView	cover_3;
		
		public ViewHolder( View view )
		{	
			ButterKnife.inject( this, view );
		}
	}

	private class TitleListAdapter extends ArrayAdapter<Title>
	{
		/**
		 * getView reads titles from this list rather than from the ArrayAdapter's own copy;
		 * updateItems replaces it.
		 */
		private List<Title> mItems = null;

		public TitleListAdapter( Context context, int resource, List<Title> items )
		{
			super( context, resource, items );
			mItems = items;
		}

		@Override
		public View getView( final int position, View convertView, ViewGroup parent )
		{
			View view = convertView;
			ViewHolder holder;
			if ( view == null )
			{
				view = getLayoutInflater().inflate( R.layout.title_row, parent, false );
				holder = new ViewHolder( view );
				view.setTag( holder );
			}
			else
			{
				holder = (ViewHolder)view.getTag();
				// A recycled row without a tag gets a holder bound to it now.
				if ( holder == null )
				{
					holder = new ViewHolder( view );
					view.setTag( holder );					
				}
			}

			Title title = mItems.get( position );
			if ( title != null )
			{
				holder.title.setText( title.getName());
				
				List<ImageView> covers = new ArrayList<ImageView>();
				covers.add( holder.cover_1 );
				covers.add( holder.cover_2 );
				covers.add( holder.cover_3 );

				prepareCover( title, covers );
				
				Animation animation;
				// Rows at or below the first visible position slide up; rows above it, reached
				// when scrolling back, slide down.
				if ( mGridView.getFirstVisiblePosition() <= position )
		        {
					animation = AnimationUtils.loadAnimation( TitlesListActivity.this, R.anim.slide_and_fade_up );	        
		        }
				else
				{
					animation = AnimationUtils.loadAnimation( TitlesListActivity.this, R.anim.slide_and_fade_down );
				}
				
				final View finalConvertView = view;
				animation.setAnimationListener( new Animation.AnimationListener(){
	                @Override
	                public void onAnimationEnd( Animation a ){
						// Leaves the row visible once the animation ends.
						finalConvertView.setVisibility( View.VISIBLE );
	                }
	                @Override
	                public void onAnimationRepeat( Animation a ) {}
	                @Override
	                public void onAnimationStart( Animation a ) {}
	            });
				view.startAnimation( animation );
			}
			
			return view;
		}

		public void updateItems( List<Title> items )
		{
			mItems = items;
			// Clearing and re-adding keeps getCount equal to the new list size, which
			// displayOfflineTitles compares with the title count.
			clear();

			addAll( mItems );
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Fills the three cover slots from the first three issues of the title. With 2 issues, covers
	 * 1 and 2 load and cover 3 is hidden. With credentials missing, slots that have an issue are
	 * left as they are. A title with no issue list gets the placeholder drawable in all three
	 * slots.
	 */
	private void prepareCover( Title title, List<ImageView> covers )
	{
		List<Issue> issueList = mTitlesMap != null ? mTitlesMap.get( title ) : null;
		Issue issue = null;
		if ( issueList != null )
		{
			for ( int i = 0; i < 3; i++ )
			{
				if ( i > ( issueList.size() - 1 ))
				{
					issue = null;
				}
				else
				{
					issue = issueList.get( i );
				}

				if ( issue != null )
				{
					if ( mCredentials != null )
					{
						// Describes a thumbnail-size image of page 1 of the issue.
						ImageSpec imageSpec = new ImageSpec( new PageSpec( 1, issue ), ImageSpec.SIZE_THUMB, 0, 1, "");
						String url = null;

						/* Use local if we have it otherwise create a publisher url. */
						if ( mLocalStore != null && mContentManager.isKeyAvailableLocally( imageSpec, this ))
						{
							url = "localstore:" +
									mLocalStore.fullPathForFilename( mLocalStore.filenameForKey( imageSpec ));
						}
						else
						{
							url = imageSpec.getURLForSite( mCredentials, mConnectionManager );
						}
						// Made visible again because a recycled row may have hidden this slot for
						// a title with fewer issues.
						covers.get( i ).setVisibility( View.VISIBLE );
						this.getPicassoInstance().load( url ).into( covers.get( i ));
					}
				}
				else
				{
					covers.get( i ).setVisibility( View.INVISIBLE );
				}
			}
		}
		else
		{
			// Placeholder covers
			for ( int i = 0; i < 3; i++ )
			{
				// load Cover
				getPicassoInstance().load( R.drawable.cover ).into( covers.get( i ));
			}
		}
	}
}
