/*
 * Robolectric tests of the account screens, each signing in and binding the services through
 * ScreenTestBase before building an activity. Server behaviour is changed by editing user records
 * in StubData, and every asynchronous outcome (a shown button, a finishing screen, a log line, a
 * dialog) is polled with await rather than assumed after one looper pass.
 */
package com.fenlarex.android.androidpaper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fenlarex.android.services.contentmanager.Credentials;
import com.fenlarex.android.services.contentmanager.impl.PurchaseService;
import com.fenlarex.android.wsc.R;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubData;

/** About with account deletion, the subscriptions screen and the subscription alert. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest extends ScreenTestBase {

	@Test
	public void aboutDeletesTheAccount() throws Exception {
		signIn("anna", "tea4two", false);
		bindServices();
		Activity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertTrue(texts(a).contains("Registered to: anna"));
		// The delete button is not shown right after setup, so the click waits until it is.
		await(() -> a.findViewById(R.id.delete_account_button).isShown());
		a.findViewById(R.id.delete_account_button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(a::isFinishing);
		assertEquals(TitlesListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", settings.getUsername());
		// The account must also be gone on the server: the login check URL built from the old
		// credentials now answers 403.
		String url = cm.getConnectionManager(app).urlForAction("checkLogin.", new Credentials("anna", "tea4two", false, app.getPackageName(), app));
		assertEquals(403, new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().code());
	}

	@Test
	public void deletionRefusedByTheServerKeepsTheAccount() throws Exception {
		signIn("anna", "tea4two", false);
		bindServices();
		Activity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
		await(() -> a.findViewById(R.id.delete_account_button).isShown());
		// Changed only after the screen is ready, so sign-in and setup still use the original
		// record and only the deletion meets the changed field.
		StubData.user("anna")[3] = "no";
		a.findViewById(R.id.delete_account_button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The failure text is looked for in the latest dialog's window.
		await(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(app.getString(R.string.delete_account_failed)));
		assertEquals("anna", settings.getUsername());
		assertFalse(a.isFinishing());
	}

	@Test
	public void subscriptionsListTheKnownProductsAndAPurchaseEndsCancelled() throws Exception {
		signIn("anna", "tea4two", false);
		PurchaseService p = bindServices();
		// The screen is built only once the purchase service holds product details, so the list is
		// complete when it is read.
		await(() -> !p.getProductDetails().isEmpty());
		Activity a = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
		ListView list = a.findViewById(R.id.subscription_list);
		List<String> titles = new ArrayList<>();
		// Starts after the header rows, so only product rows are collected.
		for (int n = list.getHeaderViewsCount(); n < list.getAdapter().getCount(); n++)
			titles.add(((TextView) list.getAdapter().getView(n, null, list).findViewById(R.id.item_title)).getText().toString());
		assertEquals(List.of("Monthly subscription", "Annual subscription"), titles); // 358342 skipped, 400474 unknown to billing

		// Clicking a price starts a purchase; the billing client on the test classpath ends it
		// with a logged status, and the screen must stay open.
		list.getAdapter().getView(1, null, list).findViewById(R.id.item_price).performClick();
		await(() -> ShadowLog.getLogsForTag("ee").stream().anyMatch(l -> l.msg.endsWith("status 1"))); // USER_CANCELED
		assertFalse(a.isFinishing());
	}

	@Test
	public void graceStatusShowsTheSubscriptionAlert() throws Exception {
		signIn("ben", "coffee9", false); // status GRACE
		bindServices();
		// Building the titles list after the grace-status sign-in is enough for the alert to
		// appear without any click.
		Robolectric.buildActivity(TitlesListActivity.class).setup();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(app.getString(R.string.subscription_alert_grace), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
