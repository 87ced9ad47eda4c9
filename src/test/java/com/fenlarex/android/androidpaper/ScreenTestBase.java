package com.fenlarex.android.androidpaper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.HeldPurchases;
import com.fenlarex.android.SettingsFile;
import com.fenlarex.android.services.contentmanager.ContentManager;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.Credentials;
import com.fenlarex.android.services.contentmanager.impl.PurchaseService;
import com.fenlarex.android.services.contentmanager.impl.ServicesActivity;
import com.fenlarex.android.services.contentmanager.impl.SyncService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubData;
import stubserver.StubServer;

/** The app's screens against the stub server: a fresh content manager with the stored credentials. */
public abstract class ScreenTestBase {
	protected Application app;
	protected ContentManager cm;
	protected SettingsFile settings;

	@Before
	public void startServer() throws Exception {
		System.setProperty("cortado.server", StubServer.start());
		StubData.reset();
		HeldPurchases.clear();
		Field f = ContentManagerFactory.class.getDeclaredField("s_cm");
		f.setAccessible(true);
		f.set(null, null);
		ServicesActivity.mSyncService = null;
		app = RuntimeEnvironment.getApplication();
		settings = SettingsFile.getInstance(app);
		cm = ContentManagerFactory.getContentManager();
		cm.setCredentials(new Credentials(settings.getUsername(), settings.getPassword(), true, app.getPackageName(), app)); // nobody yet
	}

	/** Stores and uses these credentials, as a sign-in does, past the first launch; ("", "", true) is free content. */
	protected void signIn(String user, String password, boolean free) {
		settings.setUsername(user);
		settings.setPassword(password);
		settings.setFreeContent(free);
		settings.setFirstLaunch(false);
		cm.setCredentials(new Credentials(user, password, free, app.getPackageName(), app));
	}

	/** Creates both services and registers each for binding, as Android would; returns the PurchaseService. */
	protected PurchaseService bindServices() {
		bind(Robolectric.buildService(SyncService.class).create().get());
		final PurchaseService p = Robolectric.buildService(PurchaseService.class).create().get();
		bind(p);
		return p;
	}

	private void bind(Service s) {
		final Intent i = new Intent(app, s.getClass());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, i.getComponent(), s.onBind(i));
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	protected static void await(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(5)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The texts of the shown TextViews (and buttons) under the view, in layout order. */
	protected static List<String> texts(View v) {
		final List<String> out = new ArrayList<>();
		if (v instanceof TextView && v.isShown()) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) for (int n = 0; n < ((ViewGroup) v).getChildCount(); n++) out.addAll(texts(((ViewGroup) v).getChildAt(n)));
		return out;
	}

	protected static List<String> texts(Activity a) {
		return texts(a.getWindow().getDecorView());
	}
}
