/*
 * Common activity base: onCreate fetches shared services from the content manager into fields that
 * subclasses use. It also routes the about, settings and bookmark-manager menu items to their
 * screens, each launched for result with REQUEST_MENU_SCREEN. These fields stay null until
 * onCreate has run.
 */
package com.fenlarex.android.androidpaper;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.fenlarex.android.androidpaper.db.Bookmark.BookmarkManager;
import com.fenlarex.android.services.contentmanager.ContentManager;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.Credentials;
import com.fenlarex.android.services.contentmanager.IConnectionManager;
import com.fenlarex.android.services.contentmanager.impl.LocalStore;
import com.squareup.picasso.Picasso;

public class BaseActivity extends AppCompatActivity {
    
    /**
     * Intent extra key, set to true only when the bookmark manager is opened from an
     * AndroidPaperActivity.
     */
    public static final String IS_PAPER_ACTIVITY = "IS_PAPER_ACTIVITY";
    public static final int REQUEST_MENU_SCREEN = 1;
    
    public ContentManager mContentManager;
    
	protected BookmarkManager mBookmarkManager;
    protected IConnectionManager mConnectionManager;
	protected LocalStore mLocalStore;
	protected Credentials mCredentials;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Logs the build's version name on every activity creation.
		Log.i("Version-E", BuildConfig.VERSION_NAME);

		super.onCreate(savedInstanceState);

		// All four services come from the one content manager; the connection manager is bound to
		// this activity as its context.
		mContentManager = ContentManagerFactory.getContentManager();
		mCredentials = mContentManager.getCredentials();
		mConnectionManager = mContentManager.getConnectionManager(this);
		mLocalStore = mContentManager.getLocalStore();

		// Each activity creates its own BookmarkManager rather than getting one from the content
		// manager.
		mBookmarkManager = new BookmarkManager();
	}

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		final int itemId = menuItem.getItemId();
		if (itemId == R.id.action_about) {
			openAbout();
			return true;

		} else if (itemId == R.id.action_settings) {
			openSettings();
			return true;

		} else if (itemId == R.id.action_bookmark_manager) {
			openBookmarkManager();
			return true;
				
		} else {
			// Unrecognised items go to the superclass, and its return value is passed back
			// unchanged.
			return super.onOptionsItemSelected(menuItem);
		}
	}

	protected Picasso getPicassoInstance() {
		return AndroidPaperApplication.getPicassoInstance();
	}

	public void openSettings() {
		startActivityForResult(new Intent(this, SettingsActivity.class), REQUEST_MENU_SCREEN);
	}

	public void openAbout() {
		startActivityForResult(new Intent(this, AboutActivity.class), REQUEST_MENU_SCREEN);
	}

	public void openBookmarkManager() {
		final Intent i = new Intent(this, BookmarksListActivity.class);

		// The extra is added only for AndroidPaperActivity and its subclasses; any other caller
		// sends no extra at all.
		if (this instanceof AndroidPaperActivity) {
			i.putExtra(IS_PAPER_ACTIVITY, true);
		}

		startActivityForResult(i, REQUEST_MENU_SCREEN);
	}
}
