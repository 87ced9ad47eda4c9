package com.android.billingclient.api;

/** Lets a test make the billing stand-in hold a purchase. */
public class HeldPurchases {

	public static Purchase hold(String json) throws Exception {
		Purchase purchase = new Purchase(json, "");
		BillingClient.heldPurchases.add(purchase);
		return purchase;
	}

	public static void clear() {
		BillingClient.heldPurchases.clear();
	}
}
