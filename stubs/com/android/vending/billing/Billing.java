// Stand-in for Google Play billing (in-app purchases through the app store). There is no store
// here: every purchase is refused as unpaid. Only test code sets paid.
package com.android.vending.billing;

public class Billing {
    /** Set to true by test code only. */
    public static boolean paid;

    /** Buys one sku; returns the store's order id, or null when the purchase is refused as unpaid. */
    public static String buy(String sku) {
        return paid ? sku + "." + System.currentTimeMillis() : null;
    }
}
