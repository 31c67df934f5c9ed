/*
 * Pages through the "videos" table newest first, ten rows at a time with each row's author
 * included, and shows them as cards in the inherited recycler view. onCreateView calls setupList,
 * which installs the layout and one bottom-spacing decoration and fills page 0 through loadPage;
 * loadMore then appends the following pages. Both queries share the loading flag, so only one runs
 * at a time and a call made while one runs does nothing. The inherited page field holds the next
 * page to ask for and moves only on success.
 */
package com.brametra.videocpature;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.analytics.agent.EventReporter;
import com.brametra.videocpature.adapter.BottomSpacingDecoration;
import com.brametra.videocpature.adapter.CloudVideoAdapter;
import com.brametra.videocpature.user.Video;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CloudListFragment extends BaseListFragment {

    /**
     * Set after each successful query: true when it returned fewer than ten rows, the sign that no
     * older videos remain.
     */
    private boolean endReached;
    /**
     * True while a query is in flight; each callback clears it before looking at the result, on
     * success and on failure alike.
     */
    private boolean loading;

    public CloudListFragment() {
        endReached = false;
        loading = false;
    }

    /**
     * Turns "videos" rows, fetched with their author, into the Video items the cards show.
     */
    static List<Video> toVideos(List<AVObject> avObjects) {
        List<Video> videos = new ArrayList<>();
        for (int i = 0; i < avObjects.size(); i++) {
            String desc = avObjects.get(i).getString("desc");
            String videoUrl = avObjects.get(i).getString("url");
            String thumbUrl = avObjects.get(i).getString("thumburl");
            Date createAt = avObjects.get(i).getCreatedAt();
            Date updateAt = avObjects.get(i).getUpdatedAt();
            int views = avObjects.get(i).getInt("views");
            int likes = avObjects.get(i).getInt("likes");
            String duration = avObjects.get(i).getString("length");
            String width = avObjects.get(i).getString("width");
            String height = avObjects.get(i).getString("height");
            // Arguments follow the Video constructor's order; the author is a full object only
            // because both queries call include("author"), and it is cast to AVUser here.
            Video video = new Video(videoUrl,
                    desc,
                    thumbUrl,
                    views,
                    likes,
                    createAt,
                    updateAt,
                    duration,
                    avObjects.get(i).getObjectId(),
                    (AVUser)avObjects.get(i).getAVObject("author"),
                    width, height);
            videos.add(video);
        }
        return videos;
    }

    private void setupList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The spacing decoration is added only when the view has none, so running setup again does
        // not stack the gaps.
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(new BottomSpacingDecoration(16));
        }
        // Starts from the first page; its callback creates the adapter the first time and replaces
        // the adapter's contents after that.
        loadPage(0);
    }

    @Override
    protected void loadMore() {
        // Skipped entirely while another query runs; the caller must call again once that one
        // finishes.
        if (!loading) {
            loading = true;
            AVQuery<AVObject> avQuery = new AVQuery<>("videos");
            avQuery.orderByDescending("createdAt");
            avQuery.include("author");
            avQuery.limit(10);
            // The offset is page times ten: with page 2 the query returns rows 20 to 29 of the
            // newest-first order.
            avQuery.skip(page * 10);
            // Captured so the callback can compare it with the page field, which may have changed
            // while the query ran.
            final int from = page;
            avQuery.findInBackground(new FindCallback<AVObject>() {
                public void done(List<AVObject> avObjects, AVException avException) {
                    loading = false;
                    // A refresh while this page loaded moved page back and was skipped, so it runs
                    // now instead of this page being appended. Otherwise a null list means the
                    // query failed; the page does not advance, so the next call asks for the same
                    // page again.
                    if (page != from) {
                        loadPage(page);
                    } else if (avObjects != null) {
                        // Fewer than ten rows means this was the last page; exactly ten means more
                        // may follow.
                        if (avObjects.size() < 10) {
                            endReached = true;
                        } else {
                            endReached = false;
                        }
                        // page advances by one, and only when rows actually arrived.
                        page++;
                        List<Video> videos = toVideos(avObjects);
                        // Whichever method's result arrives first creates the adapter and attaches
                        // it to the list.
                        if (adapter == null) {
                            adapter = new CloudVideoAdapter(videos, getActivity());
                            recyclerView.setAdapter(adapter);
                        } else {
                            ((CloudVideoAdapter)adapter).addVideos(videos);
                        }
                    }
                }
            });
        }
    }

    /**
     * Fills the list from the given page and replaces whatever it held; setupList calls it with 0.
     * On success the page field moves to the page after it.
     */
    @Override
    protected void loadPage(int page) {
        if (!loading) {
            loading = true;
            AVQuery<AVObject> avQuery = new AVQuery<>("videos");
            avQuery.orderByDescending("createdAt");
            avQuery.include("author");
            avQuery.limit(10);
            // Here the parameter, not the field, sets the offset: page 0 skips nothing, page 3
            // skips 30 rows.
            avQuery.skip(page * 10);
            avQuery.findInBackground(new FindCallback<AVObject>() {
                public void done(List<AVObject> avObjects, AVException avException) {
                    loading = false;
                    if (avObjects != null) {
                        if (avObjects.size() < 10) {
                            endReached = true;
                        } else {
                            endReached = false;
                        }
                        // Qualified because the parameter shadows the field; loading page 0 leaves
                        // the field at 1, so the next loadMore asks for rows 10 to 19.
                        CloudListFragment.this.page = page + 1;
                        List<Video> videos = toVideos(avObjects);
                        // Unlike loadMore, an existing adapter has its contents replaced through
                        // setVideos, so reloading page 3 shows only rows 30 to 39.
                        if (adapter == null) {
                            adapter = new CloudVideoAdapter(videos, getActivity());
                            recyclerView.setAdapter(adapter);
                        } else {
                            ((CloudVideoAdapter)adapter).setVideos(videos);
                        }
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // setupList runs only when no query is in flight; otherwise the layout manager and first
        // page are not set up on this call.
        if (!loading) {
            setupList();
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Analytics page start and end follow the fragment's resume and pause under the name
        // CloudListFragment.
        EventReporter.onPageEnd("CloudListFragment");
    }

    @Override
    public void onResume() {
        super.onResume();
        EventReporter.onPageStart("CloudListFragment");
    }
}
