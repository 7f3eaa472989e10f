/*
 * Parses the purchase JSON once at construction and keeps the raw text for toString. The opt
 * lookups turn a missing productId or purchaseToken into an empty string and a missing
 * purchaseState into 0, while text that is not a JSON object throws JSONException.
 */
package com.pellatra.yfsgame.util;

import org.json.JSONException;
import org.json.JSONObject;

// A purchase as the billing service reports it.
public class Purchase {
	final String mItemType;
	final String mOriginalJson;
	final String mSku;
	final int mPurchaseState;
	final String mToken;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.optString("productId");
		mPurchaseState = o.optInt("purchaseState");
		mToken = o.optString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}

	public int getPurchaseState() {
		return mPurchaseState;
	}

	@Override
	public String toString() {
		return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
	}
}
