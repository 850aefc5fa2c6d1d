/*
 * Shows a fund's activity history as a paged list that grows as the user scrolls and resets on
 * pull-to-refresh. loadFundHistory sends each page request. The network callbacks onSuccess and
 * onFailure never touch views; they forward the outcome as a Message to handler, which updates
 * records, the footer and the failure view on the main thread. hasMoreData, nextStartIndex and
 * isRefreshing are shared by the scroll listener, the refresh handler and handler, and decide
 * whether a page is appended or replaces the list. Tapping a row opens a detail screen chosen by
 * the event's html mode and type.
 */
package com.dratazo.shanwoxing.recipient;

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
import com.google.gson.internal.LinkedTreeMap;
import com.squareup.okhttp.RequestBody;
import com.dratazo.shanwoxing.AppConstants;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.charity.ActionHtmlActivity;
import com.dratazo.shanwoxing.common.adapter.FundDetailAdapter;
import com.dratazo.shanwoxing.common.network.ApiClient;
import com.dratazo.shanwoxing.common.network.ResponseCallback;
import com.dratazo.shanwoxing.common.model2.CampEventItem;
import com.dratazo.shanwoxing.common.model2.CampEventListResponse;
import com.dratazo.shanwoxing.common.model2.CampSummary;
import com.dratazo.shanwoxing.common.system.LoadingHelper;
import com.dratazo.shanwoxing.common.system.SystemUtils;
import com.dratazo.shanwoxing.common.widget.RefreshLayout;

