/*
 * initialize stores the listener and the licence key and then connects. onBillingSetupFinished
 * then fetches the product details into skuDetailsBySku and the skuDetails LiveData, and queries
 * the purchases the player owns. Every purchase list, whether from that query, from
 * refreshPurchases or from the store's onPurchasesUpdated, goes through processPurchases: only
 * PURCHASED entries with a valid signature count; those already acknowledged are reported as
 * updated, and new ones are acknowledged and then reported as finished. A failure at any step
 * reaches the listener through onPurchaseStarted with the store's response code, and purchasedSkus
 * is replaced with the owned list each time.
 */
package com.vellelia.game11.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import store.PurchaseListener;

/**
 * Wraps the Play Billing client for the one-time products (no subscriptions, nothing consumed): connects,
 * reads the products' details, launches purchase flows, checks each purchase's signature with the app's
 * licence key, acknowledges new purchases and reports everything to the PurchaseListener.
 */
public class BillingDataSource implements PurchasesUpdatedListener, BillingClientStateListener {
	private static final String TAG = "BillingDataSource";

	private final BillingClient billingClient;
	private final List<String> inappSkus;
	/**
	 * Filled only by a successful details query; it is empty until then, so every lookup returns
	 * null.
	 */
	private final Map<String, SkuDetails> skuDetailsBySku = new HashMap<>();
	/**
	 * postValue works from any thread, so the billing callbacks can update it wherever they run.
	 */
	private final MutableLiveData<List<String>> purchasedSkus = new MutableLiveData<>();
	private final MutableLiveData<List<SkuDetails>> skuDetails = new MutableLiveData<>();
	private PurchaseListener listener;
	private String licenseKey;

	private BillingDataSource(Context context, List<String> inappSkus) {
		this.inappSkus = inappSkus;
		// enablePendingPurchases lets the store report purchases that still await payment;
		// processPurchases skips those until they become PURCHASED.
		billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
	}

	/** The game sells no subscriptions and consumes nothing, so both of those lists come as null. */
	public static BillingDataSource create(Context context, List<String> inappSkus, List<String> subscriptionSkus, List<String> autoConsumeSkus) {
		// subscriptionSkus and autoConsumeSkus are ignored.
		return new BillingDataSource(context, inappSkus);
	}

	/** base64Key is the app's licence key (the Play Console's public key) that purchase signatures are checked with. */
	public void initialize(PurchaseListener listener, String base64Key) {
		this.listener = listener;
		this.licenseKey = base64Key;
		// The result arrives in onBillingSetupFinished; until then no product details are known.
		billingClient.startConnection(this);
	}

	public LiveData<List<String>> purchasedSkus() {
		return purchasedSkus;
	}

	public LiveData<List<SkuDetails>> skuDetails() {
		return skuDetails;
	}

	public SkuDetails findSkuDetails(String sku) {
		return skuDetailsBySku.get(sku);
	}

