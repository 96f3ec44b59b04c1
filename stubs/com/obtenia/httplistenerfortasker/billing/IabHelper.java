/*
 * STAND-IN: the app store's in-app billing client is not available here. This package is a plain
 * stand-in with only the members the app calls; it always answers "unpaid".
 */
package com.obtenia.httplistenerfortasker.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

/**
 * Like the store's client it answers later, on the main thread, never inside the call: setup
 * succeeds, the inventory holds no purchase and every purchase flow fails.
 */
public class IabHelper {
    /** The response a purchase flow ends with here: the item is unavailable. */
    private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLogging = false;

    /**
     * Ignores the context and key, which the real helper keeps to bind the billing service and
     * check signatures.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        log("setup");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        log("query inventory");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), new Inventory());
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
            final OnIabPurchaseFinishedListener listener, String extraData) {
        log("purchase flow for " + sku);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE,
                        "No store here: the item is unavailable."), null);
            }
        });
    }

    /**
     * Always false, where the real helper returns true for its own purchase flow's request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        mainHandler.removeCallbacksAndMessages(null);
    }

    private void log(String message) {
        if (debugLogging) {
            Log.d("IabHelper", "stand-in: " + message);
        }
    }
}
