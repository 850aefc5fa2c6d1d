package com.dratazo.shanwoxing.common.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.r;
import android.support.v4.app.t;

import com.dratazo.shanwoxing.common.fragment.TutorialImageFragment;

import java.util.List;

/**
 * Serves fragments straight from the list passed in. The list is held, not copied, so later
 * changes to it reach the pager.
 */
public class FragmentListAdapter extends t {

    private List<TutorialImageFragment> fragments;

    public FragmentListAdapter(r fm, List<TutorialImageFragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment a(int position) {
        return fragments.get(position);
    }

    @Override
    public int b() {
        return fragments.size();
    }
}