	/** tag is not used by the store. */
	public void launchPurchase(Activity activity, String sku, String tag) {
		// skuDetailsBySku stays empty until the details query succeeds, so a launch before that
		// passes null details.
		BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsBySku.get(sku)).build();
		BillingResult result = billingClient.launchBillingFlow(activity, params);
		// Only a flow that fails to open is reported here; a flow that does open ends in
		// onPurchasesUpdated.
		if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			listener.onPurchaseStarted(sku, result.getResponseCode(), result.getDebugMessage());
		}
	}

	/**
	 * The player asked to restore purchases: the store is asked again for the purchases the player owns. When
	 * it finds none, the restore ends as a purchase that did not happen, so the game stops waiting for it.
	 */
	public void refreshPurchases() {
		queryPurchases(true);
	}

	private void queryPurchases(boolean restore) {
		// Asynchronous: the lambda runs when the store answers.
		billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (result, purchases) -> {
			if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
				processPurchases(purchases);
				// Tests the raw list, so a restore that finds only pending or badly signed
				// purchases is not reported as empty.
				if (restore && purchases.isEmpty()) {
					listener.onPurchaseStarted(null, BillingClient.BillingResponseCode.ITEM_NOT_OWNED, "nothing to restore");
				}
			} else if (restore) {
				// A failed query at start-up (restore false) is dropped; only a restore hears
				// about it.
				listener.onPurchaseStarted(null, result.getResponseCode(), result.getDebugMessage());
			}
		});
	}

	public void release() {
		billingClient.endConnection();
	}

	@Override
	public void onBillingSetupFinished(BillingResult billingResult) {
		// Nothing in this class reconnects, so after a failed setup no details or purchases load.
		if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			Log.w(TAG, "Billing setup failed: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
			return;
		}
		SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(inappSkus).setType(BillingClient.SkuType.INAPP).build();
		billingClient.querySkuDetailsAsync(params, (result, list) -> {
			// A null list is handled the same way as a failed query.
			if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
				for (SkuDetails details : list) {
					skuDetailsBySku.put(details.getSku(), details);
				}
				skuDetails.postValue(list);
			} else {
				Log.w(TAG, "Product details query failed: " + result.getResponseCode() + " " + result.getDebugMessage());
			}
		});
		// Runs alongside the details query rather than after it, so purchases may be processed
		// before any prices are known.
		queryPurchases(false);
	}

	@Override
	public void onBillingServiceDisconnected() {
		Log.w(TAG, "Billing service disconnected");
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		// OK with a null list takes the else branch, so it is reported through onPurchaseStarted
		// with code OK.
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
			processPurchases(purchases);
		} else {
			// Canceled or failed: the store does not say which product, so sku is null.
			listener.onPurchaseStarted(null, billingResult.getResponseCode(), billingResult.getDebugMessage());
		}
	}

	private void processPurchases(List<Purchase> purchases) {
		List<String> owned = new ArrayList<>();
		for (final Purchase purchase : purchases) {
			// Pending purchases are skipped without any report and are not counted as owned.
			if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
				continue;
			}
			// A bad signature is reported once for each sku in the order, and the purchase is
			// neither owned nor acknowledged.
			if (!isSignatureValid(purchase)) {
				Log.w(TAG, "Purchase signature is not valid for the licence key");
				for (String sku : purchase.getSkus()) {
					listener.onPurchaseStarted(sku, BillingClient.BillingResponseCode.ERROR, "invalid signature");
				}
				continue;
			}
			// Counted as owned before acknowledgement finishes, so purchasedSkus includes it even
			// if acknowledging then fails.
			owned.addAll(purchase.getSkus());
			if (purchase.isAcknowledged()) {
				for (String sku : purchase.getSkus()) {
					listener.onPurchaseUpdated(sku, purchase.getPurchaseState(), purchase.getSignature());
				}
			} else {
				AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
				// The reply comes later, after purchasedSkus has already been posted below; the
				// lambda captures purchase, which is why the loop variable is final.
				billingClient.acknowledgePurchase(params, result -> {
					for (String sku : purchase.getSkus()) {
						if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
							listener.onPurchaseFinished(sku, purchase.getPurchaseState(), purchase.getSignature(), purchase);
						} else {
							listener.onPurchaseStarted(sku, result.getResponseCode(), result.getDebugMessage());
						}
					}
				});
			}
		}
		// Posted even when empty, so observers also see an empty owned list.
		purchasedSkus.postValue(owned);
	}

	/** The order JSON must carry a SHA1withRSA signature made with the key the licence key is the public half of. */
	private boolean isSignatureValid(Purchase purchase) {
		try {
			// The key is decoded and parsed again on each call, once per purchase.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(licenseKey, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8));
			// A missing key or text that is not Base64 throws, ends in the catch and counts as
			// invalid.
			return verifier.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
		} catch (Exception e) {
			// Only the kind of failure is logged, never the key.
			Log.w(TAG, "Purchase signature check failed: " + e.getClass().getSimpleName());
			return false;
		}
	}
}
