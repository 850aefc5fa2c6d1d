/*
 * Hosts two pages in a ViewPager, a CompleteFragment at index 0 and a FundListFragment at index 1,
 * and keeps the two tab headers in step with the current page. Both tab clicks and page swipes go
 * through selectTab, which restyles the tabs, shows a loading dialog and broadcasts a refresh
 * action for the chosen page. A refreshComplete broadcast reaching refreshReceiver hides that
 * dialog. The receiver is registered in onCreate and unregistered in onDestroy, and every
 * onCreateView moves to the in-progress page.
 */
package com.dratazo.shanwoxing.common.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.common.adapter.FragmentArrayAdapter;
import com.dratazo.shanwoxing.common.system.LoadingDialog;

public class RecipientProjectFragment extends Fragment implements ViewPager.OnPageChangeListener,
        View.OnClickListener {
    private View rootView;
    private ViewPager viewPager;
    private RelativeLayout completeTab;
    private RelativeLayout inProgressTab;
    private TextView completeTabText;
    private TextView inProgressTabText;
    private LoadingDialog refresher;

    private CompleteFragment completeFragment;
    private FundListFragment inProgressFragment;

    /**
     * Index 0 is the complete tab and index 1 the in-progress tab, matching the order of pages.
     */
    private RelativeLayout[] tabLayouts = new RelativeLayout[2];
    private TextView[] tabTexts = new TextView[2];
    /**
     * Starts at 0 while the first view opens on tab 1, so the first selectTab(1) passes the
     * position != selectedTab check and styles the tabs.
     */
    private int selectedTab = 0;
    private Fragment[] pages = new Fragment[2];
    /**
     * Set on first inflation so the opening selection sends its broadcast without showing the
     * loading dialog; selectTab clears it.
     */
    private boolean firstLoad = false;

    private static final String refreshInProjectAction = "com.dratazo.shanwoxing.refreshInProject";
    private static final String refreshCompleteProjectAction =
            "com.dratazo.shanwoxing.refreshCompleteProject";
    private static final String refreshCompleteAction = "com.dratazo.shanwoxing.refreshComplete";

    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only refreshCompleteAction is in the filter, so this hides the dialog shown by
            // selectTab.
            if (intent.getAction().equals(refreshCompleteAction)) {
                refresher.hideLoading();
            }
        }
    };

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        if (rootView == null) {
            firstLoad = true;
            rootView = inflater.inflate(R.layout.fragment_recipient_project, container, false);
            bindViews();
            setupAdapter();
            bindListeners();
        }

        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        // On a reused view that is already on page 1, selectTab(1) returns at once; when the pager
        // was on page 0, setCurrentItem fires onPageSelected, which selects tab 1 and shows the
        // loading dialog.
        viewPager.setCurrentItem(1);
        selectTab(1);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(refreshCompleteAction);
        // Registering here pairs with the unregister in onDestroy; both calls use getActivity(),
        // so the fragment must be attached at both points.
        getActivity().registerReceiver(refreshReceiver, intentFilter);
        refresher = new LoadingDialog(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void bindViews() {
        viewPager = rootView.findViewById(R.id.viewpager);
        completeTab = rootView.findViewById(R.id.rl_complete);
        inProgressTab = rootView.findViewById(R.id.rl_in);
        completeTabText = rootView.findViewById(R.id.tv_1);
        inProgressTabText = rootView.findViewById(R.id.tv_2);

        tabLayouts[0] = completeTab;
        tabLayouts[1] = inProgressTab;
        tabTexts[0] = completeTabText;
        tabTexts[1] = inProgressTabText;
    }

    private void setupAdapter() {
        completeFragment = new CompleteFragment();
        inProgressFragment = new FundListFragment();
        pages[0] = completeFragment;
        pages[1] = inProgressFragment;

        // Uses the child fragment manager, so both pages are nested in this fragment.
        FragmentArrayAdapter adapter = new FragmentArrayAdapter(getChildFragmentManager(), pages);
        viewPager.setAdapter(adapter);
    }

    private void bindListeners() {
        completeTab.setOnClickListener(this);
        inProgressTab.setOnClickListener(this);

        viewPager.setOnPageChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        // selectTab runs before setCurrentItem; the onPageSelected that follows calls selectTab
        // again, which returns at once because selectedTab already equals the position.
        switch (v.getId()) {
            case R.id.rl_complete :
                selectTab(0);
                viewPager.setCurrentItem(0);
                break;

            case R.id.rl_in :
                selectTab(1);
                viewPager.setCurrentItem(1);
                break;
        }
    }

    public void selectTab(int position) {
        if (position != selectedTab) {
            for (int i = 0; i < tabLayouts.length; i++) {
                if (i == position) {
                    tabLayouts[i].setBackgroundResource(R.drawable.recipient_layer_list_vd);
                    tabTexts[i].setTextColor(getResources().getColor(R.color.text1_white));
                } else {
                    tabLayouts[i].setBackgroundResource(R.drawable.recipient_layer_list_vd2);
                    tabTexts[i].setTextColor(getResources().getColor(R.color.division_line1));
                }
            }
            // Shows the dialog for every selection except the one made when the view is first
            // created.
            if (!firstLoad)
                refresher.showLoading();
            // Each page gets its own refresh action, e.g. choosing tab 0 broadcasts
            // refreshCompleteProject.
            if (position == 0)
                getActivity().sendBroadcast(new Intent(refreshCompleteProjectAction));
            else if (position == 1)
                getActivity().sendBroadcast(new Intent(refreshInProjectAction));
            selectedTab = position;
            firstLoad = false;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        switch (position) {
            case 0 :
                selectTab(0);
                break;

            case 1 :
                selectTab(1);
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Calls onActivityCreated directly, with each page's own arguments, on any page whose
     * getAvailable or getLoaded returns false.
     */
    public void refreshPages() {
        if (!completeFragment.getAvailable())
            completeFragment.onActivityCreated(completeFragment.getArguments());
        if (!inProgressFragment.getLoaded())
            inProgressFragment.onActivityCreated(inProgressFragment.getArguments());
    }

}
