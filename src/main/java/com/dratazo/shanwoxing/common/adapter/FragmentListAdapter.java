/*
 * Feeds a list of TutorialImageFragment pages to a ViewPager. FragmentPagerAdapter calls getItem
 * for a position only when it has no fragment attached for it, and the page count is the list
 * size.
 */
package com.dratazo.shanwoxing.common.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dratazo.shanwoxing.common.fragment.TutorialImageFragment;

import java.util.List;

public class FragmentListAdapter extends FragmentPagerAdapter {

    private List<TutorialImageFragment> fragments;

    public FragmentListAdapter(FragmentManager fm, List<TutorialImageFragment> fragments) {
        super(fm);
        // The list is kept by reference, so a change to it changes what getItem and getCount
        // return.
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
