/*
 * Robolectric tests of the home screen's cloud tab and the video detail screen, run against
 * "videos" rows saved directly through the cloud API. seed writes rows with rising like counts, so
 * the order of cards can be read from like_num. openCloudTab selects tab 1, finds the
 * CloudListFragment's video_list and lays it out at 1080 by 1920 so that view holders exist.
 * likeText binds a fresh holder to read any position, on screen or not. row reads a stored row
 * back to check its counts.
 */
package com.brametra.videocpature;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.brametra.videocpature.ui.OtherVideoView;
import com.brametra.videocpature.user.Credentials;
import com.brametra.videocpature.user.UserManager;
import com.brametra.videocpature.user.Video;
import com.eversince.gamers.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CloudVideosTest extends AppTest {

    /** Job 12: the cloud tab shows 10 newest first, 12 after scrolling to the end, 10 again on refresh. */
    @Test
    public void cloudTabPagesAndRefreshes() throws Exception {
        // Rows get likes 0 to 11 in creation order, so newest first means likes 11 down to 2 on
        // the first page of 10.
        seed(signUp("ann"), 0, 12);
        GamersHomeActivity home = startHome();
        RecyclerView list = openCloudTab(home);
        assertEquals(10, list.getAdapter().getItemCount());
        for (int i = 0; i < 10; i++) {
            assertEquals("" + (11 - i), likeText(list, i));
        }

        list.smoothScrollToPosition(9);
        // Lets the smooth scroll run in 100 ms steps, at most 20 times, until the list is idle, so
        // reaching the end can trigger the next page.
        for (int i = 0; i < 20 && list.getScrollState() != RecyclerView.SCROLL_STATE_IDLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        idle();
        assertEquals(12, list.getAdapter().getItemCount());
        // The 12th card is the oldest row, seeded with likes 0.
        assertEquals("0", likeText(list, 11));
        // A card rebound from a video with no length to one with a length shows it again.
        RecyclerView.ViewHolder holder = list.getAdapter().onCreateViewHolder(list, 0);
        // Position 11 is row 0, seeded without a length, and position 10 is row 1, which has one.
        list.getAdapter().onBindViewHolder(holder, 11);
        list.getAdapter().onBindViewHolder(holder, 10);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.video_length).getVisibility());

        // A 13th row with likes 12 is added while the list still shows the old 12.
        seed(AVUser.getCurrentUser(), 12, 1);
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called directly, as a pull gesture would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.getParent())).onRefresh();
        idle();
        // Refresh drops the loaded pages and shows only the first 10 again, now topped by the new
        // row.
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals("12", likeText(list, 0));

        // A recreated view starts again from page 0; a refresh while a page loads still refreshes.
        CloudListFragment tab = (CloudListFragment) home.getSupportFragmentManager().getFragments().get(1);
        // Detach then attach rebuilds the fragment's view, which loads the first 10 again; one
        // loadMore then adds the remaining 3, giving 13.
        home.getSupportFragmentManager().beginTransaction().detach(tab).attach(tab).commitNow();
        idle();
        tab.loadMore();
        idle();
        assertEquals(13, list.getAdapter().getItemCount());
        // This loadMore is not idled before the refresh, so the refresh has to win and leave 10
        // cards.
        tab.loadMore();
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.getParent())).onRefresh();
        idle();
        assertEquals(10, list.getAdapter().getItemCount());
    }

    /** Job 12 rules: like needs login, counts once on card and backend, is per user; share sends the URL. */
    @Test
    public void likeOncePerUserAndShare() {
        signUp("bob");
        // A second account is created first, so the per-user check at the end has another user.
        // The liked row starts with likes 5.
        String id = seed(signUp("ann"), 5, 1).get(0);
        AVUser.logOut();
        GamersHomeActivity home = startHome();
        RecyclerView list = openCloudTab(home);

        // While logged out, a like click only shows like_hint.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.likes).performClick();
        assertEquals(app.getString(R.string.like_hint), ShadowToast.getTextOfLatestToast());

        login("ann");
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.likes).performClick();
        idle();
        // The list is laid out again so the holder at position 0 shows the rebound card.
        layout(list);
        View card = list.findViewHolderForAdapterPosition(0).itemView;
        // One like raises the count from 5 to 6, both on the card and in the stored row, and the
        // icon switches to the filled favorite drawable.
        assertEquals("6", ((TextView) card.findViewById(R.id.like_num)).getText().toString());
        assertEquals(6, row(id).getInt("likes"));
        assertEquals(R.drawable.ic_favorite_white_48dp,
                shadowOf(((ImageView) card.findViewById(R.id.likes)).getDrawable()).getCreatedFromResId());
        card.findViewById(R.id.likes).performClick();
        idle();
        assertEquals(app.getString(R.string.alreay_liked), ShadowToast.getTextOfLatestToast());
        // A second like by the same user shows alreay_liked and leaves the stored count at 6.
        assertEquals(6, row(id).getInt("likes"));

        card.findViewById(R.id.share).performClick();
        // Share starts a chooser whose EXTRA_INTENT is the ACTION_SEND intent carrying the video
        // URL as its text.
        Intent send = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("http://cloud/video5.mp4", send.getStringExtra(Intent.EXTRA_TEXT));

        // The liked state follows the logged-in account: the other user has not liked the row, and
        // logging back in as the liker shows it liked again.
        UserManager users = UserManager.getInstance(app);
        users.logout();
        login("bob");
        assertFalse(users.isLiked(id));
        users.logout();
        login("ann");
        assertTrue(users.isLiked(id));
    }

    /** Job 13: a card opens the detail, which counts a view and lists the owner's other videos as tiles. */
    @Test
    public void detailCountsViewAndShowsOwnersOtherVideos() {
        List<String> ann = seed(signUp("ann"), 0, 3);
        seed(signUp("bob"), 3, 2);
        GamersHomeActivity home = startHome();
        RecyclerView list = openCloudTab(home);

        // The other account's two rows are the newest, so position 2 is the first account's
        // last-saved row.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.btn).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(ann.get(2), ((Video) open.getParcelableExtra("data")).getObjectId());
        CloudVideoDetailActivity detail = Robolectric.buildActivity(CloudVideoDetailActivity.class, open)
                .setup().get();
        idle();
        // The row was seeded with 1 view and has 2 after the detail screen opens.
        assertEquals(2, row(ann.get(2)).getInt("views"));
        LinearLayout tiles = detail.findViewById(R.id.detail_other_videos);
        // The owner has three rows, and leaving out the shown one gives two tiles.
        assertEquals(2, tiles.getChildCount());
        assertTrue(tiles.getChildAt(0) instanceof OtherVideoView);

        tiles.getChildAt(0).performClick();
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(CloudVideoDetailActivity.class.getName(), next.getComponent().getClassName());
        // Tiles are newest first, so the first tile is the owner's next newest row, index 1.
        assertEquals(ann.get(1), ((Video) next.getParcelableExtra("data")).getObjectId());
    }

    private static AVUser signUp(String name) {
        AVUser user = new AVUser();
        user.setUsername(name);
        user.setPassword("pw");
        user.signUpInBackground(null);
        idle();
        return user;
    }

    /** Saves "videos" rows as UploadService does, with likes = first, first + 1, ...; returns their ids. */
    private static List<String> seed(AVUser author, int first, int count) {
        List<String> ids = new ArrayList<>();
        for (int i = first; i < first + count; i++) {
            AVObject video = new AVObject("videos");
            video.put("url", "http://cloud/video" + i + ".mp4");
            video.put("thumburl", "/none/thumb" + i + ".jpg");
            video.put("width", "1280");
            video.put("height", "720");
            video.put("desc", "video " + i);
            // Row 0 gets no length field, which the card rebinding check relies on.
            if (i > 0) {
                video.put("length", "61000");
            }
            video.put("likes", i);
            video.put("views", 1);
            video.put("author", author);
            video.saveInBackground(null);
            idle();
            ids.add(video.getObjectId());
        }
        return ids;
    }

    private void login(String name) {
        Credentials credentials = new Credentials();
        credentials.setUsername(name);
        credentials.setPassword("pw");
        UserManager.getInstance(app).login(credentials, new UserManager.Callback() {
            public void onSuccess() {
            }

            public void onError(String message) {
            }
        });
        idle();
    }

    private static AVObject row(String id) {
        final List<AVObject> found = new ArrayList<>();
        new AVQuery<>("videos").whereEqualTo("objectId", id).findInBackground(new FindCallback<AVObject>() {
            public void done(List<AVObject> list, AVException e) {
                found.addAll(list);
            }
        });
        idle();
        return found.get(0);
    }

    private static RecyclerView openCloudTab(GamersHomeActivity home) {
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(1).select();
        idle();
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof CloudListFragment) {
                RecyclerView list = f.getView().findViewById(R.id.video_list);
                layout(list);
                return list;
            }
        }
        throw new AssertionError("no cloud tab");
    }

    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    /** The like count a card shows for the item at this position, bound by the list's adapter. */
    private static String likeText(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(R.id.like_num)).getText().toString();
    }
}
