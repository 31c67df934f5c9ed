/*
 * Drives the settings screen the way a user would and checks that VideoSettings, read through its
 * singleton, follows each choice. The defaults are read first. The screen is then opened from the
 * home toolbar menu, PreferenceActivity is built from the captured intent, and SettingsFragment is
 * found in the content frame. Video quality is changed through its list dialog and video size
 * through setValue. The same settings object is asserted before and after, so its getters must
 * reflect choices made after it was obtained.
 */
package com.brametra.videocpature;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.eversince.gamers.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {

    /** Job 14: the settings screen's quality and size choices are what VideoSettings reads; unset ones fall back to the defaults. */
    @Test
    public void settingsScreenSetsWhatVideoSettingsReads() {
        GamersHomeActivity home = startHome();
        VideoSettings settings = VideoSettings.getInstance(app);
        // Defaults are checked before the screen opens, so the later 3,000,000 bitrate can only
        // come from the choice made below.
        assertEquals(1800000, settings.getVideoBitrate());
        assertTrue(settings.isAudioRecordEnabled());
        assertTrue(settings.isLandscapeMode());
        assertTrue(settings.isPlayerEnabled());
        assertFalse(settings.isVibrateEnabled());

        Toolbar toolbar = home.findViewById(R.id.toolbar);
        // Selecting the item only asks for an activity. Robolectric records the intent instead of
        // launching it, so the test reads it back and builds PreferenceActivity itself.
        home.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_settings));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(PreferenceActivity.class.getName(), intent.getComponent().getClassName());
        PreferenceActivity screen = Robolectric.buildActivity(PreferenceActivity.class, intent).setup().get();
        idle();

        // The fragment sits in android.R.id.content, the activity's root content frame, so it is
        // looked up there.
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(fragment instanceof SettingsFragment);
        ListPreference quality = (ListPreference) fragment.findPreference(app.getString(R.string.video_quality_key));
        String[] labels = {app.getString(R.string.quality_super_high), app.getString(R.string.quality_medium_high),
                app.getString(R.string.quality_high), app.getString(R.string.quality_medium), app.getString(R.string.quality_low)};
        // Entries are CharSequence, so they are turned into Strings before comparing. The order,
        // from super high down to low, is part of what is checked.
        assertArrayEquals(labels, Arrays.stream(quality.getEntries()).map(CharSequence::toString).toArray());

        ListView list = fragment.getView().findViewById(android.R.id.list);
        // The row is found by identity in the list adapter because its position depends on where
        // the preference sits on the screen. Clicking that row opens the ListPreference dialog.
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == quality) {
                row = i;
            }
        }
        list.performItemClick(null, row, row);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Index 2 is the third entry, quality_high, matching labels[2].
        dialog.getListView().performItemClick(null, 2, 2);
        // ListPreference posts this dismiss on the dialog decor view, which Robolectric never runs.
        dialog.dismiss();
        idle();
        // The stored value equals the label, so this list's entry values are the same strings as
        // its entries. A quality_high choice gives a 3,000,000 bitrate.
        assertEquals(labels[2], quality.getValue());
        assertEquals(3000000, settings.getVideoBitrate());

        ListPreference size = (ListPreference) fragment.findPreference(app.getString(R.string.video_dimension_key));
        // setValue stores the value without going through the dialog. The asserts show "1280 x
        // 720" is read as width 1280 and height 720.
        size.setValue("1280 x 720");
        assertEquals(1280, settings.getVideoWidth());
        assertEquals(720, settings.getVideoHeight());
    }
}
