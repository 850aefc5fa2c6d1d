/*
 * Shows a member's donation records in a pull-to-refresh list that loads further pages as the user
 * scrolls. onCreate wires the views and sends the first request, and loadDonations posts a JSON
 * body to the server. The ResponseCallback methods turn each reply into a message for handler, and
 * handleMessage updates the shared donations list, the footer and the loading or failure views on
 * the thread that created the activity. The hasMore and refreshing flags carry state between the
 * scroll listener, the refresh handler and handleMessage: hasMore blocks a second page request
 * while one is pending, and refreshing makes the next non-empty page replace the list instead of
 * extending it.
 */
package com.dratazo.shanwoxing.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import com.google.gson.Gson;
import com.squareup.okhttp.RequestBody;
import com.dratazo.shanwoxing.AppConstants;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.common.adapter.DonationRecordAdapter;
import com.dratazo.shanwoxing.common.network.ApiClient;
import com.dratazo.shanwoxing.common.network.ResponseCallback;
import com.dratazo.shanwoxing.common.model2.DonationListResponse;
import com.dratazo.shanwoxing.common.system.LoadingHelper;
import com.dratazo.shanwoxing.common.system.SystemUtils;
import com.dratazo.shanwoxing.common.widget.RefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DonationRecordActivity extends Activity implements View.OnClickListener, ResponseCallback{

    /**
     * Message codes for handleMessage; MSG_LOAD_DONATIONS is also the request id passed to
     * ApiClient.
     */
    private static final int MSG_LOAD_DONATIONS = 10;
    private static final int MSG_SHOW_ERROR = 20;
    private static final int MSG_LOAD_FAILED = 30;

    private RelativeLayout backLayout;
    private ListView listView;
    private TextView titleText;

    private RefreshLayout refreshLayout;
    private View footerView;
    private ProgressBar footerProgress;
    private TextView footerText;
    private LoadingHelper loadingHelper;
    private View loadingView;
    private View failedView,reloadButton;
    private ImageView emptyImage;

    /**
     * Read from the launching intent and reused for every request and for the detail screen.
     */
    private String memberId;
    private Intent intent;

    /**
     * True when reaching the bottom may start another page request. It is cleared when a request
     * starts and set again only when a non-empty page arrives while the footer is attached.
     */
    private boolean hasMore = true;
    /**
     * Set by pull-to-refresh so that the next non-empty page clears donations before appending.
     */
    private boolean refreshing = false;

    private DonationRecordAdapter donationAdapter;
    /**
     * Backing list shared with donationAdapter; handleMessage changes it and then calls
     * notifyDataSetChanged.
     */
    private List<DonationListResponse.Result.Donation> donations = new ArrayList<>();

    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_activities);
        SystemUtils.setStatusBarColor(this, getResources().getColor(R.color.bg5_blue));
        intent = getIntent();
        memberId = intent.getStringExtra("memberId");
        backLayout = findViewById(R.id.rl_back);
        titleText = findViewById(R.id.tv_top);
        listView = findViewById(R.id.lv);
        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.disableWhenHorizontalMove(true);
        // The footer is inflated once, attached when paging starts and removed when a page with
        // rows arrives.
        footerView = LayoutInflater.from(this).inflate(R.layout.lv_footer,null);
        footerProgress = footerView.findViewById(R.id.pb_footer);
        footerText = footerView.findViewById(R.id.tv_footer);
        loadingView = findViewById(R.id.rl_progress_loading_root);
        loadingHelper = new LoadingHelper(this,loadingView);
        failedView = findViewById(R.id.rl_failed_load_root);
        reloadButton = failedView.findViewById(R.id.button_reload);
        failedView.setVisibility(View.GONE);
        reloadButton.setOnClickListener(this);
        emptyImage = findViewById(R.id.no_action_iv);
        emptyImage.setImageResource(R.mipmap.no_donation_info);
        backLayout.setOnClickListener(this);
        titleText.setText("我的捐款记录");

        // The list shows the no_action view whenever the adapter has no rows, here with the
        // donation image set just above.
        listView.setEmptyView(findViewById(R.id.no_action));
        donationAdapter = new DonationRecordAdapter(this,donations);

        refreshLayout.setPtrHandler(new in.srain.cube.views.ptr.PtrHandler() {
            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                // After a 1 s delay the refresh restarts from the first page with an empty
                // donation id. refreshComplete runs right after the request is sent, so the pull
                // indicator closes before the reply arrives.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshing = true;
                        loadDonations(memberId,"",10);
                        refreshLayout.refreshComplete();
                    }
                }, 1000);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View view, View view1) {
                // A refresh may start only while the list content can still be pulled down, that
                // is, while it is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame,view,view1);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer is added as not selectable, so clicks reach only donation rows and
                // this cast holds.
                DonationListResponse.Result.Donation donation = (DonationListResponse.Result.Donation) parent.getItemAtPosition(position);
                Intent intent = new Intent(DonationRecordActivity.this,DetialByDonationActivity.class);
                intent.putExtra("memberId",memberId);
                intent.putExtra("donationId",donation.donationId);
                startActivity(intent);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                ListView lv = (ListView) absListView;
                int count = totalItemCount;
                // Counts the positions up to the last visible one, footer included. For example,
                // 10 rows with the last visible at position 9 gives 10, which equals
                // totalItemCount 10 and starts a page load.
                int onScreenNum = lv.getLastVisiblePosition()+1;

                // Load the next page once the last item has scrolled into view
                if (onScreenNum > 2 && onScreenNum == count && count > 0) {
                    // The >2 guard means a list of one or two rows never pages. Clearing hasMore
                    // before posting keeps later scroll events from queuing duplicate requests
                    // while this one is pending.
                    if (hasMore){
                        hasMore = false;
                        lv.addFooterView(footerView,null,false);
                        footerProgress.setVisibility(View.VISIBLE);
                        footerText.setText("加载中...");

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The next page of 10 is keyed by the donationId of the last
                                // loaded donation.
                                loadDonations(memberId, donations.get(donations.size() - 1).donationId,10);
                            }
                        }, 1000);
                    }
                }
            }
        });
        // Adding and then removing the footer around setAdapter makes the list wrap the adapter so
        // that footers can be attached later. On older platform versions, addFooterView is
        // otherwise not allowed after setAdapter.
        listView.addFooterView(footerView);
        listView.setAdapter(donationAdapter);
        listView.removeFooterView(footerView);
        // First page: an empty donation id and 10 rows.
        loadDonations(memberId,"",10);
    }

    /**
     * Sends member_id, donation_id as the paging cursor (empty for the first page) and num_of_row
     * as the string "10", serialised by Gson into a JSON object body.
     */
    private void loadDonations(String mbrId,String desId,int number) {
        // Hides the failure view so that a retry started from it does not leave it covering the
        // list.
        failedView.setVisibility(View.GONE);
        Map<String,Object> prarms = new HashMap<>();
        prarms.put("member_id",mbrId);
        prarms.put("donation_id",desId);
        prarms.put("num_of_row",number+"");
        String json = gson.toJson(prarms);
        RequestBody jsonBody = RequestBody.create(AppConstants.jsonMediaType,json);
        // ApiClient gets this activity as the callback and MSG_LOAD_DONATIONS as the id, and
        // parses the reply into DonationListResponse.
        ApiClient.getInstance().post("https://api.backend.example/AppAdmin/member/getMbrDonationByMbrID.do",this,jsonBody,MSG_LOAD_DONATIONS,this,DonationListResponse.class);
    }

    @Override
    public void onSuccess(int id, Object o) {
        // A null reply or success false goes to MSG_LOAD_FAILED; otherwise only result travels in
        // the message.
        DonationListResponse donationListResponse = (DonationListResponse) o;
        if (donationListResponse != null && donationListResponse.success){
            Message msg = new Message();
            msg.what = MSG_LOAD_DONATIONS;
            msg.obj = donationListResponse.result;
            handler.sendMessage(msg);
        } else {
            handler.sendEmptyMessage(MSG_LOAD_FAILED);
        }

    }

    @Override
    public void onFailure(int statusCode, int id) {
        // The status code rides in msg.obj so MSG_SHOW_ERROR can show it in a dialog.
        Message msg = new Message();
        msg.what = MSG_SHOW_ERROR;
        msg.obj = statusCode;
        handler.sendMessage(msg);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rl_back:
                this.finish();
                break;
            case R.id.button_reload:
                // A retry restarts from the first page but leaves refreshing unchanged, so rows
                // are appended to whatever donations holds.
                loadDonations(memberId,"",10);
                break;
        }
    }

    /**
     * Created at field initialisation, so its messages run on the thread that built the activity.
     * Every list, footer and flag change caused by a response happens here.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_LOAD_DONATIONS:
                    // Hands loadingView and listView to loadingHelper.switchViews 2 s after each
                    // successful reply, including an empty page.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadingHelper.switchViews(true,true,loadingView,listView);
                        }
                    },2000);

                    DonationListResponse.Result result = (DonationListResponse.Result) msg.obj;
                    if (result != null){
                        if (result.donationList != null && result.donationList.size() > 0){
                            // The footer is attached only while a page request is pending, so this
                            // removes it and re-enables paging. It leaves the first load and
                            // refreshes untouched.
                            if (listView.getFooterViewsCount() > 0){
                                footerProgress.setVisibility(View.GONE);
                                footerText.setText("");
                                listView.removeFooterView(footerView);
                                hasMore = true;
                            }
                            // A refresh reply replaces the old rows, and the flag is cleared so
                            // later pages append again.
                            if (refreshing){
                                refreshing = false;
                                donations.clear();
                            }
                            for (int i = 0;i < result.donationList.size();i++){
                                donations.add(result.donationList.get(i));
                            }
                            donationAdapter.notifyDataSetChanged();
                        } else {
                            // For an empty page the list redraws unchanged. If paging attached the
                            // footer, it stays with an all-loaded text and hasMore stays false, so
                            // further scrolling requests nothing.
                            donationAdapter.notifyDataSetChanged();
                            if (listView.getFooterViewsCount() > 0){
                                footerText.setText("已经加载全部数据");
                                footerProgress.setVisibility(View.GONE);
                                footerView.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    // A second switch is posted after 1 s, so both the 1 s and the 2 s callbacks
                    // run after every successful reply.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadingHelper.switchViews(true,true,loadingView,listView);
                        }
                    }, 1000);
                    break;
                case MSG_SHOW_ERROR:
                    int statusCode = (int) msg.obj;
                    // With no rows yet, the full failure view with its reload button replaces the
                    // loading view. With rows present, only the footer text changes and a status
                    // dialog appears, so the loaded data stays visible.
                    if (donationAdapter.isEmpty()){
                        loadingHelper.switchViews(true,true,loadingView,failedView);
                        failedView.setVisibility(View.VISIBLE);
                    } else {
                        footerProgress.setVisibility(View.GONE);
                        footerText.setText("请检查网络");
                        SystemUtils.showServerStatusDialog(DonationRecordActivity.this,statusCode);
                    }
                    break;
                // Reached when the server replied without success: the footer shows a network hint
                // and switchViews is posted after 1 s. hasMore is not restored here.
                case MSG_LOAD_FAILED:
                    footerProgress.setVisibility(View.GONE);
                    footerText.setText("请检查网络");
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadingHelper.switchViews(true,true,loadingView,listView);
                        }
                    }, 1000);
                    break;
                default:
                    break;
            }
        }
    };
}
