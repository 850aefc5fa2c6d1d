/*
 * Shows a monthly charity summary by reading stored string values from AppDataDao into text views
 * and loading two chart images through Universal Image Loader. onCreateView inflates the root view
 * only once per fragment instance. It then runs initViews, which looks the views up again,
 * re-reads every stored value and re-attaches the back listener. Finally it detaches the root from
 * any earlier parent before returning it. The back area hands the press to the hosting
 * MainActivity.
 */
package com.dratazo.shanwoxing.common.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratazo.shanwoxing.AppConstants.OssUrls;
import com.dratazo.shanwoxing.MainActivity;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.common.database.AppDataDao;

/**
 * 本月公益
 */
public class MonthlyWelfareFragment extends Fragment {

    private RelativeLayout backLayout;
    private LinearLayout topBar;
    private TextView titleText;

    private ImageView projectChart;
    private ImageView amountChart;
    private TextView fundCountText;//总项目数
    private TextView amountNumText;//善款总数
    private TextView thisMonthText;
    private TextView thisMonth1Text;
    private TextView thisMonth2Text;
    private TextView monthAmountText;//当月善款
    private TextView doneProjectText;//当月已完成项目
    private TextView doingProjectText;//当月进行中项目
    private AppDataDao dataStore;

    /**
     * Kept across view recreation so the layout is inflated once per fragment instance; every
     * other view field is looked up from it again in initViews.
     */
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_mouth_welfare, container, false);
        }
        // Runs on every onCreateView, so the labels and charts are refilled from the store each
        // time the view is created, not only the first time.
        initViews();
        // A reused root can still be attached to the container from the previous view, and Android
        // throws IllegalStateException when a view that already has a parent is added again, so it
        // is detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    /**
     * 获取控件
     */

    private void initViews() {
        //标题栏控件初始化
        titleText = rootView.findViewById(R.id.tv_top);
        backLayout = rootView.findViewById(R.id.rl_back);
        topBar = rootView.findViewById(R.id.top_bar_linear);

        projectChart = rootView.findViewById(R.id.chart_project);
        amountChart = rootView.findViewById(R.id.chart_amount);
        fundCountText = rootView.findViewById(R.id.project_number);
        amountNumText = rootView.findViewById(R.id.amount_num);
        thisMonthText = rootView.findViewById(R.id.this_month);
        monthAmountText = rootView.findViewById(R.id.month_amount);
        doneProjectText = rootView.findViewById(R.id.done_project);
        doingProjectText = rootView.findViewById(R.id.doing_project);
        thisMonth1Text = rootView.findViewById(R.id.this_month1);
        thisMonth2Text = rootView.findViewById(R.id.this_month2);
        // Values are fetched by fixed string keys, so these keys must match the ones under which
        // the same data was stored.
        dataStore = new AppDataDao(getActivity());
        String strCurrentNumOfFund = dataStore.getValue("CurrentNumOfFund");
        String strTotalDonationAmount = dataStore.getValue("TotalDonationAmount");
        String strDonationGraph = dataStore.getValue("DonationGraph");
        String strCurrentMonth = dataStore.getValue("CurrentMonth");
        String strCurrentMonthDonation = dataStore.getValue("CurrentMonthDonation");
        String strCharityStatGraph = dataStore.getValue("CharityStatGraph");
        String strCurrentMonthSuccessCampNum = dataStore.getValue("CurrentMonthSuccessCampNum");
        String strCurrentMonthFundNum = dataStore.getValue("CurrentMonthFundNum");
        fundCountText.setText(strCurrentNumOfFund);
        amountNumText.setText(strTotalDonationAmount);
        // One month string fills three separate labels.
        thisMonthText.setText(strCurrentMonth);
        thisMonth1Text.setText(strCurrentMonth);
        thisMonth2Text.setText(strCurrentMonth);
        monthAmountText.setText(strCurrentMonthDonation);
        doneProjectText.setText(strCurrentMonthSuccessCampNum);
        doingProjectText.setText(strCurrentMonthFundNum);
        // String.valueOf turns a null stored value into the text "null" instead of throwing, so
        // resolveUrl always gets a non-null string. DonationGraph goes to the amount chart and
        // CharityStatGraph to the project chart.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(OssUrls.resolveUrl(String.valueOf(strDonationGraph)), amountChart);
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(OssUrls.resolveUrl(String.valueOf(strCharityStatGraph)), projectChart);


        topBar.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        titleText.setText("本月公益");
        backLayout.setOnClickListener(new BackClickListener());
    }


    /**
     * 返回按钮的监听
     */
    private class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_back:
                    ((MainActivity) getActivity()).onBackPressed();
                    break;
            }
        }
    }


}
