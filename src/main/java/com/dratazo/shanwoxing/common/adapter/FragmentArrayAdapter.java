/*
 * Serves a fixed array of fragments to a ViewPager. FragmentPagerAdapter asks getItem for a page
 * only when it holds no fragment for that position yet, and position i maps to element i.
 */
package com.dratazo.shanwoxing.common.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class FragmentArrayAdapter extends FragmentPagerAdapter {

    private Fragment[] fragments;
    /**
     * With this constructor fragments stays null, so getItem(int) and getCount() throw NullPointerException.
     */
    public FragmentArrayAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * The array is kept by reference, and its length fixes the page count.
     */
    public FragmentArrayAdapter(FragmentManager fm, Fragment[] fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int index) {
        return fragments[index];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }
}
