/*
 * Wraps an IabHelper for the single licence product. The constructor starts billing setup with
 * this object as the callback. A successful setup starts an asynchronous inventory query that
 * reports to the supplied listener, and only then does isReady turn true. launchPurchase and
 * handleActivityResult go straight to the helper. dispose releases the helper, so every later
 * readiness check fails.
 */
package com.obtenia.httplistenerfortasker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.obtenia.httplistenerfortasker.billing.IabHelper;
import com.obtenia.httplistenerfortasker.billing.IabResult;
import com.obtenia.httplistenerfortasker.billing.OnIabPurchaseFinishedListener;
import com.obtenia.httplistenerfortasker.billing.OnIabSetupFinishedListener;
import com.obtenia.httplistenerfortasker.billing.QueryInventoryFinishedListener;

class BillingHelper implements OnIabSetupFinishedListener {
    private IabHelper iabHelper = null;
    private boolean setupSuccessful = false;
    private Context context = null;
    private QueryInventoryFinishedListener inventoryListener = null;

    /**
     * Setup starts before the constructor returns, so onIabSetupFinished may arrive at any later
     * point while this object is alive.
     */
    BillingHelper(Context context, QueryInventoryFinishedListener queryInventoryFinishedListener) {
        this.inventoryListener = queryInventoryFinishedListener;
        this.context = context;
        this.iabHelper = new IabHelper(context, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        this.iabHelper.enableDebugLogging(true);
        this.iabHelper.startSetup(this);
    }

    /**
     * When the helper was built with a context that is not an Activity, this does nothing and the
     * listener is never called.
     */
    final void launchPurchase(OnIabPurchaseFinishedListener listener) {
        // a purchase flow can only be started from an activity
        if (this.context instanceof Activity) {
            this.iabHelper.launchPurchaseFlow((Activity) this.context, "license_for_http_listener_for_tasker", "inapp", 10001, listener, "");
        }
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
        HttpListenerUtil.logVerbose("_BillingHelper", "IAB Setup finished.");
        if (result.isSuccess()) {
            if (this.iabHelper != null) {
                HttpListenerUtil.logVerbose("_BillingHelper", "IAB Setup successful. Querying inventory.");
                this.iabHelper.queryInventoryAsync(false, null, this.inventoryListener);
                this.setupSuccessful = true;
                return;
            }
            return;
        }
        HttpListenerUtil.logVerbose("_BillingHelper", "Problem setting up in-app billing: ".concat(String.valueOf(result)));
        this.setupSuccessful = false;
    }

    /**
     * True only between a successful setup and a call to dispose.
     */
    final boolean isReady() {
        return this.iabHelper != null && this.setupSuccessful;
    }

    final boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return this.iabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Can be called more than once, because the null check skips disposing a helper that is
     * already gone.
     */
    final void dispose() {
        if (this.iabHelper != null) {
            this.iabHelper.dispose();
        }
        this.iabHelper = null;
        this.setupSuccessful = false;
    }
}
