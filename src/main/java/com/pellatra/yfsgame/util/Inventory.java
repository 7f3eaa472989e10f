/*
 * Keeps purchases in a LinkedHashMap keyed by sku, so listings follow insertion order. Adding a
 * second purchase of the same sku replaces the first but keeps its original position.
 */
package com.pellatra.yfsgame.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// The purchases a user owns, by sku.
public class Inventory {
	final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<>();

	public List<String> getAllOwnedSkus() {
		return new ArrayList<>(mPurchaseMap.keySet());
	}

	public List<String> getAllOwnedSkus(String itemType) {
		List<String> result = new ArrayList<>();
		for (Purchase p : mPurchaseMap.values()) {
			if (p.mItemType.equals(itemType)) result.add(p.getSku());
		}
		return result;
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}
}
