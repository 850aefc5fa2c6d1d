/*
 * Shows the campaigns a member has taken part in, as a pull-to-refresh list that loads more rows
 * on scroll. onCreate reads memberId and calls initViews before the first request, because
 * loadActivities uses failedView. Requests are keyed by a create_time cursor: the current time
 * first, then the createTime of the last loaded row. Replies arrive through ResponseCallback and
 * are forwarded as messages to handler, the one place that changes campaigns, the footer and the
 * loading or failure views. hasMore and refreshing let the scroll listener, pull-to-refresh and
 * handleMessage keep one page request pending at a time and make a refresh replace instead of
 * append.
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
import com.dratazo.shanwoxing.charity.CharityDetialActivity;
import com.dratazo.shanwoxing.common.adapter.MyActivitiesAdapter;
import com.dratazo.shanwoxing.common.network.ApiClient;
import com.dratazo.shanwoxing.common.network.ResponseCallback;
import com.dratazo.shanwoxing.common.model2.CampListResponse;
import com.dratazo.shanwoxing.common.system.DateUtils;
import com.dratazo.shanwoxing.common.system.LoadingHelper;
import com.dratazo.shanwoxing.common.system.SystemUtils;
import com.dratazo.shanwoxing.common.widget.RefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyActivitiesActivity extends Activity implements View.OnClickListener,ResponseCallback{

    /**
     * MSG_LOAD_ACTIVITIES is also the request id given to ApiClient. A reply without success ends
     * up as MSG_SHOW_ERROR too.
     */
    private static final int MSG_LOAD_ACTIVITIES = 10;
    private static final int MSG_SHOW_ERROR = 20;

    private RelativeLayout backLayout;
    private TextView titleText;
    private ListView listView;

    private RefreshLayout refreshLayout;
    private View footerView;
    private ProgressBar footerProgress;
    private TextView footerText;
    private LoadingHelper loadingHelper;
    private View loadingView;
    private View failedView,reloadButton;

    /**
     * True when reaching the bottom may start another page. It is cleared when a page request
     * starts and restored only by a non-empty page arriving while the footer is attached.
     */
    private boolean hasMore = true;
    /**
     * Set by pull-to-refresh so that the next non-empty reply clears campaigns first.
     */
    private boolean refreshing = false;

    private String memberId;
    private Intent intent;
    private MyActivitiesAdapter campaignAdapter;
    /**
     * Backing list shared with campaignAdapter and changed only in handleMessage before
     * notifyDataSetChanged.
     */
    private List<CampListResponse.Result.Camp> campaigns = new ArrayList<>();

    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_activities);
        SystemUtils.setStatusBarColor(this, getResources().getColor(R.color.bg5_blue));
        intent = getIntent();
        memberId = intent.getStringExtra("memberId");
        initViews();
        // The first page uses the current time as the create_time cursor.
        loadActivities(memberId, DateUtils.getCurrentTime());
    }

    private void initViews() {
        // The footer is inflated once, attached during a page request and removed when rows
        // arrive.
        footerView = LayoutInflater.from(this).inflate(R.layout.lv_footer,null);
        footerProgress = footerView.findViewById(R.id.pb_footer);
        footerText = footerView.findViewById(R.id.tv_footer);
        loadingView = findViewById(R.id.rl_progress_loading_root);
        loadingHelper = new LoadingHelper(this,loadingView);
        failedView = findViewById(R.id.rl_failed_load_root);
        reloadButton = failedView.findViewById(R.id.button_reload);
        failedView.setVisibility(View.GONE);
        reloadButton.setOnClickListener(this);
        backLayout = findViewById(R.id.rl_back);
        titleText = findViewById(R.id.tv_top);
        listView = findViewById(R.id.lv);
        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.disableWhenHorizontalMove(true);
        backLayout.setOnClickListener(this);
        titleText.setText("我的活动");

        // The list shows the no_action view whenever the adapter has no rows.
        listView.setEmptyView(findViewById(R.id.no_action));
        campaignAdapter = new MyActivitiesAdapter(this, campaigns);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer is not selectable, so only campaign rows reach this cast. The row's
                // campId is passed as charityId.
                CampListResponse.Result.Camp camp = (CampListResponse.Result.Camp) parent.getItemAtPosition(position);
                Intent intent = new Intent(MyActivitiesActivity.this,CharityDetialActivity.class);
                intent.putExtra("charityId",camp.campId);
                startActivity(intent);
            }
        });
        refreshLayout.setPtrHandler(new in.srain.cube.views.ptr.PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // After 2 s the list reloads from the current time with refreshing set.
                // refreshComplete runs as soon as the request is sent, not when the reply arrives.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshing = true;
                        loadActivities(memberId, DateUtils.getCurrentTime());
                        refreshLayout.refreshComplete();
                    }
                }, 2000);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View view, View view1) {
                // A refresh starts only while the list content can still be pulled down, that is,
                // at its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, view, view1);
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
                // Counts the positions up to the last visible one. For example, 10 rows with the
                // last visible at position 9 gives 10, which equals totalItemCount 10 and triggers
                // a page load.
                int onScreenNum = lv.getLastVisiblePosition()+1;

                // Load the next page once the last item has scrolled into view
                if (onScreenNum > 2 && onScreenNum == count && count > 0) {
                    // Lists of one or two rows never page because of the >2 guard. hasMore is
                    // cleared before the delayed request so repeated scroll events do not queue
                    // duplicates.
                    if (hasMore){
                        hasMore = false;
                        lv.addFooterView(footerView, null, false);
                        footerProgress.setVisibility(View.VISIBLE);
                        footerText.setText("加载中...");

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The next page is keyed by the createTime of the last loaded
                                // campaign.
                                loadActivities(memberId, campaigns.get(campaigns.size() - 1).createTime);
                            }
                        }, 2000);
                    }
                }
            }
        });
        // Adding and then removing the footer around setAdapter makes the list wrap the adapter so
        // footers can be attached later. On older platform versions, addFooterView is otherwise
        // not allowed after setAdapter.
        listView.addFooterView(footerView);
        listView.setAdapter(campaignAdapter);
        listView.removeFooterView(footerView);
    }

    /**
     * Builds the JSON body from member_id, the create_time cursor and num_of_row. num_of_row is an
     * Integer 10, so Gson writes it as a JSON number.
     */
    private void loadActivities(String id,String dateline){
        // Hides the failure view so that a retry from it does not leave it over the list.
        failedView.setVisibility(View.GONE);
        Map<String,Object> prarms = new HashMap<>();
        prarms.put("member_id",id);
        prarms.put("create_time",dateline);
        prarms.put("num_of_row",10);
        String json = gson.toJson(prarms);
        RequestBody jsonBody = RequestBody.create(AppConstants.jsonMediaType,json);
        ApiClient.getInstance().post("https://api.backend.example/AppAdmin/member/getMbrActionByMbrID.do",this,jsonBody,MSG_LOAD_ACTIVITIES,this,CampListResponse.class);
    }

    @Override
    public void onSuccess(int id, Object o) {
        CampListResponse campListResponse = (CampListResponse) o;
        if (campListResponse != null && campListResponse.success){
            Message msg = new Message();
            msg.what = MSG_LOAD_ACTIVITIES;
            msg.obj = campListResponse.result;
            handler.sendMessage(msg);
        } else {
            // A null reply or success false takes the same path as a failed request with status
            // 200, so the user sees the failure view or the status dialog.
            onFailure(200, id);
        }
    }

    @Override
    public void onFailure(int statusCode, int id) {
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
                loadActivities(memberId, DateUtils.getCurrentTime());
                break;
        }
    }

    /**
     * Created with the activity, so its messages run on the thread that built it. All list, footer
     * and flag updates from replies happen here.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_LOAD_ACTIVITIES:
                    // Hands loadingView and listView to loadingHelper.switchViews 2 s after every
                    // successful reply, even an empty one.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadingHelper.switchViews(true,true,loadingView,listView);
                        }
                    },2000);
                    CampListResponse.Result result = (CampListResponse.Result) msg.obj;
                    if (result != null){
                        if (result.campList != null && result.campList.size() > 0){
                            // The footer is attached only while a page request is pending.
                            // Removing it here re-enables paging for the next scroll to the
                            // bottom.
                            if (listView.getFooterViewsCount() > 0){
                                footerProgress.setVisibility(View.GONE);
                                footerText.setText("");
                                listView.removeFooterView(footerView);
                                hasMore = true;
                            }
                            // A refresh reply replaces the rows, and the flag is reset so later
                            // pages append.
                            if (refreshing){
                                refreshing = false;
                                campaigns.clear();
                            }
                            for (int i = 0;i < result.campList.size();i++){
                                campaigns.add(result.campList.get(i));
                            }
                            campaignAdapter.notifyDataSetChanged();
                        } else {
                            // For an empty page, if paging attached the footer, it shows an
                            // all-loaded text and hasMore stays false, so no further pages are
                            // requested by scrolling.
                            campaignAdapter.notifyDataSetChanged();
                            if (listView.getFooterViewsCount() > 0){
                                footerText.setText("已经加载全部数据");
                                footerProgress.setVisibility(View.GONE);
                                footerView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    break;
                case MSG_SHOW_ERROR:
                    int statusCode = (int) msg.obj;
                    // Before any rows exist, the failure view with its reload button replaces the
                    // loading view. Otherwise the footer shows a network hint and a status dialog
                    // appears over the kept rows.
                    if (campaignAdapter.isEmpty()){
                        loadingHelper.switchViews(true,true,loadingView,failedView);
                        failedView.setVisibility(View.VISIBLE);
                    } else {
                        footerProgress.setVisibility(View.GONE);
                        footerText.setText("请检查网络");
                        SystemUtils.showServerStatusDialog(MyActivitiesActivity.this,statusCode);
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
