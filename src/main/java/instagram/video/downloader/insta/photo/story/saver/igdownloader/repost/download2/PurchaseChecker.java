/*
 * Decides whether the user holds a premium product by querying the billing client for in-app
 * purchases and subscriptions, and turns billing response codes into display strings.
 * checkPurchases starts both asynchronous queries, and each callback sets its own one-element
 * flag. It then blocks on a latch until both callbacks have counted down before it reads the
 * flags. The combined answer goes to AppPreferencesManager.checkPurchaseStatus and is returned as
 * 1 or 2. Because the calling thread blocks, the callbacks must be delivered on another thread.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class PurchaseChecker {
    /**
     * Returns 1 when at least one listed product is purchased and acknowledged, otherwise 2.
     * Example: an acknowledged weekly subscription and no lifetime purchase leave isInAppPurchased
     * false and isSubscriptionPurchased true, so true is stored and 1 is returned. A lifetime
     * purchase that is still pending leaves both flags false and gives 2.
     */
    public static int checkPurchases(BillingClient billingClient, Context context) {

        // These are one-element arrays because the anonymous listeners can capture only
        // effectively final locals, yet they must write a result back.
        boolean[] isInAppPurchased = {false};
        boolean[] isSubscriptionPurchased = {false};

        // Product ids come from string resources, and a purchase counts only if its id is in the
        // list that matches its query type.
        List<String> listSubscriptions = new ArrayList<>();
        listSubscriptions.add(context.getString(R.string.sku_premium_weekly));
        listSubscriptions.add(context.getString(R.string.sku_premium_yearly));

        List<String> listInAppPurchases = new ArrayList<>();
        listInAppPurchases.add(context.getString(R.string.sku_premium_lifetime));

        QueryPurchasesParams inAppPurchases = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        QueryPurchasesParams subscriptions = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();

        // Waits for both the in-app and the subscription queries
        CountDownLatch latch = new CountDownLatch(2);

        // Both queries start before the wait, so they run at the same time. The order of their
        // callbacks does not matter, because each one writes only its own flag.
        billingClient.queryPurchasesAsync(inAppPurchases, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult r, List<Purchase> list) {
                // The outcome rests on the list alone. A null or empty list leaves the flag false
                // but still counts the latch down below.
                if (list != null && !list.isEmpty()) {
                    for (Purchase purchase : list) {
                        // Only the first product id of each purchase is checked. The purchase must
                        // be both PURCHASED and acknowledged; a pending or unacknowledged one is
                        // passed over and the loop keeps looking.
                        if (listInAppPurchases.contains(purchase.getProducts().get(0))) {
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && purchase.isAcknowledged()) {
                                isInAppPurchased[0] = true;
                                break;
                            }
                        }
                    }
                }
                // Counting down on every path is what lets await return. A callback that skipped
                // this would leave the caller blocked.
                latch.countDown();
            }
        });

        billingClient.queryPurchasesAsync(subscriptions, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult r, List<Purchase> list) {
                if (list != null && !list.isEmpty()) {
                    for (Purchase purchase : list) {
                        if (listSubscriptions.contains(purchase.getProducts().get(0))) {
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && purchase.isAcknowledged()) {
                                isSubscriptionPurchased[0] = true;
                                break;
                            }
                        }
                    }
                }
                latch.countDown();
            }
        });

        try {
            // countDown and await give a happens-before edge, so the flag writes made in the
            // callbacks are visible here. If the wait is interrupted, the stack trace is printed
            // and the flags are read as they stand, so an unanswered query counts as not
            // purchased.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Either kind of purchase is enough. Only when both flags are false is false stored and 2
        // returned.
        if (!isInAppPurchased[0] && !isSubscriptionPurchased[0]) {
            AppPreferencesManager.checkPurchaseStatus(context, false);
            return 2;
        }
        AppPreferencesManager.checkPurchaseStatus(context, true);

        return 1;
    }

    /**
     * Maps each listed billing response code to a localized message. Any code not listed yields an
     * empty string, not null.
     */
    public static String mapResponseCodeToString(@BillingClient.BillingResponseCode int responseCode, Context context) {
        switch (responseCode) {
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return context.getString(R.string.response_code_billing_unavailable);
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return context.getString(R.string.response_code_developer_error);
            case BillingClient.BillingResponseCode.ERROR:
                return context.getString(R.string.response_code_error);
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return context.getString(R.string.response_code_feature_not_supported);
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return context.getString(R.string.response_code_item_already_owned);
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return context.getString(R.string.response_code_item_not_owned);
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return context.getString(R.string.response_code_item_unavailable);
            case BillingClient.BillingResponseCode.OK:
                return context.getString(R.string.response_code_ok);
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return context.getString(R.string.response_code_service_disconnected);
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                return context.getString(R.string.response_code_service_timeout);
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return context.getString(R.string.response_code_service_unavailable);
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return context.getString(R.string.response_code_user_canceled);
            default:
                return "";
        }
    }
}
