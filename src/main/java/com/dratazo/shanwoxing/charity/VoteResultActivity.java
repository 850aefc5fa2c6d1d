/*
 * Fetches the vote counts for one campaign period, orders them from most to fewest votes, and
 * shows them as a pie chart and a list. onCreate reads the intent extras, starts the request, then
 * binds the views and sizes the chart. Results reach the views only through the Handler, whose
 * messages are processed after onCreate returns, so binding the views after the request is started
 * still works. The Handler fills sortedVotes by repeatedly picking the largest remaining count,
 * then updateChart sets the fill ratio and buildChartData computes percentages, picks colours and
 * puts the leading entry's figures in the centre.
 */
package com.dratazo.shanwoxing.charity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.Gson;
import com.squareup.okhttp.RequestBody;
import com.dratazo.shanwoxing.AppConstants;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.common.adapter.VoteResultAdapter;
import com.dratazo.shanwoxing.common.network.ResponseCallback;
import com.dratazo.shanwoxing.common.network.ApiClient;
import com.dratazo.shanwoxing.common.model.PieChartData;
import com.dratazo.shanwoxing.common.model.SliceValue;
import com.dratazo.shanwoxing.common.model2.VoteDataResponse;
import com.dratazo.shanwoxing.common.system.ChartColorUtil;
import com.dratazo.shanwoxing.common.system.ScreenUtil;
import com.dratazo.shanwoxing.common.system.SystemUtils;
import com.dratazo.shanwoxing.common.widget.MyPieChartView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VoteResultActivity extends Activity implements View.OnClickListener, ResponseCallback {

    private MyPieChartView pieChart;
    private PieChartData chartData;
    private ListView resultListView;
    private ImageView deleteButton;
    private Intent intent;
    private int charityId;
    private String memberId;
    private int fundId;
    private VoteResultAdapter resultAdapter;
    /**
     * Holds the server's list; sorting removes entries from it as they move into sortedVotes, so
     * it ends empty.
     */
    private List<VoteDataResponse.Result.VoteData> voteData;
    /**
     * Shared with resultAdapter and filled in descending vote order, so index 0 is always the
     * leader once filled.
     */
    private List<VoteDataResponse.Result.VoteData> sortedVotes = new ArrayList<VoteDataResponse.Result.VoteData>();
    private Gson paramEncoder = new Gson();
    private int periodNum;
    private static final int LOADED_CODE = 10;
    private static final int ERROR_CODE = 0;
    /**
     * Summed in buildChartData and used as the divisor for every percentage.
     */
    private int totalVotes = 0;
    private boolean showBorder = false;
    /**
     * While true, updateChart also turns the border on and shrinks the fill ratio to 0.7.
     */
    private boolean showShadow = true;
    private boolean showLabels = true;
    private boolean showPercentText = true;
    private boolean showTitleText = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vote_result);
        SystemUtils.setStatusBarColor(this, getResources().getColor(R.color.color_1a2328));

        intent = getIntent();
        charityId = intent.getIntExtra("charityId", 1);
        memberId = intent.getStringExtra("memberId");
        fundId = intent.getIntExtra("fundId", 1);
        periodNum = intent.getIntExtra("periodNum", 1);

        loadVoteResults();

        deleteButton = findViewById(R.id.iv_delete);
        deleteButton.setOnClickListener(this);
        resultListView = findViewById(R.id.lv_vote_result);
        pieChart = findViewById(R.id.chart);
        // Width and height are the same value, so the chart is square and 30dp smaller than what
        // ScreenUtil.getScreenSize returns.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ScreenUtil.getScreenSize(this) - ScreenUtil.dpToPx(this, 30),
                ScreenUtil.getScreenSize(this) - ScreenUtil.dpToPx(this, 30));
        layoutParams.gravity = Gravity.CENTER;
        pieChart.setLayoutParams(layoutParams);
        // The adapter holds sortedVotes itself, so filling the list in the Handler and calling
        // notifyDataSetChanged updates the rows.
        resultAdapter = new VoteResultAdapter(VoteResultActivity.this, sortedVotes);
        resultListView.setAdapter(resultAdapter);
    }

    private void loadVoteResults() {

        Map<String, Integer> jsonParams = new HashMap<String, Integer>();

        // Integer values make Gson write number fields; for example, campaign 3 and period 2 give
        // camp_id 3 and period_num 2.
        jsonParams.put("camp_id", charityId);

        jsonParams.put("period_num", periodNum);

        String json = paramEncoder.toJson(jsonParams);

        RequestBody body = RequestBody.create(AppConstants.jsonMediaType, json);

        ApiClient.getInstance().post("https://api.charity.example/AppAdmin/charity/getVoteDataList.do", this, body,
                LOADED_CODE, this, VoteDataResponse.class);

    }

    @Override
    public void onSuccess(int resultFor, Object result) {
        switch (resultFor) {
            case LOADED_CODE:
                VoteDataResponse response = (VoteDataResponse) result;

                // Only a non-null successful response is forwarded to the Handler.
                if (null != response && response.success) {
                    Message msg = new Message();
                    msg.what = LOADED_CODE;
                    msg.obj = response;
                    handler.sendMessage(msg);
                }
                break;

            default:
                break;
        }

    }

    @Override
    public void onFailure(int errorCode, int resultFor) {
        Message msg = new Message();
        msg.what = ERROR_CODE;
        msg.obj = errorCode;
        handler.sendMessage(msg);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOADED_CODE:
                    VoteDataResponse response = (VoteDataResponse) msg.obj;
                    // A null or empty list leaves both the chart and the list empty.
                    if (null != response.result.voteDataList && response.result.voteDataList.size() > 0) {
                        voteData = response.result.voteDataList;
                        // Each pass starts max at the first remaining count, looks for a larger
                        // one, and otherwise takes the first entry; the chosen entry is moved to
                        // sortedVotes. For example, counts 5, 9, 3 give 9 on pass one (5 is then
                        // first), then 5, then 3, so sortedVotes becomes 9, 5, 3.
                        int max = Integer.parseInt(voteData.get(0).numOfVote);
                        VoteDataResponse.Result.VoteData maxVote = null;
                        int size = voteData.size();
                        // The pass count is the original size, and each pass removes exactly one
                        // entry, so every entry is moved once.
                        for (int index = 0; index < size; index++) {
                            for (int i = 0; i < voteData.size(); i++) {
                                int current = Integer.parseInt(voteData.get(i).numOfVote);
                                if (current > max) {
                                    max = current;
                                    maxVote = voteData.get(i);
                                }
                            }
                            if (max == Integer.parseInt(voteData.get(0).numOfVote)) {//如果刚开始的最大值就等于原始列表的第一个的值，则直接将最大值指向原始列表的第一个
                                maxVote = voteData.get(0);
                            }
                            //将最大值的元素加入结果集
                            sortedVotes.add(maxVote);
                            //从原始列表中删除本轮已经加入到结果集中的票
                            voteData.remove(maxVote);
                            //重新取列表中第一个元素的票数
                            if (voteData.size() > 0) {
                                max = Integer.parseInt(voteData.get(0).numOfVote);
                            }

                        }
                        // Runs after sorting, because buildChartData reads the leader from index
                        // 0.
                        updateChart();
                        resultAdapter.notifyDataSetChanged();
                    }

                    break;
                case ERROR_CODE:
                    int errorCode = (Integer) msg.obj;
                    SystemUtils.showServerStatusDialog(VoteResultActivity.this, errorCode);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Sets the chart ring size from showShadow before the data is built; with the default flags
     * the border is on and the fill ratio is 0.7.
     */
    private void updateChart() {
        if (showShadow) {
            showBorder = true;
        }
        if (showShadow) {
            pieChart.setCircleFillRatio(0.7f);
        } else {
            pieChart.setCircleFillRatio(1f);
        }

        buildChartData();

    }

    private void buildChartData() {
        // 统计这一期的总票数，并计算出每个票占资助项目的百分比
        if (null != sortedVotes && sortedVotes.size() > 0) {
            for (VoteDataResponse.Result.VoteData vote : sortedVotes) {
                // numOfVote arrives as a string and is parsed here.
                totalVotes += Integer.parseInt(vote.numOfVote);
            }
            for (VoteDataResponse.Result.VoteData vote : sortedVotes) {
                // With zero total votes, every votePercent is 0.
                if (totalVotes != 0) {
                    // Integer division truncates; for example, counts 9, 5, 3 give a total of 17
                    // and percents 52, 29 and 17, which add up to 98 rather than 100.
                    vote.votePercent = Integer.parseInt(vote.numOfVote) * 100 / totalVotes;
                } else {
                    vote.votePercent = 0;
                }
            }

            // 构造饼图

            List<SliceValue> values = new ArrayList<SliceValue>();

            for (VoteDataResponse.Result.VoteData vote : sortedVotes) {
                // Each slice gets a colour index from ChartColorUtil.randomColorIndex, and the
                // same index is stored on the entry as voteColorRes.
                int colorRes = ChartColorUtil.randomColorIndex();
                SliceValue sliceValue = new SliceValue(vote.votePercent, colorRes);
                vote.voteColorRes = colorRes;
                values.add(sliceValue);
            }

            chartData = new PieChartData(values);

            chartData.setHasBorder(showBorder);
            chartData.setHasShadow(showShadow);
            chartData.setHasLabels(showLabels);

            chartData.setCenterCircleScale(0.81f);
            chartData.setSliceSpacing(20);

            chartData.setHasLabelsOutside(false);
            chartData.setCenterCircleColor(getResources().getColor(R.color.main_black));
            chartData.setValueLabelColor(getResources().getColor(R.color.text2_light_gray));
            chartData.setSliceSpacing(16);

            // The centre shows the leader's percent as a bare number, with its fund title below it
            // when showTitleText is set.
            if (showPercentText) {
                chartData.setCenterText1("" + sortedVotes.get(0).votePercent);
                chartData.setCenterText1FontSize(52);
                chartData.setCenterText1Color(getResources().getColor(R.color.text1_white));
            }
            if (showTitleText) {
                chartData.setCenterText2(sortedVotes.get(0).fundTitle);
                chartData.setCenterText2FontSize(16);
                chartData.setCenterText2Color(getResources().getColor(R.color.text2_light_gray));
            }

            pieChart.setPieChartData(chartData);
        }
    }

    @Override
    public void onClick(View v) {
        // The delete icon is the only control, and it closes the screen.
        switch (v.getId()) {
            case R.id.iv_delete:
                finish();
                break;
            default:
                break;
        }

    }
}
