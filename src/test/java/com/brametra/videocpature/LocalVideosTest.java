/*
 * Tests the local videos tab. Each test writes small placeholder files into saveDir() with a
 * chosen size and modification time, seeds upload_info rows for cloud entries, and registers
 * metadata, frames or errors on the Robolectric media retriever. Only after that does it start
 * home, because the list is read when the tab starts and is read again only on the record-complete
 * broadcast. Cards are read from a RecyclerView that list() forces through layout. menu(),
 * confirm() and message() drive the popup and alert dialogs. signUp() and wifi() set up the login
 * and network state that the upload rules check.
 */
package com.brametra.videocpature;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.VideoView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.brametra.videocpature.database.UploadInfoDao;
import com.brametra.videocpature.service.UploadService;
import com.eversince.gamers.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LocalVideosTest extends AppTest {

    /**
     * Milliseconds in a day: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * Taken once per test instance, so every file time and expected date in a test is measured
     * from the same instant.
     */
    private final long now = System.currentTimeMillis();

    private File video(String name, long modified, long size) throws Exception {
        // mkdirs is called first because the save folder may not exist yet in a fresh test
        // environment.
        saveDir().mkdirs();
        File file = new File(saveDir(), name);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // setLength makes a file of exactly the given size with no real video data, so any
            // duration or dimensions have to come from the retriever shadow.
            raf.setLength(size);
        }
        // The modification time is what orders local files in the list, newest first.
        file.setLastModified(modified);
        return file;
    }

    private void row(String name, String url, long uploaded) {
        // Arguments in order: title, cloud id, thumbnail, video URL, duration and sort key. The
        // duration is always "65000" and the sort key is the upload time as a decimal string.
        UploadInfoDao.getInstance(app).insert(name, "id-" + name, "/thumbs/" + name, url, "65000", "" + uploaded);
    }

    private static View tab(GamersHomeActivity home) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeListFragment) {
                // Returns the view of the first HomeListFragment attached to home; if none is
                // attached it throws an AssertionError.
                return f.getView();
            }
        }
        throw new AssertionError("no local videos tab");
    }

    private static RecyclerView list(GamersHomeActivity home) {
        RecyclerView rv = tab(home).findViewById(R.id.video_list);
        // Under Robolectric nothing is laid out on its own. Measuring at an exact 1080 × 20000 and
        // laying out binds view holders for every item in these short lists; without this,
        // findViewHolderForAdapterPosition returns null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        return rv;
    }

    private static View card(GamersHomeActivity home, int position) {
        // The list is laid out again on every call, so the card reflects the adapter's current
        // data. A position that is not bound gives a NullPointerException.
        return list(home).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String date(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        // Calendar months start at 0, hence the +1. Nothing is zero-padded, so the fifth day of
        // the first month ends in "-1-5".
        return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DATE);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int icon(View card) {
        // Compares by the resource id the drawable was created from, which the shadow keeps,
        // rather than by the image itself.
        return shadowOf(((ImageView) card.findViewById(R.id.upload)).getDrawable()).getCreatedFromResId();
    }

    private void menu(GamersHomeActivity home, int position, int item) {
        card(home, position).findViewById(R.id.more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup is never tapped under test, so the item listener is called directly with the
        // chosen menu item.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private AVUser signUp() {
        AVUser user = new AVUser();
        user.setUsername("gamer");
        user.setPassword("secret");
        // The callback is null; idle() lets the background sign-up finish so the user is logged in
        // when the method returns.
        user.signUpInBackground(null);
        idle();
        return user;
    }

    private void wifi() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Both the active network and the TYPE_WIFI entry are set; the network-type rule in
        // RulesTest gives Wi-Fi only when both are connected.
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
    }

    /** Job 4: .mp4 files merged with upload_info rows, newest first, an unreadable one kept; refreshes on record complete. */
    @Test
    public void localTabListsVideosNewestFirstAndRefreshesOnRecordComplete() throws Exception {
        video("old.mp4", now - 40 * DAY, 16);
        video("new.mp4", now - DAY, 16);
        video("uploaded.mp4", now - 20 * DAY, 16);
        // The .txt file must be left out, so only .mp4 names are listed.
        video("notes.txt", now, 16);
        row("uploaded.mp4", "http://cloud/uploaded.mp4", now - 20 * DAY);
        // gone.mp4 has a row but no file, so it appears as a cloud-only item. uploaded.mp4 has
        // both and counts once, which gives 4 items: new, uploaded, gone, old.
        row("gone.mp4", "http://cloud/gone.mp4", now - 30 * DAY);
        // Reading old.mp4 throws; the item must still be listed and the file must not be deleted.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(saveDir() + "/old.mp4"),
                new IllegalArgumentException("unreadable"));

        GamersHomeActivity home = startHome();
        RecyclerView rv = list(home);
        // Items sort by key, largest first: now−1 day, now−20, now−30, now−40.
        assertEquals(4, rv.getAdapter().getItemCount());
        assertEquals(date(now - DAY), text(card(home, 0), R.id.date));
        // A local file with no row shows the upload icon, and one with a matching row shows
        // cloud-done.
        assertEquals(R.drawable.ic_cloud_upload_white_48dp, icon(card(home, 0)));
        assertEquals(date(now - 20 * DAY), text(card(home, 1), R.id.date));
        assertEquals(R.drawable.ic_cloud_done_white_48dp, icon(card(home, 1)));
        assertEquals(date(now - 30 * DAY), text(card(home, 2), R.id.date));
        // The duration comes from the row: 65000 ms is 65 s, which is 1 minute 5 seconds, shown as
        // "01:05".
        assertEquals("01:05", text(card(home, 2), R.id.video_length));
        assertEquals(date(now - 40 * DAY), text(card(home, 3), R.id.date));
        assertTrue(new File(saveDir(), "old.mp4").exists());

        video("latest.mp4", now, 16);
        // The record-complete broadcast makes the tab reload, so the new file appears at the top
        // and the count goes from 4 to 5.
        app.sendBroadcast(new Intent("com.record.complete"));
        idle();
        assertEquals(5, list(home).getAdapter().getItemCount());
        assertEquals(date(now), text(card(home, 0), R.id.date));
    }

    /** Job 4: the empty view shows when the save folder holds no video. */
    @Test
    public void emptyViewWhenFolderHasNoVideos() throws Exception {
        video("notes.txt", now, 16);
        GamersHomeActivity home = startHome();
        assertEquals(View.VISIBLE, tab(home).findViewById(R.id.empty_view).getVisibility());
    }

    /** Job 5: play opens the built-in player (or an external viewer); landscape; event 103 closes it. */
    @Test
    public void playOpensPlayerWhichClosesOnCompletion() throws Exception {
        File file = video("clip.mp4", now, 16);
        // Width and height are read from the retriever and passed to the player as string extras.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        GamersHomeActivity home = startHome();

        card(home, 0).findViewById(R.id.play).performClick();
        Intent play = shadowOf(home).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(file.getPath(), play.getStringExtra("path"));
        assertEquals("1280", play.getStringExtra("width"));
        assertEquals("720", play.getStringExtra("height"));

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.player_key), false).commit();
        card(home, 0).findViewById(R.id.play).performClick();
        Intent external = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("video/*", external.getType());
        assertEquals(Uri.fromFile(file), external.getData());

        // The player is built from the intent home started, so it gets the same path and size
        // extras.
        VideoPlayActivity player = Robolectric.buildActivity(VideoPlayActivity.class, play).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        VideoView videoView = (VideoView) ((ViewGroup) player.findViewById(R.id.player)).getChildAt(0);
        // The completion listener is called with a null player, so the activity's completion
        // handling must not depend on the player argument.
        shadowOf(videoView).getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
    }

    /** Job 6: a local file is shared as a stream, an uploaded item as its URL. */
    @Test
    public void shareSendsFileStreamOrUrl() throws Exception {
        File file = video("clip.mp4", now, 16);
        row("gone.mp4", "http://cloud/gone.mp4", now - DAY);
        GamersHomeActivity home = startHome();

        card(home, 0).findViewById(R.id.share).performClick();
        // Share goes through a chooser, so the real send intent is the chooser's EXTRA_INTENT.
        Intent local = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, local.getAction());
        assertEquals(Uri.fromFile(file), local.getParcelableExtra(Intent.EXTRA_STREAM));

        // Card 1 is gone.mp4, because its key of now−1 day sorts below clip.mp4 at now.
        card(home, 1).findViewById(R.id.share).performClick();
        Intent cloud = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, cloud.getAction());
        assertEquals("http://cloud/gone.mp4", cloud.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Job 7: rename adds .mp4 and renames the file and its upload_info row. */
    @Test
    public void renameRenamesFileAndRow() throws Exception {
        File file = video("old.mp4", now, 16);
        row("old.mp4", "http://cloud/old.mp4", now);
        GamersHomeActivity home = startHome();

        menu(home, 0, R.id.menu_remane);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.input)).setText("clip");
        confirm();

        assertFalse(file.exists());
        assertTrue(new File(saveDir(), "clip.mp4").exists());
        String name = null;
        // The row is renamed off the main thread, so the test polls up to 50 times, 20 ms apart
        // (about one second), and fails on the assertion if the title never changes.
        for (int i = 0; i < 50 && !"clip.mp4".equals(name); i++) {
            Thread.sleep(20);
            name = UploadInfoDao.getInstance(app).getAll().get(0).getTitle();
        }
        assertEquals("clip.mp4", name);
    }

    /** Job 8: delete removes a local file with its row, and a cloud entry's upload_info row. */
    @Test
    public void deleteRemovesLocalFileAndCloudRow() throws Exception {
        File file = video("clip.mp4", now, 16);
        row("gone.mp4", "http://cloud/gone.mp4", now - DAY);
        GamersHomeActivity home = startHome();

        menu(home, 0, R.id.menu_delete);
        confirm();
        // Deleting the local card removes the file; gone.mp4 then stays as the only item.
        assertFalse(file.exists());
        assertEquals(1, list(home).getAdapter().getItemCount());

        menu(home, 0, R.id.menu_delete);
        confirm();
        // Deleting a cloud-only item removes its upload_info row, leaving none.
        assertTrue(UploadInfoDao.getInstance(app).getAll().isEmpty());
        assertEquals(0, list(home).getAdapter().getItemCount());
    }

    /** Job 9: the file info dialog shows size, length, dimensions, name and folder. */
    @Test
    public void fileInfoShowsFormattedDetails() throws Exception {
        // 1,572,864 bytes is 1.5 × 1,048,576, shown as "1.50M". 3,723,000 ms is 3,723 s, which is
        // 1 h 2 min 3 s, shown as "01:02:03".
        File file = video("clip.mp4", now, 1572864);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3723000");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        GamersHomeActivity home = startHome();

        menu(home, 0, R.id.menu_info);
        View info = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        assertEquals("1.50M", text(info, R.id.txt_size));
        assertEquals("01:02:03", text(info, R.id.txt_length));
        assertEquals("1920 x 1080", text(info, R.id.txt_dimen));
        assertEquals("clip.mp4", text(info, R.id.txt_name));
        assertEquals(saveDir().getPath(), text(info, R.id.txt_loc));
    }

    /** Job 10: UploadDialog -> UploadService saves a "videos" row and upload_info row, each upload its own; card shows cloud-done. */
    @Test
    public void uploadSavesVideoRecordAndMarksCard() throws Exception {
        File file = video("clip.mp4", now, 4096);
        // A frame at time 1 gives the card a thumbnail. The card loads it in the background, so
        // the loop polls up to 100 times, 20 ms apart, running idle() to deliver the result.
        ShadowMediaMetadataRetriever.addFrame(file.getPath(), 1, Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888));
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        AVUser user = signUp();
        wifi();
        GamersHomeActivity home = startHome();

        AsyncImageView thumb = card(home, 0).findViewById(R.id.video_thumb);
        for (int i = 0; i < 100 && thumb.getData() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertNotNull(thumb.getData());
        // The card's upload button opens a support-library AlertDialog, and its own upload button
        // hands the file to UploadService.
        card(home, 0).findViewById(R.id.upload).performClick();
        Dialog upload = ShadowDialog.getLatestDialog();
        assertTrue(upload instanceof android.support.v7.app.AlertDialog);
        upload.findViewById(R.id.upload).performClick();
        idle();

        Intent service = shadowOf(home).getNextStartedService();
        assertEquals(file.getPath(), service.getStringExtra("file_path"));
        // The service is created by hand and given two start commands with start ids 1 and 2. The
        // second copies the first intent but points file_path at b.mp4, so each upload must be
        // saved separately.
        UploadService uploads = Robolectric.buildService(UploadService.class, service).create().get();
        uploads.onStartCommand(service, 0, 1);
        uploads.onStartCommand(new Intent(service).putExtra("file_path", video("b.mp4", now, 16).getPath()), 0, 2);
        idle();
        idle();

        final List<AVObject> videos = new ArrayList<>();
        // Reads the "videos" objects back; the callback collects them and idle() delivers it.
        new AVQuery<AVObject>("videos").findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                videos.addAll(list);
            }
        });
        idle();
        assertEquals(2, videos.size());
        // Each uploaded video points at the signed-up user as author.
        assertEquals(user.getObjectId(), videos.get(0).getAVObject("author").getObjectId());
        assertEquals("clip.mp4", UploadInfoDao.getInstance(app).getAll().get(0).getTitle());
        assertEquals("b.mp4", UploadInfoDao.getInstance(app).getAll().get(1).getTitle());
        assertEquals(R.drawable.ic_cloud_done_white_48dp, icon(card(home, 0)));
    }

    /** Job 10 rules: mobile-network confirm, login required, 200 MiB limit, already uploaded. */
    @Test
    public void uploadRulesGateTheUploadDialog() throws Exception {
        // One byte over 200 MiB: 200 × 1,048,576 + 1 = 209,715,201 bytes.
        video("big.mp4", now, 200L * 1024 * 1024 + 1);
        video("small.mp4", now - DAY, 16);
        row("done.mp4", "http://cloud/done.mp4", now - 2 * DAY);
        GamersHomeActivity home = startHome();

        // Card order is big (now), small (now−1 day), done.mp4 (now−2 days). With no Wi-Fi the
        // hint appears first, and confirming it leads to the login dialog because nobody is signed
        // in.
        card(home, 1).findViewById(R.id.upload).performClick();
        assertEquals(app.getString(R.string.wifi_hint), message());
        confirm();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.et_user_name));

        signUp();
        wifi();
        card(home, 0).findViewById(R.id.upload).performClick();
        // Even with a login and Wi-Fi, the oversized file is refused with a message and no upload
        // dialog opens.
        assertEquals(app.getString(R.string.upload_file_too_large), message());
        assertFalse(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);

        card(home, 2).findViewById(R.id.upload).performClick();
        // An item that already has a row is answered with a toast instead of a dialog.
        assertEquals(app.getString(R.string.already_upload_hint), ShadowToast.getTextOfLatestToast());
    }
}
