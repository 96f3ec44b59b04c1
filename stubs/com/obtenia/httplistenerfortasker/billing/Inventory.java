/*
 * STAND-IN: the app store's in-app billing client is not available here. This package is a plain
 * stand-in with only the members the app calls; it always answers "unpaid".
 */
package com.obtenia.httplistenerfortasker.billing;

import java.util.HashMap;
import java.util.Map;

/** The purchases the store knows of. The stand-in's query returns an empty one. */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    /** Only tests call this: the stand-in itself never records a purchase. */
    public void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
