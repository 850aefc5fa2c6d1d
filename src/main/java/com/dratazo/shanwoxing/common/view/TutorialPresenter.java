/*
 * Builds one TutorialImageFragment per tutorial item and, as a page transformer, blends the screen
 * background colour between pages while swiping. onItemsLoaded must run before transformPage,
 * because the transform reads items and fragments and uses each page's tag as an index into them.
 * A page at rest sets its own colour; a page moving left mixes its colour with the next item's
 * through ArgbEvaluator.
 */
package com.dratazo.shanwoxing.common.view;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.view.View;

import com.dratazo.shanwoxing.common.contract.TutorialContract;
import com.dratazo.shanwoxing.common.fragment.TutorialImageFragment;
import com.dratazo.shanwoxing.common.model.TutorialItem;

import java.util.ArrayList;
import java.util.List;

public class TutorialPresenter implements TutorialContract.TutorialCallback {
    private TutorialContract.TutorialView view;
    private List<TutorialImageFragment> fragments;
    private List<TutorialItem> items;
    private final Context context;

    public TutorialPresenter(Context context, TutorialContract.TutorialView view) {
        this.view = view;
        this.context = context;
    }

    @Override
    public void onItemsLoaded(List<TutorialItem> items) {
        this.fragments = new ArrayList<>();
        this.items = items;
        TutorialImageFragment fragment;
        for (int i = 0; i < items.size(); i++) {
            // Each fragment gets its item and its index i.
            fragment = TutorialImageFragment.newInstance(items.get(i), i);
            fragments.add(fragment);
        }
        view.setTutorialFragments(fragments);
    }

    @Override
    public void transformPage(View page, float position) {
        // The page's tag must be an Integer index into items; a null or non-Integer tag throws
        // here.
        final int pagePosition = (Integer) page.getTag();
        if (position <= -1 || position >= 1) { // 屏幕外左边（position<-1)， 屏幕外右边(position>1)
            // 这里没有透明效果，所以不需要处理

        } else if (position == 0) {
            // getColor resolves a colour resource id, so getBackgroundColor must return a resource
            // id, not an ARGB value.
            int color = context.getResources().getColor(items.get(pagePosition).getBackgroundColor());
            view.changeBackgroundColor(color);
        } else
        {
            updatePageColor(pagePosition, position);
        }
    }

    private void updatePageColor(int position, float positionOffset) {
        int colorPrimary;
        // Only negative offsets do anything: this page is sliding left while the next one comes
        // in, so positive offsets leave the colour unchanged.
        if (positionOffset < 0) { //向右滑动
            colorPrimary = context.getResources().getColor(items.get(position).getBackgroundColor());

            // The last page has no next colour, so it keeps its own.
            if (position + 1 == fragments.size()) {
                view.changeBackgroundColor(colorPrimary);
            } else {
                int next_colorPrimary = context.getResources().getColor(items.get(position + 1).getBackgroundColor());
                ArgbEvaluator evaluator = new ArgbEvaluator();
                // The fraction is the absolute offset: at -0.25 the colour is a quarter of the way
                // from this page's colour to the next page's.
                int value = (Integer) evaluator.evaluate(Math.abs(positionOffset), colorPrimary, next_colorPrimary);
                view.changeBackgroundColor(value);
            }
        }
    }
}
