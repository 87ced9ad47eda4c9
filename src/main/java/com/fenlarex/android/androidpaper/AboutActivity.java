/*
 * Shows the about screen: a registration line built from the stored username, the installed
 * version name, a feedback button and, once account info arrives, an optional delete-account
 * button. onCreate fills the static parts and then asks the content manager for account info, with
 * this activity as the consumer. handleContent reveals the delete button only when the account is
 * deletable, and confirming its dialog calls deleteAccount. deleteAccount sends a deletion request
 * with its own consumer. Success clears the credentials and page spec and returns to the titles
 * list; a false result or unavailable content shows an error dialog.
 */
package com.fenlarex.android.androidpaper;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.fenlarex.android.Config;
import com.fenlarex.android.SettingsFile;
import com.fenlarex.android.Utils;
import com.fenlarex.android.services.contentmanager.AccountInfo;
import com.fenlarex.android.services.contentmanager.AccountInfoKey;
import com.fenlarex.android.services.contentmanager.ContentConsumer;
import com.fenlarex.android.services.contentmanager.ContentKey;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.DeleteAccountKey;
import com.fenlarex.android.services.contentmanager.impl.CredentialsManager;
import com.fenlarex.android.services.contentmanager.impl.ServicesActivity;

public class AboutActivity extends ServicesActivity implements ContentConsumer {

    private static String TAG = "com.fenlarex.android.androidpaper.AboutActivity";

    @Override
	public void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
		super.onCreate(savedInstanceState);

		// Falls back to "N/A" in three cases: no credentials object, a null username (mapped to ""
		// first), or a username that trims to empty. For example, credentials with username null
		// give "" and then "N/A".
		String username = "N/A";

		// mCredentials is read only after super.onCreate, which is where the parent sets it up.
		if (mCredentials != null) {
			username = mCredentials.getUsername();
			if (username == null) {
				username = "";
				
			} else {
				username = Utils.trimmedUsername(username);
			}

			if (username.equals("")) {
				username = "N/A";
			}
		}
		
		final String appName = Config.getAppTitle(getApplicationContext());
		// Kept final because the feedback click listener below reuses this same string as the
		// message body.
		final String registrationString = getString(R.string.registration, username);
		setContentView(R.layout.about);

		ScrollView view = findViewById(R.id.about_scrollview);
        // With edge-to-edge enabled, the scroll view pads itself by the system bar insets so
        // content is not drawn under the status or navigation bars. It returns the insets
        // unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(false);
			// Shows the up arrow; the android.R.id.home branch in onOptionsItemSelected handles it
			// by finishing.
			actionBar.setDisplayHomeAsUpEnabled(true);

			actionBar.setTitle(getString(R.string.menu_about));
		}
		
		TextView textViewRegistration = findViewById(R.id.textview_registration);
		textViewRegistration.setText(registrationString);


        try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			final String version = pInfo.versionName;
			String versionString = getString(R.string.about_version, version);
			TextView versionTV = findViewById(R.id.about_version);
			versionTV.setText(versionString);

		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, "Failed to obtain app version name");
		}
	
		Button send_feedback = findViewById(R.id.feedback_button);
		send_feedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@publisher.example" });
				// The body is the registration line followed by the app title in parentheses, e.g.
				// registrationString + " (" + appName + ")".
				i.putExtra(Intent.EXTRA_TEXT, registrationString + " (" + appName + ")");
				// The chooser lets the user pick which app sends the message; its title is empty.
				startActivity(Intent.createChooser(i, ""));
			}
		});
		
		// Passing this as consumer means the reply arrives through handleContent or
		// contentUnavailableForKey below.
		ContentManagerFactory.getContentManager().requestContent(new AccountInfoKey(), this, false, this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
				
			default:
				return super.onOptionsItemSelected(item);
		}
	}

    /**
     * Nothing is done when account info is unavailable, so the delete button keeps the visibility
     * the layout gives it.
     */
    @Override
    public void contentUnavailableForKey(ContentKey contentKey, boolean bWasForbidden) {

    }

    @Override
    public void handleContent(Object result, ContentKey contentKey) {
        // The cast relies on this consumer only being used for the AccountInfoKey request made in
        // onCreate.
        final AccountInfo accountInfo = (AccountInfo)result;

        if (accountInfo.isDeletable()) {
            final Button deleteButton = findViewById(R.id.delete_account_button);
            deleteButton.setVisibility(View.VISIBLE);

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AboutActivity.this);

                    // An account with an app store subscription gets a different confirmation
                    // message from one without.
                    alertDialogBuilder.setTitle(R.string.delete_account)
                            .setMessage(
                                    accountInfo.hasGooglePlaySub()
                                    ? R.string.delete_account_confirmation_subscription
                                    : R.string.delete_account_confirmation)
                            .setCancelable(true)
                            .setPositiveButton(R.string.delete_account, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    deleteAccount();
                                }
                            })
                            .setNeutralButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                }
                            });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            });
        }
    }

    /**
     * Uses an anonymous consumer so that the result of the deletion request is handled separately
     * from the account-info reply that goes to this activity.
     */
    private void deleteAccount() {
        Log.w(TAG, "About to request account deletion.");
        ContentManagerFactory.getContentManager().requestContent(new DeleteAccountKey(), new ContentConsumer() {
            @Override
            public void handleContent(Object result, ContentKey contentKey) {
                // The result is expected to be a Boolean and is unboxed in the if below.
                final Boolean success = (Boolean)result;
                if (success) {
                    handleSuccess();
                } else {
                    handleFailure();
                }
            }

            @Override
            public void contentUnavailableForKey(ContentKey contentKey, boolean bWasForbidden) {
                // An unavailable or forbidden result is treated the same as a false result.
                handleFailure();
            }

            private void handleFailure() {
                Log.w(TAG, "Failed to delete account.");
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AboutActivity.this);

                alertDialogBuilder.setTitle(R.string.delete_account_failed)
                        .setMessage(R.string.contact_support)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }

            private void handleSuccess() {
                Log.i(TAG, "Deleted account.");
                // Credentials and page spec are cleared before navigating, so the titles list
                // starts without the deleted account's data.
                CredentialsManager.getInstance(AboutActivity.this).clearCredentials();
                SettingsFile.getInstance(AboutActivity.this).setPageSpec(null);

                Intent intent = new Intent(AboutActivity.this, TitlesListActivity.class);
                // CLEAR_TOP drops any activities above an existing titles list; together with
                // finish(), the about screen does not remain in the back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        },
        false,
        this);
    }
}
