/*
 * Lists subscription products from the purchase service and lets the user buy one, restore
 * existing purchases, or open the sign-in screen. The list starts empty and is filled once
 * ServicesActivity reports that the purchase service is available; each row's price button starts
 * a purchase through that same service. The screen listens for LOGIN_SUCCESS and LOGIN_FAILED
 * broadcasts only between onResume and onPause. On success, a thread waits briefly, then reopens
 * TitlesListActivity at the top of the stack and finishes this screen.
 */
package com.fenlarex.android.androidpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.android.billingclient.api.ProductDetails;
import com.fenlarex.android.Utils;
import com.fenlarex.android.services.contentmanager.impl.CredentialsManager;
import com.fenlarex.android.services.contentmanager.impl.PurchaseService;
import com.fenlarex.android.services.contentmanager.impl.ServicesActivity;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionActivity extends ServicesActivity {
  private SubscriptionAdapter mAdapter;
  /**
   * Set after SubscriptionsThread launches the titles list, so later success broadcasts skip the
   * launch.
   */
  private boolean mFinishing;
  private Button mGPRestore;

  CredentialsManager mCredentialsManager;

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle("Subscriptions");

    mCredentialsManager = CredentialsManager.getInstance(this);

    setContentView(R.layout.subscriptions);

    ListView list = findViewById(R.id.subscription_list);
    View header = getLayoutInflater().inflate(R.layout.subscription_header, null);
    header.findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openSettings();
      }
    });

    mGPRestore = header.findViewById(R.id.restore_existing);
    mGPRestore.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Disabled before the restore starts, so repeated taps do not queue more queries; this
        // class never re-enables it.
        mGPRestore.setEnabled(false);
        restoreExisting();
      }
    });

    // The header is added before setAdapter, which older platform versions require for list header
    // views.
    list.addHeaderView(header);
    // The adapter keeps this same ArrayList as its backing data, so setItems changes what the list
    // shows in place.
    list.setAdapter(mAdapter = new SubscriptionAdapter(this, R.layout.subscriptions_item, new ArrayList<ProductDetails>()));

  }

  @Override
  protected void onPurchaseServiceAvailable(PurchaseService purchaseService) {
    super.onPurchaseServiceAvailable(purchaseService);

    // Replaces the adapter's items with the product details the service holds when it becomes
    // available.
    mAdapter.setItems(purchaseService.getProductDetails());
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

  }

  @Override
  protected void onResume() {
    super.onResume();
    registerCredentialsReceivers();
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (credentialsReceiver != null) {
      unregisterReceiver(credentialsReceiver);
    }
  }

  private void restoreExisting() {
    PurchaseService purchaseService = getPurchaseService();
    if (purchaseService == null) {
      Log.w("ee", "Purchase service is not ready.");
      return;
    }

    // Restoring is handed entirely to the purchase service; this screen does nothing with the
    // result.
    purchaseService.queryPurchases();
  }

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

  private void registerCredentialsReceivers() {
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("LOGIN_SUCCESS");
    intentFilter.addAction("LOGIN_FAILED");
    ContextCompat.registerReceiver(this, credentialsReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
  }

  /**
   * Caches a row's title, description and price views, bound by ButterKnife from the given row
   * view.
   */
  static class SubscriptionViewHolder {
    @InjectView(R.id.item_title)
    TextView title;

    @InjectView(R.id.item_description)
    TextView description;

    @InjectView(R.id.item_price)
    Button price;

    public SubscriptionViewHolder(View view) {
      ButterKnife.inject(this, view);
    }
  }

  private class SubscriptionAdapter extends ArrayAdapter<ProductDetails> {
    private List<ProductDetails> mItems;

    public SubscriptionAdapter(Context context, int resourceId, List<ProductDetails> items) {
      super(context, resourceId, items);
      // Holds the same list reference given to ArrayAdapter, so getCount, getItem and getView all
      // read the list that setItems rewrites.
      mItems = items;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      View view;
      SubscriptionViewHolder viewHolder;

      // we don't have a recycled view
      if (convertView == null) {
        // make a new instance and cache its child views
        view = getLayoutInflater().inflate(R.layout.subscriptions_item, parent, false);
        viewHolder = new SubscriptionViewHolder(view);
        view.setTag(viewHolder);

      }
      // we can do a lighter inflation based on the saved references
      else {
        view = convertView;
        viewHolder = (SubscriptionViewHolder) view.getTag();

        // Might happen that the view tag is not setup. So just create a viewholder on the fly
        if (viewHolder == null) {
          viewHolder = new SubscriptionViewHolder(view);
          convertView.setTag(viewHolder);
        }
      }

      viewHolder.title.setText(mItems.get(position).getTitle());
      viewHolder.description.setText(mItems.get(position).getDescription());
      // The price is the formatted price of the first pricing phase of the first subscription
      // offer, so each product needs at least one offer with at least one pricing phase.
      viewHolder.price.setText(mItems.get(position).getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());

      // A new listener is set on every bind, so a recycled row's button buys the product at its
      // current position rather than an earlier one.
      viewHolder.price.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ProductDetails productDetails = mItems.get(position);
          launchPurchase(productDetails);
        }
      });

      return view;
    }

    private void launchPurchase(ProductDetails productDetails) {
      PurchaseService purchaseService = getPurchaseService();
      if (purchaseService == null) {
        Log.w("ee", "Purchase service is not available");
        return;
      }

      purchaseService.launchPurchase(productDetails, SubscriptionActivity.this);
    }

    /**
     * Clears and refills the shared list, then notifies the list view to redraw; an empty input
     * leaves an empty list.
     */
    public void setItems(List<ProductDetails> products) {
      mItems.clear();
      mItems.addAll(products);
      notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
      // The row position is used as the item ID.
      return position;
    }
  }

  /*
   * Reacts to the result of a login attempt
   */
  private BroadcastReceiver credentialsReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {

      if (intent.getAction().equals("LOGIN_SUCCESS")) {
        handleLoginSuccess();
      } else if (intent.getAction().equals("LOGIN_FAILED")) {
        handleLoginFailed();
      }
    }
  };

  public void handleLoginSuccess() {
    new SubscriptionsThread().start();
  }

  /** Returns to the titles list after a short delay */
  public class SubscriptionsThread extends Thread {
    @Override
    public void run() {
      try {
        // An interrupt only ends the wait early; the finally block still decides whether to
        // launch.
        sleep(1000);
      } catch (InterruptedException e) {
        // fall through to the finally block
      } finally {
        // The titles list is opened only while mFinishing is false, and the flag is then set, so a
        // second thread from a repeated success broadcast does nothing.
        if (!mFinishing) {
          Intent intent = new Intent(getApplicationContext(), TitlesListActivity.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          if (mSyncService != null) {
            mSyncService.repopulate();
          }
          startActivity(intent);
          finish();
          mFinishing = true;
        }
      }
    }
  }

  public void handleLoginFailed() {
    // Shows the offline message when Utils.isOnline is false, and the unsuccessful-access message
    // otherwise.
    Toast.makeText(this, !Utils.isOnline(this) ? getString(R.string.you_are_offline) : getString(R.string.paid_access_dialog_unsuccessful), Toast.LENGTH_SHORT).show();
  }
}
