/*
 * Turns the result of the startup inventory query into the app's licence state. A failed query
 * shows a dialog and leaves HttpListenerUtil.checkState unchanged. A successful one sets it to YES
 * or NO and refreshes MainActivity's interface. Results that arrive after the activity has dropped
 * its billingHelper are ignored.
 */
package com.obtenia.httplistenerfortasker;

import android.app.AlertDialog;

import com.obtenia.httplistenerfortasker.billing.IabResult;
import com.obtenia.httplistenerfortasker.billing.Inventory;
import com.obtenia.httplistenerfortasker.billing.QueryInventoryFinishedListener;

final class LicenseInventoryListener implements QueryInventoryFinishedListener {
    private MainActivity activity;

    LicenseInventoryListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        HttpListenerUtil.logVerbose("_Main", "Query inventory finished.");
        if (this.activity.billingHelper != null) {
            if (result.isFailure()) {
                HttpListenerUtil.logVerbose("_Main", "Failed to query inventory: ".concat(String.valueOf(result)));
                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                builder.setMessage(this.activity.getString(R.string.noLicenseCheck));
                builder.setTitle(R.string.app_name);
                builder.create().show();
                return;
            }
            HttpListenerUtil.logVerbose("_Main", "Query inventory was successful.");
            // A purchase record alone is not enough. If one exists, isLicensed is overwritten with
            // whether its state is still 0, so a refunded purchase yields NO.
            boolean isLicensed = inventory.hasPurchase("license_for_http_listener_for_tasker");
            if (isLicensed) {
                // purchase state 0 means the purchase is still valid
                boolean isLicensed2 = inventory.getPurchase("license_for_http_listener_for_tasker").getPurchaseState() == 0;
                StringBuilder append = new StringBuilder("Is licensed: ");
                // The log text defaults to the cancelled wording and switches for a valid
                // purchase, giving for example "Is licensed: currently".
                String str = "but is now canceled or refunded";
                if (isLicensed2) {
                    str = "currently";
                }
                HttpListenerUtil.logVerbose("_Main", append.append(str).toString());
                isLicensed = isLicensed2;
            }
            // NO covers both having no purchase and having a cancelled one.
            CheckState checkState = CheckState.NO;
            if (isLicensed) {
                checkState = CheckState.YES;
            }
            HttpListenerUtil.checkState = checkState;
            this.activity.updateInterface();
            HttpListenerUtil.logVerbose("_Main", "Initial inventory query finished - Is licensed: ".concat(String.valueOf(isLicensed)));
        }
    }
}
