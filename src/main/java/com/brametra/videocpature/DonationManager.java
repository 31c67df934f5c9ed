/*
 * Keeps a single DonationManager whose context is replaced by each non-null context passed to
 * getInstance. showDonation builds an AlertDialog on that context. Its Donate button calls donate,
 * which starts a purchase of the "donation" product through BillingService and toasts thanks or
 * failure from the listener's result.
 */
package com.brametra.videocpature;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.android.vending.billing.BillingService;
import com.eversince.gamers.R;

/**
 * Offers a donation in a dialog and hands the purchase to the billing service.
 */
public class DonationManager {

	private static final String PRODUCT_ID = "donation";

	private static DonationManager instance = null;

	private Context context;

	private DonationManager(Context context) {
		this.context = context;
	}

	/**
	 * Unlike UserManager, the latest context given is kept, because the dialog needs a live
	 * activity.
	 */
	public static synchronized DonationManager getInstance(Context context) {
		if (instance == null) {
			instance = new DonationManager(context);
		} else if (context != null) {
			// A null context keeps the previous one rather than clearing it.
			instance.context = context;
		}
		return instance;
	}

	/**
	 * Shows the donation offer. "Donate" starts the purchase; cancel just closes it.
	 */
	public void showDonation() {
		new AlertDialog.Builder(context)
				.setMessage(R.string.donate_msg)
				.setPositiveButton(R.string.donate, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						donate();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	/**
	 * Hands the purchase to the billing service and tells the user how it went.
	 */
	private void donate() {
		// The context is captured when the purchase starts, so the toast goes to that activity
		// even if getInstance later swaps in another context.
		final Context c = context;
		BillingService.purchase((Activity) c, PRODUCT_ID, new BillingService.PurchaseListener() {
			@Override
			public void onPurchaseResult(boolean paid) {
				Toast.makeText(c, paid ? R.string.donate_thanks : R.string.donate_failed,
						Toast.LENGTH_SHORT).show();
			}
		});
	}
}
