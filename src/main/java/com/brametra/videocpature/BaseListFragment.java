/*
 * Shared base for list screens: it inflates one layout holding a RecyclerView inside a
 * SwipeRefreshLayout and keeps that view for the fragment's whole lifetime. It also turns user
 * gestures into paging calls. A pull-to-refresh resets page to 0 and calls loadPage, and scrolling
 * that comes to rest on the last item calls loadMore. Both are empty here and exist for subclasses
 * to override. Subclasses must install a LinearLayoutManager and assign adapter, because the
 * scroll logic reads both.
 */
package com.brametra.videocpature;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.eversince.gamers.R;

/**
 * Base class for video list fragments.
 */
public class BaseListFragment extends Fragment {

    protected View rootView;
    protected RecyclerView recyclerView;
    protected FrameLayout container;
    protected RelativeLayout adView;
    /**
     * Page index passed to loadPage; the refresh listener resets it to 0, and any increments are
     * up to subclasses.
     */
    protected int page = 0;

    protected RecyclerView.Adapter adapter; // RecyclerView adapter
    protected SwipeRefreshLayout refreshLayout;

    protected void loadPage(int page){
        // Override
    }

    protected void loadMore() {
        // Override
    }

    /**
     * Last visible adapter position, written by onScrolled and read by onScrollStateChanged when
     * scrolling stops.
     */
    private int lastVisiblePosition = 0;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated only once and then reused whenever the fragment's view is
        // recreated, so the list, adapter and listeners survive.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.es_base_fragment, null);
            recyclerView = (RecyclerView) rootView.findViewById(R.id.video_list);
            this.container = (FrameLayout) rootView.findViewById(R.id.container);
            adView = (RelativeLayout) rootView.findViewById(R.id.adView);
            refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Refresh items
                    page = 0;
                    loadPage(page);
                    // The spinner is hidden as soon as loadPage returns, so any loading that
                    // loadPage starts in the background is not shown by the indicator.
                    refreshLayout.setRefreshing(false);
                }
            });

            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Loads more only when scrolling has stopped and the last visible position is
                    // the final index; with 20 items, loadMore runs when position 19 is visible at
                    // rest.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && adapter != null &&
                            lastVisiblePosition == adapter.getItemCount() - 1) {
                        loadMore();
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // The cast requires that the subclass has installed a LinearLayoutManager; any
                    // other manager type throws ClassCastException here.
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

                }
            });

        } else {
            // A reused view may still be attached to its previous container, and adding a view
            // that already has a parent throws, so it is detached first.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        return rootView;
    }

}
