/*
 * Lets the user sign in with a username and password, sign out, or skip sign-in for free content.
 * It also shows a subscription-management button when the purchase service reports existing
 * purchases. onCreate reads the saved username to decide which layout section setupView shows, and
 * the login, logout, skip and password-enter actions all lead into handleLogin. A login attempt is
 * handed to CredentialsManager, and its result arrives as a LOGIN_SUCCESS or LOGIN_FAILED
 * broadcast to a receiver registered in onResume and unregistered in onPause. After a successful
 * login, or a sign-out of a signed-in user, SettingsThread picks paid or free credentials by
 * probing for the latest issue and reopens TitlesListActivity at the top of the stack.
 */
package com.fenlarex.android.androidpaper;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.fenlarex.android.SettingsFile;
import com.fenlarex.android.Utils;
import com.fenlarex.android.services.contentmanager.ContentManager;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.Credentials;
import com.fenlarex.android.services.contentmanager.impl.CredentialsManager;
import com.fenlarex.android.services.contentmanager.impl.PurchaseService;
import com.fenlarex.android.services.contentmanager.impl.ServicesActivity;

import java.util.List;

/**
 * Deals with just logging the user in and downloading the issues from the
 * service
 * 
 */
public class SettingsActivity extends ServicesActivity {
  public static SettingsActivity settingsActivity;

  private final String TAG = SettingsActivity.class.getName();

  @InjectView(R.id.username_field)
  EditText mUsername;

  @InjectView(R.id.password_field)
  EditText mPassword;

  @InjectView(R.id.login_button)
  Button mLogin;

  @InjectView(R.id.logout_button)
  Button mLogout;

  @InjectView(R.id.skip_button)
  Button mSkip;

  @InjectView(R.id.skip_login)
  View mSkipLogin;

  @InjectView(R.id.loggedin_container)
  View mLoggedIn;

  @InjectView(R.id.loggedout_container)
  View mLoggedOut;

  @InjectView(R.id.loggedin_as)
  TextView mLoggedInAs;

  @InjectView(R.id.manage_subs_button)
  View manageSubButton;
  /**
   * The first %s takes a product identifier and the second the package name; the manage button's
   * click handler passes the literal "subs" for the first.
   */
  public static final String PLAY_STORE_SUBSCRIPTION_DEEPLINK_URL = "https://play.google.com/store/account/subscriptions?sku=%s&package=%s";

  SettingsFile mSettingsFile;

  CredentialsManager mCredentialsManager;
  ContentManager mContentManager;

  /**
   * Set only in onCreate, from whether the saved username is non-empty, so it reflects the state
   * when this screen opened.
   */
  Boolean mIsSignedIn;
  ProgressDialog mProgressDialog;

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    EdgeToEdge.enable(this);
    super.onCreate(savedInstanceState);

    mSettingsFile = SettingsFile.getInstance(this.getApplicationContext());
    mContentManager = ContentManagerFactory.getContentManager();
    mCredentialsManager = CredentialsManager.getInstance(this);

    // An empty saved username counts as signed out; any other value counts as signed in.
    mIsSignedIn = !mSettingsFile.getUsername().isEmpty();

    final ActionBar actionBar = getSupportActionBar();

