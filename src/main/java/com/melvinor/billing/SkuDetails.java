package com.melvinor.billing;

/**
 * A product offered by the store, with its price as the store shows it.
 */
public class SkuDetails {

	/**
	 * A display string, stored exactly as given; not a number.
	 */
	private String mPrice;

	public SkuDetails(String price) {
		mPrice = price;
	}

	public String getPrice() {
		return mPrice;
	}
}
