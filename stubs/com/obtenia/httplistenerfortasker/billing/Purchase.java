/*
 * STAND-IN: the app store's in-app billing client is not available here. This package is a plain
 * stand-in with only the members the app calls; it always answers "unpaid".
 */
package com.obtenia.httplistenerfortasker.billing;

/** A purchase of one item; state 0 is a valid purchase. The stand-in itself never makes one. */
public class Purchase {
    private final String sku;
    private final int purchaseState;

    /**
     * Takes SKU and state directly; the real Purchase parses them from the store's purchase JSON.
     */
    public Purchase(String sku, int purchaseState) {
        this.sku = sku;
        this.purchaseState = purchaseState;
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    @Override
    public String toString() {
        return "Purchase: " + sku + " (state " + purchaseState + ")";
    }
}
