package com.melvinor.ui.android;

import com.android.vending.billing.BillingStore;
import com.melvinor.billing.SkuDetails;
import com.melvinor.common.Logger;

/**
 * Screens that sell the pack unlock. The store is asked for the product on start when
 * loadInventoryOnStart() says so; a purchase reports through onConfirmFinished.
 */
public class PurchaseActivity extends FacebookActivity {

	protected static final String SKU_UNLOCK_PACK = "unlock_pack";

	@Override
	protected void onStart() {
		super.onStart();

		if (loadInventoryOnStart()) {
			queryInventory();
		}
	}

	/**
	 * After a purchase that went through, the screen closes when it can go back.
	 */
	protected boolean canGoBack() {
		return true;
	}

	protected void onConfirmFinished(boolean success) {
	}

	protected boolean loadInventoryOnStart() {
		return false;
	}

	protected void handleQueryPendingPurchaseDone(boolean inventoryChecked, SkuDetails[] skus) {
	}

	protected void purchase(String sku) {
		// onConfirmFinished gets failures too, and runs before finish(), so a subclass sees the
		// result while the screen is still open. The screen closes only on success with
		// canGoBack() true.
		boolean success = BillingStore.purchase(sku);
		Logger.l("purchase " + sku + ": " + success);
		onConfirmFinished(success);
		if (success && canGoBack()) {
			finish();
		}
	}

	private void queryInventory() {
		String price = BillingStore.getPrice(SKU_UNLOCK_PACK);
		// With no price, subclasses get an empty array rather than null, and inventoryChecked is
		// still true.
		SkuDetails[] skus = (price == null) ? new SkuDetails[0]
				: new SkuDetails[] { new SkuDetails(price) };
		handleQueryPendingPurchaseDone(true, skus);
	}
}
