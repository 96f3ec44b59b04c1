/*
 * STAND-IN: the app store's in-app billing client is not available here. This package is a plain
 * stand-in with only the members the app calls; it always answers "unpaid".
 */
package com.obtenia.httplistenerfortasker.billing;

public interface OnIabSetupFinishedListener {
    void onIabSetupFinished(IabResult result);
}
