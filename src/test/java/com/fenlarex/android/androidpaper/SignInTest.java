/*
 * Drives the sign-in screen through Robolectric against the stub server, then checks what ends up
 * in the stored settings and in the content manager's credentials. Each test starts from the base
 * class's fresh state: stub data reset, a new content manager, and credentials read from the
 * settings. Helpers register the services, build the settings screen, fill its fields and press
 * login. awaitStart pumps the main looper until the screen asks to start another activity. Server
 * answers arrive asynchronously, so those tests wait on finishing, a toast or a started activity,
 * while local checks are asserted at once.
 */
package com.fenlarex.android.androidpaper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import com.fenlarex.android.wsc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The first-run and sign-in screens against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends ScreenTestBase {

	/**
	 * The services are registered before the activity is set up (created, started, resumed), so
	 * any binding it makes during setup resolves to them.
	 */
	private SettingsActivity settingsScreen() {
		bindServices();
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	/**
	 * Returns straight after the click without waiting; callers await whatever the sign-in
	 * produces.
	 */
	private SettingsActivity submit(String user, String password) {
		SettingsActivity a = settingsScreen();
		((EditText) a.findViewById(R.id.username_field)).setText(user);
		((EditText) a.findViewById(R.id.password_field)).setText(password);
		a.findViewById(R.id.login_button).performClick();
		return a;
	}

	/**
	 * Fails with "timed out" if no activity start is requested within the base class's 10 s limit.
	 */
	private static void awaitStart(Activity a, Class<?> screen) throws InterruptedException {
		// A one-element array lets the lambda keep the intent it polled. Robolectric's
		// getNextStartedActivity removes the intent it returns, so a second call would not see it
		// again.
		final Intent[] next = new Intent[1];
		await(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		assertEquals(screen.getName(), next[0].getComponent().getClassName());
	}

	@Test
	public void firstLaunchOpensSignIn() throws Exception {
		// No signIn here, so the settings are still at first launch and the titles screen is
		// expected to hand over to the settings screen.
		bindServices();
		awaitStart(Robolectric.buildActivity(TitlesListActivity.class).setup().get(), SettingsActivity.class);
	}

	@Test
	public void theAppStartsWithTheStoredCredentials() {
		signIn("anna", "tea4two", false);
		// Re-running the application's onCreate reloads the credentials from the settings into the
		// content manager.
		app.onCreate();
		assertEquals("anna", cm.getCredentials().getUsername());
		assertFalse(cm.getCredentials().getIncludeFreeContent());
		settings.setUsername(""); // nobody signed in
		// Example: the stored free-content flag is still false from signIn, yet a blank username
		// yields credentials that include free content.
		app.onCreate();
		assertTrue(cm.getCredentials().getIncludeFreeContent());
	}

	@Test
	public void signInStoresTheUserAndReturnsToTheTitles() throws Exception {
		SettingsActivity a = submit("anna", "tea4two");
		// The server check is asynchronous: first the screen finishes, then the titles screen
		// start is picked up from the queue.
		await(a::isFinishing);
		awaitStart(a, TitlesListActivity.class);
		assertEquals("anna", settings.getUsername());
		assertFalse(settings.isFreeContent()); // she reads paid content
		assertFalse(cm.getCredentials().getIncludeFreeContent());
	}

	@Test
	public void blankFieldsChooseFreeContent() throws Exception {
		SettingsActivity a = submit("", "");
		// Asserted without waiting, so blank fields are settled during the click itself.
		assertTrue(a.isFinishing());
		assertFalse(settings.isFirstLaunch());
		assertEquals("", cm.getCredentials().getUsername());
		assertTrue(cm.getCredentials().getIncludeFreeContent());
	}

	@Test
	public void blankPasswordAsksForIt() throws Exception {
		SettingsActivity a = submit("anna", "");
		// Also checked immediately: the warning is shown during the click, and the screen stays
		// open.
		assertEquals(app.getString(R.string.warn_password), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		SettingsActivity a = submit("anna", "coffee9");
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.paid_access_dialog_unsuccessful), ShadowToast.getTextOfLatestToast());
		// The refused sign-in leaves the stored username at its blank starting value.
		assertEquals("", settings.getUsername());
		assertFalse(a.isFinishing());
	}

	@Test
	public void enterOnThePasswordSignsInOnce() throws Exception {
		SettingsActivity a = settingsScreen();
		((EditText) a.findViewById(R.id.username_field)).setText("anna");
		EditText password = a.findViewById(R.id.password_field);
		password.setText("coffee9");
		// A real key press sends both down and up. Exactly one shown dialog proves that only one
		// sign-in attempt began.
		password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the refusal closes the spinner
	}

	@Test
	public void signOutReturnsToFreeContent() throws Exception {
		signIn("anna", "tea4two", false);
		SettingsActivity a = settingsScreen();
		// texts only collects shown TextViews, so this checks that the signed-in name is actually
		// on screen.
		assertTrue(texts(a).contains("anna"));
		a.findViewById(R.id.logout_button).performClick();
		await(a::isFinishing);
		awaitStart(a, TitlesListActivity.class);
		assertEquals("", settings.getUsername());
		assertTrue(settings.isFreeContent());
		assertEquals("", cm.getCredentials().getUsername());
		assertTrue(cm.getCredentials().getIncludeFreeContent());
	}

	@Test
	public void userWithoutSubscriptionsFallsBackToFreeContent() throws Exception {
		// ben's password is accepted, so his name is stored, but he has no subscriptions and the
		// credentials switch to free content.
		SettingsActivity a = submit("ben", "coffee9");
		await(a::isFinishing);
		assertEquals("ben", settings.getUsername());
		assertTrue(settings.isFreeContent());
		assertTrue(cm.getCredentials().getIncludeFreeContent());
	}

	@Test
	public void backOnFirstLaunchSkipsToFreeContent() throws Exception {
		SettingsActivity a = settingsScreen();
		// The skip button is visible on first launch; pressing back has the same effect as
		// skipping.
		assertTrue(a.findViewById(R.id.skip_button).isShown());
		a.onBackPressed();
		assertTrue(a.isFinishing());
		assertFalse(settings.isFirstLaunch());
		assertTrue(cm.getCredentials().getIncludeFreeContent());
	}
}
