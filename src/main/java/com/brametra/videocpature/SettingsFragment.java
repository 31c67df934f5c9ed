/*
 * Builds the settings screen from the preference XML and fills two list preferences with values
 * computed at runtime. onCreate loads the XML and looks up both preferences. onActivityCreated,
 * which needs the activity's display, then fills in their choices, so the two must run in that
 * order. VideoSettings later reads the stored strings back.
 */
package com.brametra.videocpature;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.util.DisplayMetrics;
import android.view.Display;

import com.eversince.gamers.R;

/**
 * Fragment for settings page
 */
public class SettingsFragment extends PreferenceFragment {

    ListPreference videoDimensionPref;
    ListPreference videoQualityPref;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Null when the XML has no preference under that key, in which case this section is
        // skipped.
        if (videoDimensionPref != null) {
            Display d = getActivity().getWindowManager().getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            d.getRealMetrics(dm);
            int displayWidth = dm.widthPixels;
            int displayHeight = dm.heightPixels;

            // Offers full, half and third of the real screen size as "W x H" strings, using
            // integer division. A 1080 x 1920 display gives "1080 x 1920", "540 x 960" and "360 x
            // 640". VideoSettings splits these on "x" to parse them back.
            String [] scales = new String[3];
            for (int i = 0; i < scales.length; i++) {
                scales[i] = String.format("%d x %d", displayWidth/(i+1),
                        displayHeight/(i+1));
            }

            videoDimensionPref.setEntries(scales);
            videoDimensionPref.setEntryValues(scales);
            // A width of 0 means no dimension is stored yet, so the full-screen size is selected.
            if (VideoSettings.getInstance(getActivity()).getVideoWidth() == 0) {
                videoDimensionPref.setValue(scales[0]);
            }

            videoDimensionPref.setDefaultValue(scales[0]);
        }

        if (videoQualityPref != null) {
            String [] qualities = new String []{getResources().getString(R.string.quality_super_high),
                    getResources().getString(R.string.quality_medium_high),
                    getResources().getString(R.string.quality_high),
                    getResources().getString(R.string.quality_medium),
                    getResources().getString(R.string.quality_low)};

            videoQualityPref.setEntries(qualities);
            videoQualityPref.setEntryValues(qualities);
            // VideoSettings returns 1800000 both for the medium label and when no label is stored
            // or matched, so in either case qualities[3], the medium label, is selected.
            // VideoSettings compares labels rather than positions, so the order of this array does
            // not affect lookups.
            if (VideoSettings.getInstance(getActivity()).getVideoBitrate() == 1800000) {
                videoQualityPref.setValue(qualities[3]);
            }

            videoQualityPref.setDefaultValue(qualities[3]);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preference);

        videoDimensionPref = (ListPreference) findPreference(getResources().getString(R.string.video_dimension_key));
        videoQualityPref = (ListPreference) findPreference(getResources().getString(R.string.video_quality_key));
    }

}
