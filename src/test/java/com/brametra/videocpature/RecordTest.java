/*
 * Tests recording from the home screen. The first test follows the toolbar record action through
 * the settings dialog and the screen-capture request, feeds back a grant, and checks the extras of
 * the RecordService start intent. It then ends the service and checks that home comes back to the
 * front and the recording count goes up. The second test repeats simulated completions to check
 * when the rating prompt appears. Counts and prompt state live in the "times" shared preferences,
 * which both tests read.
 */
package com.brametra.videocpature;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.eversince.gamers.R;
import com.eversince.recordlibrary.service.RecordService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecordTest extends AppTest {

    /**
     * Job 3: record action, settings dialog, capture grant, RecordService with the settings, a
     * refused second request, and the completion broadcast bringing home back and counting.
     */
    @Test
    public void recordStartsServiceAndCompletes() {
        GamersHomeActivity home = startHome();
        // The record item is taken from the toolbar menu and passed straight to
        // onOptionsItemSelected, as a tap would.
        home.onOptionsItemSelected(((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_record));
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.landscape_record),
                ((TextView) settings.findViewById(R.id.orien_choose)).getText().toString());
        assertEquals(app.getString(R.string.open),
                ((TextView) settings.findViewById(R.id.enable_audio)).getText().toString());
        ((AppCompatCheckBox) settings.findViewById(R.id.enable_default)).setChecked(true);
        settings.findViewById(R.id.upload).performClick();
        assertTrue(RecordSettingDialogDisabled());

        ShadowActivity.IntentForResult capture = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(GamersHomeActivity.REQUEST_CODE_SCREEN_CAPTURE, capture.requestCode);
        // An activity started for result is also queued as a started activity, so both queues hold
        // the same capture intent.
        assertEquals(capture.intent, shadowOf(home).getNextStartedActivity());
        Intent grant = new Intent("grant");
        // The grant comes back with RESULT_OK and is forwarded to the service unchanged under
        // com.record.data.intent.
        shadowOf(home).receiveResult(capture.intent, Activity.RESULT_OK, grant);
        Intent start = shadowOf(home).getNextStartedService();
        assertEquals(RecordService.class.getName(), start.getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, start.getIntExtra("com.record.result", 0));
        assertEquals(grant, start.getParcelableExtra("com.record.data.intent"));
        // With the dialog left at its defaults, the service gets the save_dir folder, quality
        // 1800000 and audio turned on.
        assertEquals(app.getString(R.string.save_dir), start.getStringExtra("key_video_dir"));
        assertEquals(1800000, start.getIntExtra("key_video_quality", 0));
        assertTrue(start.getBooleanExtra("key_need_audio", false));

        home.onOptionsItemSelected(((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_record));
        // A second request while recording is refused with a toast and starts no new capture
        // request.
        assertEquals(app.getString(R.string.record_already_start), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());

        ServiceController<RecordService> recorder = Robolectric.buildService(RecordService.class, start)
                .create().startCommand(0, 1);
        // Destroying the service stands for the end of a recording; afterwards home must come to
        // the front, count one recording and clear its recording flag.
        recorder.destroy();
        idle();
        Intent front = shadowOf(home).getNextStartedActivity();
        // The flags are compared exactly, so no other flag may be added to the intent.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, front.getFlags());
        assertEquals(1, times().getInt("record_times", 0));
        assertFalse(home.recording);
    }

    /** Job 3 rule: the rating prompt from the 2nd recording, once a day, never after rating. */
    @Test
    public void ratingPromptRules() {
        GamersHomeActivity home = startHome();
        complete(home);
        // The first completion never prompts.
        assertNull(ShadowDialog.getLatestDialog());

        complete(home);
        android.support.v7.app.AlertDialog prompt = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // From the second completion the prompt appears; declining it does not change the count.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, times().getInt("record_times", 0));

        ShadowDialog.reset();
        // A third completion on the same day shows nothing, because the prompt is shown at most
        // once a day.
        complete(home);
        assertNull(ShadowDialog.getLatestDialog());

        // Setting lastShowTime to 0 moves the last prompt far into the past, so the daily limit
        // passes.
        times().edit().putLong("lastShowTime", 0).apply();
        complete(home);
        prompt = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting stores rated and opens the store page.
        assertTrue(times().getBoolean("rated", false));
        assertEquals("market://details?id=com.eversince.gamers",
                shadowOf(home).getNextStartedActivity().getDataString());

        ShadowDialog.reset();
        times().edit().putLong("lastShowTime", 0).apply();
        complete(home);
        // Once rated, no prompt appears even when the daily limit is cleared.
        assertNull(ShadowDialog.getLatestDialog());
    }

    private void complete(GamersHomeActivity home) {
        // Sets the recording flag first, as after a real capture grant, so the broadcast counts as
        // the end of a recording. The trailing getNextStartedActivity removes the bring-to-front
        // intent so later checks see only new starts.
        home.recording = true;
        app.sendBroadcast(new Intent("com.record.complete"));
        idle();
        shadowOf(home).getNextStartedActivity();
    }

    private SharedPreferences times() {
        // Mode 0 is Context.MODE_PRIVATE.
        return app.getSharedPreferences("times", 0);
    }

    private boolean RecordSettingDialogDisabled() {
        return com.brametra.videocpature.ui.RecordSettingDialog.isDialogDisabled(app);
    }
}
