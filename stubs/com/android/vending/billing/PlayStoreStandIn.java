// Stand-in for Google Play's billing service, which is not rebuilt. It answers unpaid: buy intents are handed out
// but no purchase screen pays; only a test's own call to own() puts a purchase in the store, unsigned.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayStoreStandIn extends IInAppBillingService.Stub {
	private final Context context;
	private final Map<String, String> owned = new LinkedHashMap<>(); // purchase token -> purchase JSON

	public PlayStoreStandIn(Context context) {
		this.context = context;
	}

	public String own(String sku) {
		String token = sku + "-" + System.nanoTime();
		String json = "{\"productId\":\"" + sku + "\",\"purchaseState\":0,\"purchaseToken\":\"" + token + "\"}";
		owned.put(token, json);
		return json;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 ? 0 : 3; // OK, else BILLING_UNAVAILABLE
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		Bundle bundle = new Bundle();
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<>(owned.values()); // all goods are "inapp"
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Collections.nCopies(data.size(), "")));
		return bundle;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? 0 : 8; // OK, else ITEM_NOT_OWNED
	}
}
