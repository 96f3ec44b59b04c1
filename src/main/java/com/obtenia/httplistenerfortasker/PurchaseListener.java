/*
 * Updates the licence state after a purchase flow. An already-owned response, or a successful
 * purchase of the licence product, sets HttpListenerUtil.checkState to YES and refreshes
 * MainActivity. Any other failure is only logged. Nothing happens once the activity has dropped
 * its billingHelper.
 */
package com.obtenia.httplistenerfortasker;

import android.widget.Toast;

import com.obtenia.httplistenerfortasker.billing.IabResult;
import com.obtenia.httplistenerfortasker.billing.OnIabPurchaseFinishedListener;
import com.obtenia.httplistenerfortasker.billing.Purchase;

final class PurchaseListener implements OnIabPurchaseFinishedListener {
    private MainActivity activity;

    PurchaseListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        HttpListenerUtil.logVerbose("_Main", "Purchase finished: " + result + ", purchase: " + purchase);
        if (this.activity.billingHelper != null) {
            // response 7: item already owned
            if (result.getResponse() == 7) {
                HttpListenerUtil.logVerbose("_Main", "Cannot purchase as already owned. Good enough.");
                HttpListenerUtil.checkState = CheckState.YES;
                this.activity.updateInterface();
            } else if (result.isFailure()) {
                HttpListenerUtil.logVerbose("_Main", "Error purchasing: ".concat(String.valueOf(result)));
            } else {
                HttpListenerUtil.logVerbose("_Main", "Purchase successful.");
                // A successful purchase of any other product leaves the state unchanged and shows
                // no message.
                if (purchase.getSku().equals("license_for_http_listener_for_tasker")) {
                    HttpListenerUtil.logVerbose("_Main", "Purchase is licensed");
                    HttpListenerUtil.checkState = CheckState.YES;
                    this.activity.updateInterface();
                    // Duration 0 is Toast.LENGTH_SHORT. Only a new purchase shows the thanks
                    // message; an already-owned one does not.
                    Toast.makeText(this.activity, this.activity.getString(R.string.thanks_for_purchase), 0).show();
                }
            }
        }
    }
}
