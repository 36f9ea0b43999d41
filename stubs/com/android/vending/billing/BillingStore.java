// Stands in for Google Play billing (in-app purchases) behind PurchaseActivity: a plain store that answers "unpaid".
package com.android.vending.billing;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Lists products with a price, but takes no payment: nothing is owned and a purchase does not go
 * through. Only a test's own call to setPurchased marks a product as bought.
 */
public class BillingStore {

	private static final HashMap<String, String> sPrices = new HashMap<String, String>();
	private static final HashSet<String> sOwned = new HashSet<String>();

	static {
		sPrices.put("unlock_pack", "$0.99");
	}

	/** Price of a listed product, or null when the store does not list it. */
	public static synchronized String getPrice(String sku) {
		return sPrices.get(sku);
	}

	/** A purchase request; answers whether the product is owned afterwards. */
	public static synchronized boolean purchase(String sku) {
		return sOwned.contains(sku);
	}

	/** For tests only: marks a product as bought (or not). */
	public static synchronized void setPurchased(String sku, boolean owned) {
		if (owned) {
			sOwned.add(sku);
		} else {
			sOwned.remove(sku);
		}
	}
}