    // Hide the home arrow for sign in, so as not to provide some back operation
    if (!AndroidPaperApplication.isFirstLaunch(this)) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    actionBar.setTitle(getString(R.string.menu_settings));
    // setupView sets the content view and injects the views, so fields such as manageSubButton
    // stay null until this call has run.
    setupView();

  }

  @Override
  protected void onPurchaseServiceAvailable(PurchaseService purchaseService) {
    super.onPurchaseServiceAvailable(purchaseService);
    // Queries the current purchases so that the manage button appears only when at least one
    // purchase exists.
    purchaseService.checkAsync(new PurchasesResponseListener() {
      @Override
      public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
        setManageSubscriptionVisibility(list);
      }
    });
  }

  /**
   * A null or empty list hides the button; any list with at least one purchase, for example a
   * single one, makes it VISIBLE.
   */
  private void setManageSubscriptionVisibility(List<Purchase> list) {
    if (list == null) {
      manageSubButton.setVisibility(View.GONE);
      return;
    }

    if (list.isEmpty()) {
      manageSubButton.setVisibility(View.GONE);
      return;
    }

    manageSubButton.setVisibility(View.VISIBLE);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Registered on every resume and unregistered in onPause, so login results reach this screen
    // only while it is in the foreground.
    registerCredentialsReceivers();
  }

  /**
   * Unregisters the credentials receiver and dismisses any progress dialog
   */
  @Override
  protected void onPause() {
    super.onPause();
    if (credentialsReceiver != null) {
      unregisterReceiver(credentialsReceiver);
    }
    dismissProgressDialog();
  }

  /*
   * Reacts to the result of a login attempt
   */
  private BroadcastReceiver credentialsReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {

      // Only the two actions added in registerCredentialsReceivers arrive here. On success the
      // progress dialog stays up, because SettingsThread dismisses it after choosing the content.
      if (intent.getAction().equals("LOGIN_SUCCESS")) {

        handleLoginSuccess();

      } else if (intent.getAction().equals("LOGIN_FAILED")) {
        dismissProgressDialog();
        handleLoginFailed();
      }
    }
  };

  /**
   * On first launch, going back signs the user out and continues with free content
   */
  public void onBackPressed() {
    super.onBackPressed();
    if (AndroidPaperApplication.isFirstLaunch(this)) {
      logout();
    }
  }

  @Override
  public void finish() {
    super.finish();
    settingsActivity = null;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // When a child activity returns RESULT_OK, its data is passed on to this screen's caller and
    // this screen closes.
    if (resultCode == RESULT_OK) {
      this.setResult(RESULT_OK, data);
      finish();
    }
  }

  /** When they click on the icon, activate {@link #finish()} */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // this will behave as if the user has hit the back button
      case android.R.id.home:
        finish();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  private void handleLogin() {
    AndroidPaperApplication.hideKeyboard(this);

    // The first-launch flag is cleared before any branch runs, so the hidden back arrow and the
    // skip button no longer apply on later visits, even if this attempt fails.
    mSettingsFile.setFirstLaunch(false);
    // now, sign in and sign out
    Credentials credentials = mContentManager.getCredentials();
    String username = mUsername.getText().toString().trim();
    String password = mPassword.getText().toString().trim();

    // Both fields empty means free content: stored credentials are cleared, and only a previously
    // signed-in user needs SettingsThread to reload content; otherwise the screen simply closes.
    if (username.isEmpty() && password.isEmpty()) {
      // free content

      mSettingsFile.setFreeContent(true);
      mCredentialsManager.clearCredentials();
      // if they were signed in and they sign out.
      if (mIsSignedIn) {
        showProgressDialog(R.string.signing_out);
        new SettingsThread().start();
      } else {
        finish();
      }
    } else if (password.isEmpty()) {
      // Reached when a username is typed but the password is empty.
      Toast.makeText(this, getString(R.string.warn_password, this), Toast.LENGTH_SHORT).show();
    } else if (!mIsSignedIn || credentials == null || credentials.getUsername().equals(username) == false) {
      // new login credentials
      // sign themselves up
      showProgressDialog(R.string.signing_in);
      // Login goes to the credentials manager when the user was signed out, has no current
      // credentials, or typed a username that differs from the current one; the outcome comes back
      // later as a broadcast.
      mCredentialsManager.attemptLogin(username, password, mSettingsFile.isFreeContent());
    } else {
      // already signed in with these credentials
      finish();
    }
  }

  private void logout() {
    // Clearing both fields sends handleLogin into its free-content branch.
    mUsername.setText("");
    mPassword.setText("");
    handleLogin();
  }

  private void registerCredentialsReceivers() {
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("LOGIN_SUCCESS");
    intentFilter.addAction("LOGIN_FAILED");
    // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
    ContextCompat.registerReceiver(this, credentialsReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
  }

  private void setupView() {
    setContentView(R.layout.settings);

    ButterKnife.inject(this);

    // Pads the scroll view by the system bar insets, because onCreate enables edge-to-edge
    // drawing.
    ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.settings_scrollview), (v, insets) -> {
      Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
      v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
      return insets;
    });

    // Stays hidden until setManageSubscriptionVisibility receives a non-empty purchase list.
    manageSubButton.setVisibility(View.GONE);

    // Signed in shows the username, logout and manage controls; signed out shows the login form,
    // plus the skip option on first launch only.
    if (mIsSignedIn) {
      mLoggedIn.setVisibility(View.VISIBLE);
      mLoggedOut.setVisibility(View.GONE);
      mSkipLogin.setVisibility(View.GONE);
      mLoggedInAs.setText(mSettingsFile.getUsername());
      mLogout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          logout();
        }
      });
      manageSubButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Fills the first placeholder with "subs" and the second with this app's package name,
          // then opens the URL with whatever activity handles ACTION_VIEW for it.
          String url = String.format(
              PLAY_STORE_SUBSCRIPTION_DEEPLINK_URL,
              "subs",
              getApplicationContext().getPackageName()
          );

          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setData(Uri.parse(url));
          startActivity(intent);
        }
      });
    } else {
      mLoggedIn.setVisibility(View.GONE);
      mLoggedOut.setVisibility(View.VISIBLE);
      if (AndroidPaperApplication.isFirstLaunch(this)) {
        mSkipLogin.setVisibility(View.VISIBLE);
        mSkip.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            logout();
          }
        });
      } else {
        mSkipLogin.setVisibility(View.GONE);
      }

      mLogin.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          handleLogin();
        }
      });

      // Any editor action on the password field submits, once: a hardware Enter key reports both
      // its down and its up. Returning true consumes the action.
      mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) handleLogin();
          return true;
        }
      });
    }
  }

  public void handleLoginSuccess() {

    // Content reload runs on a separate thread, and the progress dialog shown by handleLogin stays
    // until that thread dismisses it.
    new SettingsThread().start();
  }

  /** Attempts to get the existing list of issues */
  public class SettingsThread extends Thread {
    @Override
    public void run() {
      try {
        // One-second pause before loading. If interrupted, the catch returns but the finally block
        // still runs, so the content switch happens either way.
        sleep(1000);
      } catch (InterruptedException e) {
        return;
      } finally {
        // try paid content first, then fall back to free content
        Credentials credentials = getCredentialsWithFreeContent(false);
        mContentManager.setCredentials(credentials);
        mSettingsFile.setFreeContent(false);
        // A null page spec under paid credentials is taken to mean no paid access, so the
        // free-content credentials are stored and the lookup is repeated; a non-null result keeps
        // paid content with the free flag false.
        if (mContentManager.findPageSpecForLatestIssue(getApplicationContext()) == null) {
          credentials = getCredentialsWithFreeContent(true);
          mContentManager.setCredentials(credentials);
          mSettingsFile.setFreeContent(true);
          mContentManager.findPageSpecForLatestIssue(getApplicationContext());
        }
        dismissProgressDialog();
        startActivityFromTop();
        finish();
      }
    }
  }

  /**
   * Shows the offline message when Utils.isOnline is false, and the unsuccessful-access message
   * otherwise.
   */
  public void handleLoginFailed() {
    Toast.makeText(this, !Utils.isOnline(this) ? getString(R.string.you_are_offline) : getString(R.string.paid_access_dialog_unsuccessful), Toast.LENGTH_SHORT).show();
  }

  public void showProgressDialog(int resourceId) {
    mProgressDialog = ProgressDialog.show(this, "", this.getString(resourceId), true); // not cancelable
  }

  public void dismissProgressDialog() {
    if (mProgressDialog != null) {
      mProgressDialog.dismiss();
    }
  }

  public Credentials getCredentialsWithFreeContent(boolean freeContent) {
    // Copies the username, password and app identifier from the content manager's current
    // credentials and changes only the free-content flag, so those credentials must already be
    // set.
    return new Credentials(mContentManager.getCredentials().getUsername(), mContentManager.getCredentials().getPassword(), freeContent, mContentManager.getCredentials().getAppIdentifier(), this);
  }

  public void startActivityFromTop() {
    // Clears the saved page spec before reopening the titles list; CLEAR_TOP removes any
    // activities above an existing TitlesListActivity.
    mSettingsFile.setPageSpec(null);
    Intent intent = new Intent(this, TitlesListActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // mSyncService comes from ServicesActivity and is repopulated only when it is non-null.
    if (mSyncService != null) {
      mSyncService.repopulate();
    }
    startActivity(intent);
    finish();
  }
}
