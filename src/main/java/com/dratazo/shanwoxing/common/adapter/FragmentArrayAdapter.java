package com.dratazo.shanwoxing.common.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.r;
import android.support.v4.app.t;

public class FragmentArrayAdapter extends t {

    private Fragment[] fragments;
    /**
     * With this constructor fragments stays null, so a(int) and b() throw NullPointerException.
     */
    public FragmentArrayAdapter(r fm) {
        super(fm);
    }

    public FragmentArrayAdapter(r fm, Fragment[] fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment a(int index) {
        return fragments[index];
    }

    @Override
    public int b() {
        return fragments.length;
    }
}
