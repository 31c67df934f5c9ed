/*
 * Answers device questions for the app. Static methods report whether the build is debuggable and
 * give a coarse network code. Screen width and dp-to-pixel conversion come from a lazily created
 * shared instance that keeps the Context from its first creation.
 */
package com.brametra.videocpature.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class DeviceInfo
{
    /**
     * Created on the first getInstance call and never replaced in this class, so its context is
     * always the one from that first call.
     */
    private static DeviceInfo instance;
    private Context context;


    private DeviceInfo(Context context)
    {
        this.context = context;
    }

    public static boolean isDebuggable(Context context)
    {
        // FLAG_DEBUGGABLE is set in the application flags when the manifest marks the app as
        // debuggable.
        return (0 != (context.getApplicationInfo().flags
                & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    public static DeviceInfo getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new DeviceInfo(context);
        }
        return instance;
    }

    // network type
    public static int getNetworkType(Context mContext)
    {
        // Returns 0 when there is no active, available network, and 1 when Wi-Fi is connected or
        // connecting. Otherwise it returns 5, which is assigned first and only overwritten by the
        // Wi-Fi check.
        int netType = 0;
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null)
        {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isAvailable())
            {
                NetworkInfo wifiInf = connectivityManager
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                // 當前使用2G/3G網絡
                netType = 5;
                if (wifiInf != null)
                {
                    NetworkInfo.State state = wifiInf.getState();
                    if (null != state && (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING))
                    {
                        // 當前使用無線網絡
                        netType = 1;
                    }
                }
            }
        }

        return netType;
    }

    public int getScreenWidth()
    {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return displayMetrics.widthPixels;
    }

    public int dpToPx(float dp)
    {
        Resources mResources = context.getResources();
        // applyDimension multiplies by the display density, and the cast truncates: 10 dp at
        // density 2.75 is 27.5, which gives 27.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mResources.getDisplayMetrics());
    }

    @Deprecated
    public int dpToPx(int dp)
    {
        // Widens to float and defers to the float overload, so both overloads give the same pixel
        // count.
        return dpToPx((float) dp);
    }

    public void reset()
    {

    }
}
