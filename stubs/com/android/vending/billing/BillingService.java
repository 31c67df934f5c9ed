// A plain stand-in for the store's billing service, which can't be had here; it answers unpaid.
package com.android.vending.billing;

import android.app.Activity;

/**
 * Takes a purchase and answers at once, on the caller's thread, with the paid flag.
 */
public class BillingService {

	private static boolean paid = false;

	private BillingService() {
	}

	/**
	 * Told whether the purchase was paid.
	 */
	public interface PurchaseListener {
		void onPurchaseResult(boolean paid);
	}

	/**
	 * Answers listener with the paid flag, false unless a test set it.
	 */
	public static void purchase(Activity activity, String productId, PurchaseListener listener) {
		if (listener != null) {
			listener.onPurchaseResult(paid);
		}
	}

	/**
	 * Only a test's own call may set this; the app never calls it.
	 */
	public static void setPaidForTest(boolean paid) {
		BillingService.paid = paid;
	}
}
