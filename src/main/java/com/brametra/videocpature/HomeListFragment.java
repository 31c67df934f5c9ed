/*
 * Shows the recordings list by merging .mp4 files in the local save directory with upload records
 * from UploadInfoDao, then sorting them and binding them to a VideoListAdapter. The list is built
 * once on first resume, and rebuilt whenever a record-complete broadcast arrives. An
 * upload-complete broadcast instead patches one entry's URLs in the existing adapter. The receiver
 * is registered in onActivityCreated and unregistered in onDestroy, so it lives as long as the
 * fragment rather than its view.
 */
package com.brametra.videocpature;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.analytics.agent.EventReporter;
import com.brametra.videocpature.adapter.BottomSpacingDecoration;
import com.brametra.videocpature.adapter.VideoListAdapter;
import com.brametra.videocpature.database.UploadInfoDao;
import com.brametra.videocpature.user.SortableItem;
import com.eversince.gamers.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fragment for video list
 */
public class HomeListFragment extends BaseListFragment {
    /**
     * Set once a list has been bound, so onResume does not rebuild it on every return to the
     * screen.
     */
    private boolean dataLoaded = false;
    private View emptyView;

    // receiver to handle upload complete event
    final BroadcastReceiver uploadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // One receiver handles both actions; the filter built in onActivityCreated admits only
            // these two.
            if (intent.getAction().equalsIgnoreCase("com.eversince.gamer.uploadcomplete")) {

                String filePath = intent.getStringExtra("file_path");
                // Extra keys are read exactly as spelled here and must match what the sender puts
                // in the intent.
                String cloudId = intent.getStringExtra("could_id");
                String videoUrl = intent.getStringExtra("video_url");

                ((VideoListAdapter) adapter).updateVideoUrl(filePath, cloudId, videoUrl);

            }

            if (intent.getAction().equalsIgnoreCase("com.record.complete")) {
                refreshVideos();
            }

        }
    };

    // join two video lists
    private List<SortableItem> mergeVideoLists(List<SortableItem> localVideos, List<SortableItem> cloudVideos) {
        // Merges by mutating and returning the local list. Each cloud item whose title is a suffix
        // of a local file name copies its cloud id, thumbnail, URL, duration and sort key onto
        // that local item, and unmatched cloud items are appended. With local "rec_a.mp4" and
        // cloud "a.mp4" and "b.mp4", the result is rec_a.mp4 carrying a.mp4's cloud data, followed
        // by b.mp4. If either list is null or empty, the other is returned unchanged, and it may
        // itself be null.
        if (localVideos == null || localVideos.size() == 0) {
            return cloudVideos;
        }

        if (cloudVideos == null || cloudVideos.size() == 0) {
            return localVideos;
        }

        // find intersection of two lists
        for (SortableItem cloudItem : cloudVideos) {
            boolean found = false;
            for (SortableItem localItem : localVideos) {
                if (localItem.getTitle().endsWith(cloudItem.getTitle())) { // intersect
                    localItem.setCloudId(cloudItem.getCloudId());
                    localItem.setThumbnailUrl(cloudItem.getThumbnailUrl());
                    localItem.setVideoUrl(cloudItem.getVideoUrl());
                    localItem.setDuration(cloudItem.getDuration());
                    // The matched local item gives up its file-time sort key, so its place in the
                    // sorted list follows the cloud record.
                    localItem.setSortKey(cloudItem.getSortKey());

                    found = true;
                    // Only the first matching local item receives the cloud data.
                    break;
                }
            }

            if (!found) {
                localVideos.add(cloudItem);
            }
        }

        return localVideos;
    }

    // load videos in local storage
    private List<SortableItem> loadLocalVideos() {
        // Returns null rather than an empty list when the directory is missing, unreadable or
        // empty; a directory holding only non-.mp4 files gives an empty list.
        List<SortableItem> items = null;
        String saveDir = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.save_dir);

        File dir = new File(saveDir);
        if (dir.exists()) {
            File[] files = dir.listFiles();

            if (files != null && files.length != 0) {
                items = new ArrayList<>();
                for (File file : files) {
                    if (file.getName().endsWith((".mp4"))) {
                        SortableItem item = new SortableItem(file.getName(), "", "", "");
                        item.setLocal(true);
                        // The file's modification time, as a decimal string, is the sort key for
                        // local-only items; the ordering itself comes from SortableItem's
                        // compareTo.
                        item.setSortKey("" + file.lastModified());
                        items.add(item);
                    }
                }
            }
        }

        return items;
    }

    // get cloud-hosted videos
    private List<SortableItem> loadCloudVideos() {
        return UploadInfoDao.getInstance(getActivity()).getAll();
    }

    // Refresh local/cloud video list
    private void refreshVideos() {
        // Runs on the main thread, from onResume and from the receiver, so the directory listing
        // and the database read both happen there.
        List<SortableItem> localVideos = loadLocalVideos();
        List<SortableItem> cloudVideos = loadCloudVideos();

        List<SortableItem> videos = mergeVideoLists(localVideos, cloudVideos);

        // sort merged videos
        Collections.sort(videos);

        String saveDir = Environment.getExternalStorageDirectory().getPath() + "/"
                + getResources().getString(R.string.save_dir);

        File dir = new File(saveDir);
        if (!dir.exists()) { // no local video exists; uploaded ones are still listed below
            emptyView.setVisibility(View.VISIBLE);
        }

        if (videos == null || videos.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);

            // The first load creates the adapter, passing the save directory with a trailing
            // slash. Later loads swap the list into the same adapter and redraw every row.
            if (adapter == null) {
                dataLoaded = true;
                adapter = new VideoListAdapter(getActivity(), videos, saveDir + "/");
                recyclerView.setAdapter(adapter);
            } else {
                dataLoaded = true;
                ((VideoListAdapter) adapter).setVideos(videos);
                adapter.notifyDataSetChanged();
            }

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Registration needs an attached activity; onDestroy unregisters under the same check.
        if (getActivity() != null) {
            // register upload Receiver
            IntentFilter filter = new IntentFilter("com.eversince.gamer.uploadcomplete");
            filter.addAction("com.record.complete");
            getActivity().registerReceiver(uploadReceiver, filter);
        }

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // rootView was set by the super call above, which inflates it or reuses it.
        emptyView = rootView.findViewById(R.id.empty_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Because rootView and its RecyclerView are reused when the view is recreated, the
        // decoration is added only when none is present, so the bottom spacing does not stack.
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(new BottomSpacingDecoration(16));
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        if (getActivity() != null) {
            // unregister upload Receiver
            getActivity().unregisterReceiver(uploadReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventReporter.onPageEnd("HomeListFragment");
    }

    @Override
    public void onResume() {
        super.onResume();
        EventReporter.onPageStart("HomeListFragment");
        // The flag is set before the load, so a second onResume cannot start another one.
        if (!dataLoaded) {
            dataLoaded = true;
            refreshVideos();
        }
    }
}
