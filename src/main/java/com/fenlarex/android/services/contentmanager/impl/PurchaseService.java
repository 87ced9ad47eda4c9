/*
 * Bound Android service that links the Play Billing client to the app's content manager and to a
 * remote receipt check. On creation it builds the billing client, starts the connection and asks
 * the content manager for the subscription status. Once billing connects, it queries owned
 * subscriptions and requests the inventory; the inventory's product ids feed a product-details
 * query that refills the cached list. Each purchased subscription, whether from a query or a
 * billing update, is sent to the server; an OK reply with a user name triggers a fresh login and
 * then acknowledgement. A subscription status reply becomes a pending message plus a broadcast,
 * and bound activities read that message once.
 */
package com.fenlarex.android.services.contentmanager.impl;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.fenlarex.android.Utils;
import com.fenlarex.android.services.contentmanager.CheckSubscriptionStatusKey;
import com.fenlarex.android.services.contentmanager.ContentConsumer;
import com.fenlarex.android.services.contentmanager.ContentKey;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.Credentials;
import com.fenlarex.android.services.contentmanager.IConnectionManager;
import com.fenlarex.android.services.contentmanager.InventoryListKey;
import com.fenlarex.android.services.contentmanager.Product;
import com.fenlarex.android.wsc.R;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class PurchaseService extends Service implements ContentConsumer, PurchasesUpdatedListener {

    /**
     * Broadcast action sent when a subscription alert is waiting; ServicesActivity registers a
     * receiver for it.
     */
    public static final String KEY_SUBSCRIPTION_STATUS = "SUBSCRIPTION_STATUS";

    private Handler mHandlerMain;
    private Credentials mCredentials;
    private BillingClient mBillingClient;
    private com.fenlarex.android.services.contentmanager.ContentManager mContentManager;
    private IConnectionManager mConnectionManager;

    /**
     * Set in the setup callback and cleared on disconnect; callers that need billing test it and
     * call startBilling when it is false.
     */
    private boolean mBillingConnected;
    /**
     * Stops a second startConnection while one is still in flight; either setup callback clears
     * it.
     */
    private boolean mBillingStarting;

    /**
     * Written by handleSubscriptionStatus and consumed once by retrievePendingSubscriptionMessage.
     */
    private String mPendingSubscriptionMessage;
    /**
     * Cleared and refilled by handleSkuDetails after each successful details query.
     */
    private List<ProductDetails> mProductDetails = new ArrayList<>();

    /**
     * The same binder is returned for every bind, so in-process clients reach this exact service
     * instance.
     */
    private final IBinder m_ib = new PurchaseService.LocalBinder();

    public List<ProductDetails> getProductDetails() {
        // Returns a read-only view rather than a copy, so a later handleSkuDetails refill shows
        // through to anyone holding the view.
        return Collections.unmodifiableList(mProductDetails);
    }

    /***
     * If there is a pending message to display (e.g. that the subscription has lapsed),
     * return immediately with that message. If repeatedly called immediately afterwards
     * the same call will return null.
     * @return message to display, or null if no message queued
     */
    public String retrievePendingSubscriptionMessage() {
        String message = mPendingSubscriptionMessage;
        mPendingSubscriptionMessage = null;
        return message;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return m_ib;
    }

    public class LocalBinder extends Binder
    {
        public PurchaseService getPurchaseService()
        {
            return PurchaseService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // A Handler built without a Looper binds to the thread running onCreate, the main thread
        // for a service; OkHttp failure callbacks post their toasts through it.
        mHandlerMain = new Handler();
        mContentManager = ContentManagerFactory.getContentManager();
        mCredentials = mContentManager.getCredentials();
        mConnectionManager = mContentManager.getConnectionManager(this);

        // The service is its own listener, so results of launchBillingFlow arrive in
        // onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .setListener(this)
                .build();

        // The status check goes through the content manager and does not wait for the billing
        // connection.
        startBilling();

        checkSubscriptionStatus();
    }

    @Override
    public void onDestroy() {
        // Releases the billing connection before the service goes away.
        mBillingClient.endConnection();
        super.onDestroy();
    }


    /**
     * queryPurchases, requestSkuDetails, launchPurchase and acknowledgePurchase call this when not
     * connected and then drop their own request, so the work only happens again if something
     * re-triggers it.
     */
    private void startBilling(){
        if(mBillingClient == null)
            return;

        if (mBillingStarting)
            return;

        mBillingStarting = true;

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                mBillingConnected = true;
                mBillingStarting = false;
                // Running the purchase query and inventory request here is how work dropped while
                // disconnected gets redone after setup reports back.
                queryPurchases();
                retrieveInventory();
            }
            @Override
            public void onBillingServiceDisconnected() {
                // After a disconnect, the next call that needs billing reconnects through
                // startBilling.
                mBillingConnected =false;
                mBillingStarting = false;
            }
        });

    }


    /**
     * Unlike queryPurchases, this has no connection guard and hands results straight to the
     * caller's listener instead of to authorise.
     */
    public void checkAsync(PurchasesResponseListener listener) {
        mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                listener
        );
    }

    public void queryPurchases() {
        if(mBillingClient==null)
            return;

        if (!mBillingConnected) {
            startBilling();
            return;
        }

        // Asks only for subscription purchases; the response is routed through onPurchasesUpdated,
        // so owned subscriptions are verified the same way as fresh purchases.
        mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(
                            @NonNull  BillingResult result,
                            @NonNull List<Purchase> purchases
                    ) {
                        onPurchasesUpdated(result, purchases);
                    }
                }
        );
    }

    private void retrieveInventory(){
        // The service is passed as the ContentConsumer, so the reply comes back through
        // handleContent with an InventoryListKey.
        ContentManagerFactory.getContentManager().requestContent(
                new InventoryListKey(this), this, false,this
        );
    }

    private void checkSubscriptionStatus() {
        ContentManagerFactory.getContentManager().requestContent(
                new CheckSubscriptionStatusKey(), this, false,this
        );
    }

    @Override
    public void handleContent(Object object, ContentKey key) {

        // Dispatches by key type with unchecked casts: a Product list for inventory and a String
        // for status; other keys are ignored.
        if (key instanceof InventoryListKey) {
            List<String> productIds = new ArrayList<>();
            List<Product> productList = ((List<Product>) object);

            for (Product p : productList) {
                productIds.add(p.getId());
            }

            // An empty inventory reaches requestSkuDetails but stops there without a billing
            // query.
            requestSkuDetails(productIds);
        } else if (key instanceof CheckSubscriptionStatusKey) {
            handleSubscriptionStatus((String)object);
        }
    }

    @Override
    public void contentUnavailableForKey(ContentKey contentKey, boolean b) {
    }


    private void handleSubscriptionStatus(final String status) {

        Log.d("ee","Subscription status: " + status);

        // null and "OK" clear the message, and HOLD, GRACE and PAUSE map to string resources. Any
        // other value only logs and leaves the earlier message in place. For example, "HOLD"
        // followed by "UNKNOWN" keeps the hold text and broadcasts again.
        if (status == null) {
            mPendingSubscriptionMessage = null;
        } else if (status.equals("OK")) {
            mPendingSubscriptionMessage = null;
        } else if (status.equals("HOLD")) {
            mPendingSubscriptionMessage = getString(R.string.subscription_alert_hold);
        } else if (status.equals("GRACE")) {
            mPendingSubscriptionMessage = getString(R.string.subscription_alert_grace);
        } else if (status.equals("PAUSE")) {
            mPendingSubscriptionMessage = getString(R.string.subscription_alert_pause);
        } else {
            Log.w("ee","Unexpected subscription status " + status);
        }

        if (mPendingSubscriptionMessage != null) {

            // The broadcast carries no extras; receivers must call
            // retrievePendingSubscriptionMessage to get the text.
            Intent intent = new Intent();
            intent.setAction(KEY_SUBSCRIPTION_STATUS);
            getApplicationContext().sendBroadcast(intent);
        }
    }

    private void requestSkuDetails(List<String> productIds){

        // If not connected, the ids are dropped; the setup callback calls retrieveInventory, which
        // rebuilds them.
        if (!mBillingConnected) {
            startBilling();
            return;
        }

        QueryProductDetailsParams.Builder productDetailsParamsBuilder = QueryProductDetailsParams.newBuilder();

        List<QueryProductDetailsParams.Product> productList = new LinkedList<>();
        // Returns before any query when there are no ids to look up.
        if (productIds.isEmpty()) {
            return;
        }

        for (String id : productIds) {

            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(id)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build()
            );
        }

        productDetailsParamsBuilder.setProductList(productList);

        // leverage queryProductDetailsAsync
        mBillingClient.queryProductDetailsAsync(
                productDetailsParamsBuilder.build(),
                new ProductDetailsResponseListener() {
                    @Override public void onProductDetailsResponse(
                            BillingResult billingResult,
                            QueryProductDetailsResult queryProductDetailsResult
                    ) {
                        // A non-OK result leaves the previously cached list untouched.
                        if ( billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK ) {
                            handleSkuDetails(queryProductDetailsResult.getProductDetailsList());
                        }
                    }
                }
        );
    }

    private void handleSkuDetails(List<ProductDetails> detailsList) {
        // Clearing first means the list holds only the latest response, minus the two excluded
        // ids.
        mProductDetails.clear();

        for(ProductDetails details : detailsList) {

            final String productId = details.getProductId();

            // Products 358342 and 400474 are kept out of the list
            if (productId.contentEquals("358342") || productId.contentEquals("400474")) {

                // Do not process these ids

            } else {
                mProductDetails.add(details);
            }
        }
    }


    /**
     * When billing is not connected, this starts connecting and returns without showing a purchase
     * screen. Otherwise it buys using the token of the product's first subscription offer, and the
     * outcome arrives in onPurchasesUpdated.
     */
    public void launchPurchase(ProductDetails details,Activity context){

        if(!mBillingConnected){
            startBilling();
            return;
        }

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new LinkedList<>();
        BillingFlowParams.ProductDetailsParams productDetailsParams ;
        productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(details)
                .setOfferToken(details.getSubscriptionOfferDetails().get(0).getOfferToken())
                .build();
        productDetailsParamsList.add(productDetailsParams);
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();
        mBillingClient.launchBillingFlow(context, billingFlowParams);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

        // Any non-OK code, including a user cancel, is logged and ends processing.
        if (billingResult.getResponseCode()!=BillingClient.BillingResponseCode.OK){
            Log.w("ee","Purchases updated: bailing out with status " + billingResult.getResponseCode());
            return;
        }

        if (list==null) {
            Log.w("ee","Purchases list is null");
            return;
        }

        for(Purchase purchase : list){
            // Only PURCHASED entries reach authorise, so pending ones are skipped. Every query or
            // update resends each purchased entry to the server.
            if (purchase.getPurchaseState()!=Purchase.PurchaseState.PURCHASED){
                Log.w("ee","Purchases state is " + purchase.getPurchaseState() + ", skipping.");
                continue;
            }

            authorise(purchase);
        }
    }

    private void authorise(final Purchase purchase) {

        // Only the first product id of the purchase is sent.
        String productId = purchase.getSkus().get(0);
        String token = purchase.getPurchaseToken();
        // The token sits inside a dot-separated segment of the query, so dots and ampersands
        // become marker strings; for example, "a.b&c" becomes "a--STOP--b--AMPERSAND--c".
        token = token.replace(".", "--STOP--");
        token = token.replace("&", "--AMPERSAND--");

        // A new client is built for each verification call.
        OkHttpClient client = new OkHttpClient();

        // The appaction value joins the device hash, "android", the product id and the escaped
        // token with dots. The app identifier goes through encodeParameter, the device hash is
        // sent again as a parameter, and the whole address passes through
        // ConnectionManager.serverAddress.
        Request request = new Request.Builder()
                .url(ConnectionManager.serverAddress(
                        "https://api.magazine-store.example/cortado?appaction=verifyGooglePlayReceipt."
                        + mCredentials.getCurrentDeviceHash()
                        + ".android." + productId + "." + token + ".&free="
                        + "on"
                        + "&app="
                        + mConnectionManager.encodeParameter(
                        mCredentials.getAppIdentifier(),
                        false
                )
                        + "&device="
                        + mCredentials.getCurrentDeviceHash()
                )).build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // Runs on an OkHttp thread; it picks the offline or the generic failure text by
                // current connectivity, then posts the toast to the main handler.
                String warning;
                if (!Utils.isOnline(getApplicationContext())) {
                    warning = getString(R.string.you_are_offline);
                } else {
                    warning = getString(R.string.paid_access_dialog_unsuccessful);
                }

                final String finalWarning = warning;

                mHandlerMain.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), finalWarning, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // Reads the whole body and splits it on LF or CRLF. For example, "OK\nreader42"
                // gives ["OK","reader42"] and logs in as reader42. Any other reply, or a single
                // line, does nothing: no login, no acknowledgement and no toast.
                String[] lines = response.body().string().split("\\r?\\n");

                // The first line is the status, the second the user name to log in with
                if (lines.length > 1 && lines[0].contentEquals("OK")) {

                    String username = lines[1];

                    CredentialsManager credentialsManager = CredentialsManager.getInstance(PurchaseService.this);
                    // Stored credentials are cleared before logging in with the returned user name
                    // and an empty password.
                    credentialsManager.clearCredentials();
                    credentialsManager.attemptLogin(username, "", false);

                    // Acknowledgement follows only a server OK, so a purchase the server rejects
                    // stays unacknowledged.
                    acknowledgePurchase(purchase);

                }
            }
        });
    }

    private void acknowledgePurchase(Purchase purchase) {

        // An already acknowledged purchase stops here, though the login above has still been
        // repeated.
        if (purchase.isAcknowledged()) {
            Log.d("ee","Purchase has already been acknowledged");
            return;
        }

        // If disconnected, the acknowledgement is dropped; reconnection reruns queryPurchases,
        // which verifies the purchase again and reaches this point anew.
        if (!mBillingConnected) {
            startBilling();
            return;
        }

        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        mBillingClient.acknowledgePurchase(
                acknowledgePurchaseParams,
                new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                        // The result code is not inspected; this logs for any outcome.
                        Log.d("ee","Purchase acknowledged");
                    }
                });
    }

}
