// Stand-in for Google Play Billing Library: a purchase as the store reports it (order JSON and its signature).
package com.android.billingclient.api;

import java.util.ArrayList;

public class Purchase {
    public @interface PurchaseState {
        int PURCHASED = 1;
    }

    private final String originalJson;
    private final String signature;
    private final ArrayList<String> skus = new ArrayList<>();
    private final String purchaseToken;

    Purchase(String sku, String originalJson, String signature, String purchaseToken) {
        this.skus.add(sku);
        this.originalJson = originalJson;
        this.signature = signature;
        this.purchaseToken = purchaseToken;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public ArrayList<String> getSkus() {
        return skus;
    }

    /**
     * Always PURCHASED here and never acknowledged below, where Play reports each purchase's real
     * state.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return false;
    }
}
