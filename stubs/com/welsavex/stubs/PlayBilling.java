package com.welsavex.stubs;

import android.app.Activity;

/**
 * Stand-in for Google Play Billing (no store here): a purchase never completes, and pro counts as
 * bought only after a test's own call to setProBoughtForTest.
 */
public final class PlayBilling {
    private static volatile boolean proBought;

    private PlayBilling() {
    }

    /** Starts the purchase of pro; true if it completed. */
    public static boolean purchasePro(Activity activity) {
        return false;
    }

    public static boolean isProBought() {
        return proBought;
    }

    public static void setProBoughtForTest(boolean bought) {
        proBought = bought;
    }
}
