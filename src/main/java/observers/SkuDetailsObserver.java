/*
 * Forwards each product-details list from LiveData to StoreBillingHelper.onSkuDetailsResponse,
 * with null in place of the billing result.
 */
package observers;

import androidx.lifecycle.Observer;

import com.android.billingclient.api.SkuDetails;
import com.vellelia.game11.StoreBillingHelper;

import java.util.List;

/**
 * Hands each new list of product details to the store helper, which reads the prices.
 */
public class SkuDetailsObserver implements Observer<List<SkuDetails>> {
	private final StoreBillingHelper helper;

	public SkuDetailsObserver(StoreBillingHelper helper) {
		this.helper = helper;
	}

	/**
	 * LiveData calls observers on the main thread, even for values posted from other threads.
	 */
	@Override
	public void onChanged(List<SkuDetails> skuDetailsList) {
		// The query's result is not kept with the list; the helper reads the details by sku.
		helper.onSkuDetailsResponse(null, skuDetailsList);
	}
}
