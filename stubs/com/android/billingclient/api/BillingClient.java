// Stand-in for Google Play Billing, which is not served here. It has no products and no purchases:
// every query answers OK with an empty list and the purchase flow answers USER_CANCELED. Only a
// test's own calls (the *ForTest methods) add product details, owned purchases or a purchase the
// next flow delivers. Every listener is answered at once on the calling thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    private static final List<SkuDetails> testSkuDetails = new CopyOnWriteArrayList<>();
    private static final List<Purchase> testInAppPurchases = new CopyOnWriteArrayList<>();
    private static final List<Purchase> testSubsPurchases = new CopyOnWriteArrayList<>();
    private static Purchase nextFlowPurchase;

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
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

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK),
                new ArrayList<>(purchasesOfType(params.getProductType())));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : testSkuDetails) {
            if (details.getType().equals(params.getSkuType()) && params.getSkusList().contains(details.getSku())) {
                found.add(details);
            }
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
    }

    /** The purchase chosen with setNextFlowPurchaseForTest is delivered once; otherwise USER_CANCELED. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase purchase;
        synchronized (BillingClient.class) {
            purchase = nextFlowPurchase;
            nextFlowPurchase = null;
        }
        if (purchase == null) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        } else {
            purchasesOfType(params.getSkuDetails().getType()).add(purchase);
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase));
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    /** Marks the owned purchase with this token acknowledged; ITEM_NOT_OWNED when there is none. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        List<Purchase> owned = new ArrayList<>(testInAppPurchases);
        owned.addAll(testSubsPurchases);
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                purchase.acknowledged = true;
                code = BillingResponseCode.OK;
            }
        }
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(code));
    }

    private static List<Purchase> purchasesOfType(String productType) {
        return ProductType.SUBS.equals(productType) ? testSubsPurchases : testInAppPurchases;
    }

    /** Test hook: product details that querySkuDetailsAsync answers (matched by sku and type). */
    public static void addSkuDetailsForTest(SkuDetails skuDetails) {
        testSkuDetails.add(skuDetails);
    }

    /** Test hook: an owned purchase of ProductType.INAPP or ProductType.SUBS. */
    public static void addPurchaseForTest(String productType, Purchase purchase) {
        purchasesOfType(productType).add(purchase);
    }

    /** Test hook: the next launchBillingFlow delivers this purchase (null: the user cancels). */
    public static synchronized void setNextFlowPurchaseForTest(Purchase purchase) {
        nextFlowPurchase = purchase;
    }

    /** Test hook: forgets every product, purchase and chosen flow answer. */
    public static synchronized void clearForTest() {
        testSkuDetails.clear();
        testInAppPurchases.clear();
        testSubsPurchases.clear();
        nextFlowPurchase = null;
    }
}
