/*
 * Supplies the two pages of the main pager: HomeListFragment at position 0 and CloudListFragment
 * at 1. getItem builds a new fragment on each call, and FragmentPagerAdapter calls it only when
 * that page has no fragment yet. Since getCount is 2, the null returned for other positions is
 * never requested.
 */
package com.brametra.videocpature.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.brametra.videocpature.CloudListFragment;
import com.brametra.videocpature.HomeListFragment;

/**
 * View pager adapter
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return new HomeListFragment();
        } else if (position == 1) {
            return new CloudListFragment();
        }
        return null;
    }

    @Override
    public int getCount() {
        return 2;
    }
}
