package com.melvinor.billing;

/**
 * A product offered by the store, with its price as the store shows it.
 */
public class SkuDetails {

	private String mSku;
	private String mPrice;

	public SkuDetails(String sku, String price) {
		mSku = sku;
		mPrice = price;
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}
}
