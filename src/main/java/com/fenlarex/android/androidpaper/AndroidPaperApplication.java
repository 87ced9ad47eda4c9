package com.fenlarex.android.androidpaper;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;

import com.fenlarex.android.SettingsFile;
import com.fenlarex.android.androidpaper.db.Bookmark;
import com.fenlarex.android.db.DatabaseHelper;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.Credentials;
import com.fenlarex.android.services.contentmanager.PageSpec;
import com.fenlarex.android.services.contentmanager.impl.LocalStore;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The app: at start it hands the content manager the stored credentials (free content when nobody
 * is signed in), and it holds what the screens share: the image loader, the bookmarks database
 * and whether this process has yet left the page it reopened.
 */
public class AndroidPaperApplication extends Application {

	private static final String LOCAL_STORE_SCHEME = "localstore";

	private static AndroidPaperApplication s_instance;
	private static boolean s_bNewProcess;
	private static Picasso s_picasso;
	private static DatabaseHelper s_dbHelper;

	@Override
	public void onCreate() {
		super.onCreate();
		s_instance = this;
		s_bNewProcess = true;
		s_picasso = null;
		s_dbHelper = null;

		final SettingsFile settings = SettingsFile.getInstance(this);
		final String username = settings.getUsername();
		ContentManagerFactory.getContentManager().setCredentials(new Credentials(username, settings.getPassword(),
				username.isEmpty() || settings.isFreeContent(), getPackageName(), this));
	}

	/**
	 * A Picasso that also loads "localstore:" followed by the full path of a local store file.
	 */
	public static synchronized Picasso getPicassoInstance() {
		if (s_picasso == null) {
			s_picasso = new Picasso.Builder(s_instance).addRequestHandler(new RequestHandler() {
				@Override
				public boolean canHandleRequest(Request request) {
					return LOCAL_STORE_SCHEME.equals(request.uri.getScheme());
				}

				@Override
				public Result load(Request request, int networkPolicy) throws IOException {
					final byte[] data = Files.readAllBytes(new File(request.uri.getPath()).toPath());
					return new Result(new ByteArrayInputStream(LocalStore.obfuscateByteArray(data)), Picasso.LoadedFrom.DISK);
				}
			}).build();
		}
		return s_picasso;
	}

	/**
	 * True from the start of the process until a screen decides not to reopen the saved page.
	 */
	public static boolean isNewProcess() {
		return s_bNewProcess;
	}

	public static void setIsNewProcess(boolean bNewProcess) {
		s_bNewProcess = bNewProcess;
	}

	public static boolean isFirstLaunch(Context context) {
		return SettingsFile.getInstance(context).isFirstLaunch();
	}

	/**
	 * On the first launch, opens the sign-in screen.
	 */
	public static void checkFirstRun(Activity activity) {
		if (isFirstLaunch(activity)) {
			activity.startActivity(new Intent(activity, SettingsActivity.class));
		}
	}

	public static void hideKeyboard(Activity activity) {
		final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}

	/**
	 * @return The current page, as saved in SettingsFile, or null.
	 */
	public static PageSpec getPageSpec(Context context) {
		return SettingsFile.getInstance(context).getPageSpec();
	}

	/**
	 * The database of the app's records, the bookmarks.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized DatabaseHelper getDBHelperInstance() {
		if (s_dbHelper == null) {
			s_dbHelper = new DatabaseHelper(s_instance, "androidpaper.db", 1, Bookmark.class) {
			};
		}
		return s_dbHelper;
	}

	/**
	 * @return The screen's width and height in pixels.
	 */
	public static Point getScreenDimensions() {
		final DisplayMetrics metrics = s_instance.getResources().getDisplayMetrics();
		return new Point(metrics.widthPixels, metrics.heightPixels);
	}
}
