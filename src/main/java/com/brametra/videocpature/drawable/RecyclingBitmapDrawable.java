package com.brametra.videocpature.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A BitmapDrawable that recycles its bitmap once it is no longer displayed or loading.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {

	private int viewCount;
	private int loadCount;
	private boolean recycleEnabled;

	/**
	 * Shows the bitmap at the density of the given resources.
	 */
	public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
	}

	/**
	 * Recycles only when no view or load still holds the bitmap, recycling is enabled and the
	 * bitmap is not already recycled.
	 */
	private synchronized void recycleIfUnused() {
		if (viewCount <= 0 && loadCount <= 0 && recycleEnabled && isBitmapValid()) {
			getBitmap().recycle();
		}
	}

	private synchronized boolean isBitmapValid() {
		Bitmap b = getBitmap();
		return b != null && !b.isRecycled();
	}

	/**
	 * Each true call should be matched by one false call so the count returns to zero.
	 */
	public void setDisplayed(boolean displayed) {
		synchronized (this) {
			if (displayed) {
				viewCount++;
			} else {
				viewCount--;
			}
		}
		recycleIfUnused();
	}

}
