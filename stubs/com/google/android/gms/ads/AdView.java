// Stand-in for the ads SDK's AdView. A plain stand-in for this build: no ad is ever fetched, so
// the view stays empty and takes no height.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

/**
 * Banner view. It remembers its size and unit id and logs the load request.
 */
public class AdView extends View {

    private static final String TAG = "AdView";

    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Logs the request; nothing is loaded.
     */
    public void loadAd(AdRequest request) {
        // Logs null for an unset size or unit id, where the SDK throws IllegalStateException.
        Log.i(TAG, "loadAd " + adSize + " " + adUnitId + ": no ad in this build");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Empty: full width, no height.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(0, heightMeasureSpec));
    }
}
