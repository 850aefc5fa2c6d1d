/*
 * Lists the fund choices of a charity campaign so a member can vote. onCreate stores this activity
 * in the static instance field, reads the campaign id, member id and period number from the
 * intent, builds the views and requests the choice list. A successful response is passed to the
 * Handler, which appends the choices to the list shared with VoteAdapter, refreshes it, and one
 * second later swaps the loading view for the list. onFailure shows the failure view, and its
 * reload button requests the list again.
 */
package com.dratazo.shanwoxing.charity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.okhttp.RequestBody;
import com.dratazo.shanwoxing.AppConstants;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.common.adapter.VoteAdapter;
import com.dratazo.shanwoxing.common.network.ResponseCallback;
import com.dratazo.shanwoxing.common.network.ApiClient;
import com.dratazo.shanwoxing.common.model2.CampFundChoiceResponse;
import com.dratazo.shanwoxing.common.system.LoadingHelper;
import com.dratazo.shanwoxing.common.system.SystemUtils;
import com.dratazo.shanwoxing.common.system.LoadingDialog;
import com.dratazo.shanwoxing.common.widget.MyListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VoteActivity extends Activity implements View.OnClickListener, ResponseCallback {

    /**
     * Set in onCreate so VoteDetialActivity can finish this screen after the user moves on to the
     * results.
     */
    public static VoteActivity instance = null;
    private TextView titleView;
    private RelativeLayout backButton;
    private MyListView voteListView;
    private VoteAdapter voteAdapter;
    private Intent intent;
    private int charityId;
    private String memberId;
    /**
     * Shared with voteAdapter; the Handler appends to it in place, so the adapter sees new rows
     * after notifyDataSetChanged.
     */
    private List<CampFundChoiceResponse.Result.CampFundChoice> votes = new ArrayList<CampFundChoiceResponse.Result.CampFundChoice>();
    private Gson paramEncoder = new Gson();
    private static final int LOADED_CODE = 10;
    private static final int ERROR_CODE = 0;
    private LoadingHelper loadingHelper;
    private View loadingView;
    private View failedView;
    private View reloadButton;
    /**
     * Read from the intent with a default of 1 and passed to the adapter.
     */
    private int periodNum;
    /**
     * Created lazily by showProgress and set back to null by dismissProgress.
     */
    private LoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vote);
        instance = this;
        SystemUtils.setStatusBarColor(this, getResources().getColor(R.color.bg5_blue));
        intent = getIntent();
        // Missing extras default to 1 for charityId and periodNum; memberId is null when absent.
        charityId = intent.getIntExtra("charityId", 1);
        memberId = intent.getStringExtra("memberId");
        periodNum = intent.getIntExtra("periodNum", 1);
        // Runs after the extras are read, because the adapter is built with charityId, memberId
        // and periodNum.
        initViews();
        loadVotes();
    }

    private void initViews() {

        titleView = findViewById(R.id.tv_top);
        titleView.setText("投票");
        backButton = findViewById(R.id.rl_back);
        voteListView = findViewById(R.id.lv);
        loadingView = findViewById(R.id.rl_progress_loading_root);
        loadingHelper = new LoadingHelper(this, loadingView);

        failedView = findViewById(R.id.rl_failed_load_root);
        reloadButton = failedView.findViewById(R.id.button_reload);
        failedView.setVisibility(View.GONE);

        reloadButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        voteAdapter = new VoteAdapter(this, votes, charityId, memberId, periodNum);
        voteListView.setAdapter(voteAdapter);

    }

    private void loadVotes() {
        failedView.setVisibility(View.GONE);
        // The Integer map makes Gson write the id as a JSON number; for example, charityId 3 gives
        // {"camp_id":3}, unlike the string id sent by SponsorActivity.
        Map<String, Integer> jsonParams = new HashMap<String, Integer>();
        jsonParams.put("camp_id", charityId);

        String json = paramEncoder.toJson(jsonParams);
        RequestBody body = RequestBody.create(AppConstants.jsonMediaType, json);
        ApiClient.getInstance().post("https://api.charity.example/AppAdmin/charity/getCampFundChoiceListByCampID.do",
                this, body, LOADED_CODE, this, CampFundChoiceResponse.class);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_back:
                finish();
                break;
            case R.id.button_reload:
                loadVotes();
                break;

            default:
                break;
        }

    }

    @Override
    public void onSuccess(int resultFor, Object result) {
        switch (resultFor) {
            case LOADED_CODE:
                CampFundChoiceResponse response = (CampFundChoiceResponse) result;

                // Only a non-null successful response is forwarded; the whole response object
                // travels in msg.obj and is unpacked on the Handler's thread.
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

    /**
     * Applies loaded data and errors to the views on the thread that created the activity.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOADED_CODE:
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            loadingHelper.switchViews(true, true, loadingView, voteListView);
                        }
                    }, 1000);

                    CampFundChoiceResponse response = (CampFundChoiceResponse) msg.obj;
                    // This local list hides the field of the same name, which is why the loop
                    // appends through VoteActivity.this.votes to reach the list the adapter holds.
                    List<CampFundChoiceResponse.Result.CampFundChoice> votes = response.result.CampFundChoiceList;
                    if (null != votes && votes.size() > 0) {
                        for (CampFundChoiceResponse.Result.CampFundChoice vote : votes) {
                            VoteActivity.this.votes.add(vote);
                        }
                    }
                    voteAdapter.notifyDataSetChanged();

                    break;
                case ERROR_CODE:
                    int errorCode = (Integer) msg.obj;
                    // Shows the failure view so the user can press reload.
                    failedView.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Builds the dialog only on first use, makes it ignore touches outside, and reuses it on later
     * calls.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        progressDialog.show();
    }

    private void dismissProgress() {
        // Setting the field to null afterwards makes the next showProgress build a new dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
