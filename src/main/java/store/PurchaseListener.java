package store;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * What the billing source reports to the store helper.
 */
public interface PurchaseListener {
	/** A purchase flow that did not end in a purchase: the store's response code and message. sku may be null. */
	void onPurchaseStarted(String sku, int state, String signature);

	/** A new purchase, verified and acknowledged. */
	void onPurchaseFinished(String sku, int state, String signature, Purchase purchase);

	/** A verified purchase the player already owns (restored). */
	void onPurchaseUpdated(String sku, int state, String signature);

	/** The store's product details arrived. */
	void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