import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FundActionRecordActivity extends Activity implements View.OnClickListener, ResponseCallback {

  // Constants for message handler what const
  private static final int MSG_LOAD_FAILED = 0;

  /**
   * Rows asked for per request, sent as num_of_row.
   */
  private static final int PAGE_SIZE = 10;

  // request tag of the fund history request, also used as message what
  private static final int FUND_HISTORY_REQUEST_TAG = 10;

  // Intent related
  private Intent launchIntent;

  // loading and status related
  private LoadingHelper loadingHelper;

  // Class members
  private Gson jsonParser = new Gson();

  // UI elements
  private TextView titleView;

  private RelativeLayout backButton;

  private ListView listView;
  private RefreshLayout refreshLayout;

  private View footerView;
  private ProgressBar footerProgressBar;
  private TextView footerTextView;

  private View loadingRoot;
  private View failedLoadRoot;
  private View reloadButton;

  // Parameters
  private int fundId;

  // control values
  private FundDetailAdapter recordAdapter;

  /**
   * Backing list shared with recordAdapter; only handler changes it, each time followed by
   * notifyDataSetChanged.
   */
  private List<CampEventItem> records = new ArrayList<CampEventItem>();


  /**
   * Next start_index for scroll loads. It steps by one per request while each request asks for
   * PAGE_SIZE rows, and starts at 2 because onCreate already asked for 1.
   */
  private int nextStartIndex = 2;
  /**
   * Gate for scroll loading, cleared as a load starts so repeated bottom-of-list onScroll calls
   * send one request; handler sets it again when it removes the footer after a page or a failure.
   */
  private boolean hasMoreData = true;
  private CampEventListResponse.Result lastPageResult;

  // switch tag to know if it is a refresh or a load more action
  private boolean isRefreshing = false;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_fund_action_record);
    SystemUtils.setStatusBarColor(this, getResources().getColor(R.color.bg5_blue));
    launchIntent = getIntent();
    fundId = launchIntent.getIntExtra("fundId", 0);
    initViews();
    loadFundHistory(fundId, 1);
  }

  private void initViews() {
    footerView = LayoutInflater.from(this).inflate(R.layout.lv_footer, null);
    footerProgressBar = footerView.findViewById(R.id.pb_footer);
    footerTextView = footerView.findViewById(R.id.tv_footer);
    refreshLayout = findViewById(R.id.refreshLayout);
    loadingRoot = findViewById(R.id.rl_progress_loading_root);
    loadingHelper = new LoadingHelper(this, loadingRoot);
    failedLoadRoot = findViewById(R.id.rl_failed_load_root);
    reloadButton = failedLoadRoot.findViewById(R.id.button_reload);
    failedLoadRoot.setVisibility(View.GONE);
    reloadButton.setOnClickListener(this);
    titleView = findViewById(R.id.tv_top);
    backButton = findViewById(R.id.rl_back);
    listView = findViewById(R.id.lv);
    titleView.setText("活动记录");
    backButton.setOnClickListener(this);
    recordAdapter = new FundDetailAdapter(this, records);
    listView.setAdapter(recordAdapter);

    refreshLayout.setPtrHandler(new PtrHandler() {
      @Override
      public void onRefreshBegin(PtrFrameLayout frame) {
          // After two seconds the first page is requested with isRefreshing set, so handler
          // replaces the list instead of appending; refreshComplete runs as soon as the request is
          // sent, not when its answer arrives.
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              isRefreshing = true;
              loadFundHistory(fundId, 1);
              refreshLayout.refreshComplete();
            }
          }, 2000);
      }

      @Override
      public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
      }
    });

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CampEventItem ceItem = (CampEventItem) parent.getItemAtPosition(position);
        int type = ceItem.type;
        // Html mode wins over type; otherwise type picks the screen, and types other than 0, 1, 2
        // and 4 do nothing.
        if (ceItem.htmlContentMode) {
          Intent intent = new Intent(FundActionRecordActivity.this, ActionRecordHtmlActivity.class);
          intent.putExtra("htmlContent", ceItem.htmlContent);
          intent.putExtra("type", ceItem.type);
          startActivity(intent);
        } else if (type == 0) {
          Intent intent = new Intent(FundActionRecordActivity.this, FundCreatedActivity.class);
          // Title, creation date and photo are forwarded from this screen's own intent only when
          // all three are present; otherwise fixed values are sent, the date in the yyyy-MM-dd
          // shape FundCreatedActivity cuts by position.
          if (launchIntent.getStringExtra("title") != null && launchIntent.getStringExtra("createDate") != null
                  && launchIntent.getStringExtra("eventBackgroundPhoto") != null) {
            String title = launchIntent.getStringExtra("title");
            String createDate = launchIntent.getStringExtra("createDate");
            String eventBackgroundPhoto = launchIntent.getStringExtra("eventBackgroundPhoto");
            intent.putExtra("title", title);
            intent.putExtra("createDateFund", createDate);
            intent.putExtra("eventBackgroundPhoto", eventBackgroundPhoto);
          } else {
            intent.putExtra("title", "00");
            intent.putExtra("createDateFund", "0000-00-00");
            intent.putExtra("eventBackgroundPhoto", "23");
          }
          startActivity(intent);
        } else if (type == 1) {
          if ((ceItem.content instanceof String)) {
            return;
          }
          // Gson leaves an untyped content field as a LinkedTreeMap; writing it back to JSON and
          // reading it as CampSummary gives typed fields, and a null content sends the four extras
          // as null.
          LinkedTreeMap content = (LinkedTreeMap) ceItem.content;
          Intent intent = new Intent(FundActionRecordActivity.this, CampSupportedActivity.class);
          String campTitle = null;
          String introMainPhoto = null;
          String sponsorLogoId = null;
          String sponsorName = null;

          if (content != null) {
            CampSummary campSummary = jsonParser.fromJson(jsonParser.toJson(content), CampSummary.class);
            campTitle = campSummary.campTitle;
            introMainPhoto = campSummary.introMainPhoto;
            sponsorLogoId = campSummary.sponsorLogoId;
            sponsorName = campSummary.sponsorName;
          }

          String createDate = ceItem.createDate;
          String amount = ceItem.amount;

          intent.putExtra("campTitle", campTitle);
          intent.putExtra("introMainPhoto", introMainPhoto);
          intent.putExtra("sponsorLogoId", sponsorLogoId);
          intent.putExtra("sponsorName", sponsorName);
          intent.putExtra("createDate", createDate);
          intent.putExtra("amount", amount);
          startActivity(intent);
        } else if (type == 2) {
          Intent intent = new Intent(FundActionRecordActivity.this, DonationEventActivity.class);

          String paymentrecordId = ceItem.paymentrecordId;
          String amount = ceItem.amount;
          String createDate = ceItem.createDate;

          intent.putExtra("paymentrecordId", paymentrecordId);
          intent.putExtra("amountDonathion", amount);
          intent.putExtra("createDateDonathion", createDate);
          startActivity(intent);
        } else if (type == 4) {
          Intent intent = new Intent(FundActionRecordActivity.this, ActionHtmlActivity.class);
          intent.putExtra("htmlContent", ceItem.htmlContent);
          startActivity(intent);
        }
      }
    });

    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // Fires when the last row shows: with ten rows at 0 to 9, last position 9 plus one equals
        // totalItemCount 10. The lastPosition > 1 check means a list of one or two rows never
        // triggers it.
        ListView lv = (ListView) view;
        int lastPosition = lv.getLastVisiblePosition();
        if (lastPosition > 1) {
          if (++lastPosition == totalItemCount) {
            if (totalItemCount > 0) {
              if (hasMoreData) {
                hasMoreData = false;
                lv.addFooterView(footerView, null, false);
                footerProgressBar.setVisibility(View.VISIBLE);
                footerTextView.setText("加载中...");
                handler.postDelayed(new Runnable() {
                  @Override
                  public void run() {
                    // Post-increment sends the current value, so the first scroll load asks for 2
                    // and leaves nextStartIndex at 3.
                    loadFundHistory(fundId, nextStartIndex++);
                  }
                }, 1000);
              }
            }
          }
        }
      }
    });

    // Adding a footer before setAdapter makes the ListView wrap the adapter for footers, which
    // older Android versions need before the scroll listener may add one later; it is removed
    // again at once.
    listView.addFooterView(footerView);
    listView.setAdapter(recordAdapter);
    listView.removeFooterView(footerView);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.rl_back:
        finish();
        break;

      case R.id.button_reload:
        loadFundHistory(fundId, 1);
        break;
    }
  }

  /**
   * Builds a JSON body of fund id, start index and PAGE_SIZE and posts it; the answer returns to
   * onSuccess or onFailure with FUND_HISTORY_REQUEST_TAG. The failure view is hidden first so a
   * reload clears it while the request runs.
   */
  private void loadFundHistory(int fundID, int startIndex) {
    failedLoadRoot.setVisibility(View.GONE);

    Map<String, Object> data = new HashMap<String, Object>();
    data.put("fund_id", fundID);
    data.put("start_index", startIndex);
    data.put("num_of_row", PAGE_SIZE);

    String requestJson = jsonParser.toJson(data);
    RequestBody requestBody = RequestBody.create(AppConstants.jsonMediaType, requestJson);
    ApiClient.getInstance().post("https://api.charity.example/Admin//charityfund/getFundHistoryByID.do", this, requestBody, FUND_HISTORY_REQUEST_TAG, this,
        CampEventListResponse.class);
  }

  @Override
  public void onSuccess(int tag, Object result) {
    switch (tag) {
      case FUND_HISTORY_REQUEST_TAG:
        CampEventListResponse response = (CampEventListResponse) result;
        // The result object may be null; handler then only swaps the loading view.
        if (response != null && response.success) {
          Message msg = new Message();
          msg.what = FUND_HISTORY_REQUEST_TAG;
          msg.obj = response.result;
          handler.sendMessage(msg);
        } else {
          // an answer without the events fails as a failed request does (HTTP 200: no status dialog)
          handler.obtainMessage(MSG_LOAD_FAILED, 200).sendToTarget();
        }
        break;
    }
  }

  @Override
  public void onFailure(int statusCode, int tag) {
    Message msg = new Message();
    msg.what = MSG_LOAD_FAILED;
    msg.obj = statusCode;
    handler.sendMessage(msg);
  }

  /**
   * Built with the no-argument constructor while the activity is created, so it runs messages on
   * the main thread's looper and may touch views.
   */
  private Handler handler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case FUND_HISTORY_REQUEST_TAG:
          // Runs two seconds after every answer, empty ones and later pages included.
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              loadingHelper.switchViews(true, true, loadingRoot, listView);
            }
          }, 2000);
          CampEventListResponse.Result result = (CampEventListResponse.Result) msg.obj;
          if (result != null) {
            lastPageResult = result;
            if (result.eventList != null && result.eventList.size() > 0) {
              // A footer here means a scroll load was pending, so it is removed and scroll loading
              // re-enabled; answers from onCreate or a refresh have no footer and leave
              // hasMoreData as it is.
              if (listView.getFooterViewsCount() > 0) {
                footerProgressBar.setVisibility(View.GONE);
                footerTextView.setText("");
                listView.removeFooterView(footerView);
                hasMoreData = true;
              }

              // A refresh answer replaces the rows and restarts paging at 2; an empty refresh
              // answer takes the else branch and keeps the old rows and isRefreshing.
              if (isRefreshing) {
                isRefreshing = false;
                records.clear();
                nextStartIndex = 2;
              }

              for (int i = 0; i < result.eventList.size(); i++) {
                records.add(result.eventList.get(i));
              }
              recordAdapter.notifyDataSetChanged();
            } else {
              // After an empty scroll-loaded page the footer stays attached with this text and
              // hasMoreData stays false, so scrolling sends no more requests.
              footerTextView.setText("已经加载全部数据");
              footerProgressBar.setVisibility(View.GONE);
              footerView.setVisibility(View.VISIBLE);
            }
          }

          break;
        case MSG_LOAD_FAILED:
          int statusCode = (Integer) msg.obj;
          isRefreshing = false;
          // With no rows the full-screen failure view and its reload button appear; otherwise only
          // a pending scroll load is rolled back, and a failed refresh over existing rows changes
          // nothing but isRefreshing.
          if (recordAdapter.isEmpty()) {
            failedLoadRoot.setVisibility(View.VISIBLE);
          } else {
            if (listView.getFooterViewsCount() > 0) {
              footerProgressBar.setVisibility(View.GONE);
              footerTextView.setText("");
              listView.removeFooterView(footerView);
              hasMoreData = true;
              // Example: a failed request for page 3 leaves nextStartIndex at 4, and this brings
              // it back to 3.
              nextStartIndex--; // the page that failed is asked for again
              recordAdapter.notifyDataSetInvalidated();

              SystemUtils.showServerStatusDialog(FundActionRecordActivity.this, statusCode);
            }
          }
          break;
      }
    }
  };
}
