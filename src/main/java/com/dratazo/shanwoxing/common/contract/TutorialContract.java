/*
 * Pairs the tutorial screen, which takes slide fragments and a background colour, with its
 * presenter, which receives the loaded slides and each page's position to transform it.
 */
package com.dratazo.shanwoxing.common.contract;

import android.view.View;

import com.dratazo.shanwoxing.common.fragment.TutorialImageFragment;
import com.dratazo.shanwoxing.common.model.TutorialItem;

import java.util.List;

/**
 * The tutorial screen (TutorialView) and its presenter (TutorialCallback).
 */
public interface TutorialContract {

    interface TutorialView {
        void changeBackgroundColor(int color);

        void setTutorialFragments(List<TutorialImageFragment> tutorialImageFragments);
    }

    interface TutorialCallback {
        void onItemsLoaded(List<TutorialItem> items);

        void transformPage(View page, float position);
    }
}
