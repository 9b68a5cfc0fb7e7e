// Stand-in for Google Play Billing Library: the client of the Play store. It answers unpaid: it connects,
// gives each asked product a price, owns no purchases, and every purchase flow ends with USER_CANCELED.
// Only a test's own call, completePurchaseForTest(sku), reports a purchase; that purchase carries no valid
// signature, so the app's own check with its licence key decides on it. Answers come on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ERROR = 6;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    /** Price the stand-in gives a product that has no price set with setPriceForTest: 0.99 USD. */
    private static final long DEFAULT_PRICE_MICROS = 990000L;
    private static final Map<String, Long> prices = new HashMap<>();
    /**
     * One currency for every product, set by the last setPriceForTest call, where Play reports a
     * currency per product.
     */
    private static String currency = "USD";
    private static BillingClient lastClient = null;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler main = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
        lastClient = this;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Ignored here; Play Billing needs this call before build.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        main.post(() -> listener.onBillingSetupFinished(ok()));
    }

    /**
     * Does nothing, while Play Billing's endConnection closes the client's store connection.
     */
    public void endConnection() {
    }

    /**
     * The type is ignored and every asked sku gets details, even one unknown to the store, which
     * Play Billing leaves out of the list.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        final List<SkuDetails> list = new ArrayList<>();
        for (String sku : params.skus) {
            Long micros = prices.get(sku);
            list.add(new SkuDetails(sku, micros != null ? micros : DEFAULT_PRICE_MICROS, currency));
        }
        main.post(() -> listener.onSkuDetailsResponse(ok(), list));
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        main.post(() -> listener.onQueryPurchasesResponse(ok(), Collections.emptyList()));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        main.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled (store stand-in)"), null));
        return ok();
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        main.post(() -> listener.onAcknowledgePurchaseResponse(ok()));
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /** For tests only: the price the store gives a product, in millionths of the currency unit. */
    public static void setPriceForTest(String sku, long priceAmountMicros, String currencyCode) {
        prices.put(sku, priceAmountMicros);
        currency = currencyCode;
    }

    /**
     * For tests only: the last client built reports a purchase of sku to its listener. The purchase has no
     * signature; the app's signature check decides whether it counts.
     */
    public static void completePurchaseForTest(String sku) {
        final BillingClient client = lastClient;
        final Purchase purchase = new Purchase(sku, "{\"productId\":\"" + sku + "\",\"purchaseState\":0}", "", "test-token-" + sku);
        client.main.post(() -> client.purchasesUpdatedListener.onPurchasesUpdated(ok(), Collections.singletonList(purchase)));
    }
}
