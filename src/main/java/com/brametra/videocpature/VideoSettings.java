/*
 * Process-wide reader of the recording preferences, turning the strings and flags stored by the
 * settings screen into values for recording. Every getter reads the default SharedPreferences when
 * it is called, so a change made in SettingsFragment takes effect on the next call without any
 * refresh. If no context is held, each getter returns its built-in default.
 */
package com.brametra.videocpature;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.eversince.gamers.R;

/**
 * Globlal video preference
 */
public class VideoSettings {

    /**
     * Created lazily by getInstance and shared for the rest of the process.
     */
    private static VideoSettings instance;

    // context used to read preferences
    private Context context;

    // singleton
    private VideoSettings(Context context) {
        this.context = context;
    }

    public static VideoSettings getInstance(Context context) {
        // Only the first caller's context is stored; contexts passed on later calls are ignored.
        if (instance == null) {

            synchronized (VideoSettings.class) {
                if (instance == null) {
                    instance = new VideoSettings(context);
                }
            }
        }

        return instance;
    }

    public boolean isAudioRecordEnabled() {
        if (context != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            return pref.getBoolean(context.getResources().getString(R.string.record_audio_key), true);
        }

        return true;
    }

    public int getVideoWidth() {
        String dimension = "";
        if (context != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            dimension = pref.getString(context.getResources().getString(R.string.video_dimension_key), "");
        }

        // The stored value has the "W x H" form written by SettingsFragment. "540 x 960" splits on
        // "x" into "540 " and " 960", and the trimmed first part gives 540. Returns 0 when nothing
        // is stored, which SettingsFragment treats as not yet chosen.
        if (!TextUtils.isEmpty(dimension)) {
            String [] vals = dimension.split("x");
            if (vals != null && vals.length > 0) {
                return Integer.valueOf(vals[0].trim());
            }
        }

        return 0;
    }

    public int getVideoHeight() {
        String dimension = "";
        if (context != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            dimension = pref.getString(context.getResources().getString(R.string.video_dimension_key), "");
        }

        if (!TextUtils.isEmpty(dimension)) {
            String [] vals = dimension.split("x");
            if (vals != null && vals.length > 0) {
                // Uses the same split as getVideoWidth but takes the second part, so "540 x 960"
                // gives 960.
                return Integer.valueOf(vals[1].trim());
            }
        }

        return 0;
    }

    public boolean isLandscapeMode() {
        if (context != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            // Defaults to true when the key has never been written, as do the audio and player
            // flags.
            return pref.getBoolean(context.getResources().getString(R.string.record_mode_key), true);
        }

        return true;
    }

    public boolean isPlayerEnabled() {
        if (context != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            return pref.getBoolean(context.getResources().getString(R.string.player_key), true);
        }

        return true;
    }

    public boolean isVibrateEnabled() {
        if (context != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            // Unlike the other flags, vibration defaults to false.
            return pref.getBoolean(context.getResources().getString(R.string.vibrate_key), false);
        }

        return false;
    }

    public int getVideoBitrate() {
        if (context != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            String quality = pref.getString(context.getResources().getString(R.string.video_quality_key), "");

            // Compares the stored label with each current quality string and maps it to a fixed
            // bitrate value. An empty or unrecognised label falls through to 1800000, the same
            // value as quality_medium.
            if (!TextUtils.isEmpty(quality)) {
                if (quality.equals(context.getResources().getString(R.string.quality_high)) ) {
                    return 3000000;
                } else if ( quality.equals(context.getResources().getString(R.string.quality_medium)) ) {
                    return 1800000;
                } else if (quality.equals(context.getResources().getString(R.string.quality_low)) ) {
                    return 600000;
                } else if (quality.equals(context.getResources().getString(R.string.quality_medium_high)) ) {
                    return 6000000;
                } else if (quality.equals(context.getResources().getString(R.string.quality_super_high)) ) {
                    return 12000000;
                }
            }
        }

        return 1800000;
    }

}
