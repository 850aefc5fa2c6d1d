/*
 * Shows a member's account amount and a paged list of fund transactions, fetched six rows at a
 * time, with the creation time of the last row as the cursor for the next page. onCreate takes the
 * member id and the amount from the launching intent, builds the views and requests the first page
 * from the current time. The network callbacks onSuccess and onFailure only wrap the result in a
 * Message. The handler then updates the list, the paging footer and the failure view. The
 * canLoadMore and isRefreshing flags are shared by the swipe-up listener, the pull-to-refresh
 * handler and the message handler. They stop swipe-up loads from overlapping and decide whether a
 * page replaces the list or extends it.
 */
package com.dratazo.shanwoxing.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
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
import com.dratazo.shanwoxing.common.adapter.TransactionAdapter;
import com.dratazo.shanwoxing.common.network.ApiClient;
import com.dratazo.shanwoxing.common.network.ResponseCallback;
import com.dratazo.shanwoxing.common.model2.MemberFundTransaction;
import com.dratazo.shanwoxing.common.model2.MemberTransactionResponse;
import com.dratazo.shanwoxing.common.system.DateUtils;
import com.dratazo.shanwoxing.common.system.LoadingHelper;
import com.dratazo.shanwoxing.common.system.SystemUtils;
import com.dratazo.shanwoxing.common.widget.RefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountAmountActivity extends Activity implements View.OnClickListener,
		ResponseCallback {

	/**
	 * Message code for a failed load; the message carries the HTTP status code as an Integer.
	 */
	private static final int MSG_LOAD_FAILED = 0;
	/**
	 * Used both as the request code passed to ApiClient.post and as the handler code for a
	 * delivered page, so onSuccess also matches on it.
	 */
	private static final int MSG_LOAD_SUCCESS = 10;

	private RefreshLayout refreshLayout;
	private TextView titleView;
	private RelativeLayout backLayout;
	private TextView moneyView;
	private ListView listView;
	private TransactionAdapter	adapter;
	/**
	 * Gate for swipe-up paging. It is cleared when a page load starts. It is set again when a
	 * non-empty page arrives, or when a load fails while the footer is attached. After an empty
	 * page it stays false, so no further pages are requested.
	 */
	private boolean canLoadMore = true;
	/**
	 * Set by pull-to-refresh so that the next non-empty page replaces the list instead of being
	 * appended; it is cleared only when such a page arrives.
	 */
	private boolean isRefreshing = false;
	private LinearLayout topBarLayout;

	private String memberId , accountAmount;
	private Intent intent;
	private LoadingHelper loadingHelper;
	private View loadingView;
	private TextView footerText;
	private View footerView;
	private ProgressBar footerProgressBar;

	private View failedLoadView;
	private View reloadButton;

	/**
	 * Rows handed to the adapter. The handler appends each page here, and the swipe-up listener
	 * reads the createTime of the last row as the next cursor.
	 */
	private List<MemberFundTransaction> transactions = new ArrayList<MemberFundTransaction>();

	private Gson gson = new Gson();

	/**
	 * Bound to the looper of the thread that constructs the activity, so list, footer and
	 * visibility changes from network callbacks run there, whatever thread ApiClient calls back
	 * on.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_FAILED:
					int statusCode = (int) msg.obj;
					// With nothing listed, the full-screen failure view and its reload button
					// appear. Otherwise the rows stay, only the footer reports the error, and
					// swipe-up is re-enabled so the user can retry.
					if (adapter.isEmpty()) {
						failedLoadView.setVisibility(View.VISIBLE);
					} else {
						if (listView.getFooterViewsCount() > 0) {
							footerText.setText("请检查网络");
							footerProgressBar.setVisibility(View.GONE);
							footerView.setVisibility(View.VISIBLE);
							canLoadMore = true;
						}
					}
				break;
			case MSG_LOAD_SUCCESS:
				// The loading overlay is switched to the list two seconds later, whether or not
				// the result holds any rows.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						loadingHelper.switchViews(true, true, loadingView,
								listView);
					}
				}, 2000);

				MemberTransactionResponse.Result result = (MemberTransactionResponse.Result) msg.obj ;
				if (result != null) {
					if (result.mbrFundTransactionList != null && result.mbrFundTransactionList.size() > 0) {
						// A non-empty page detaches the paging footer and reopens swipe-up
						// loading.
						if (listView.getFooterViewsCount() > 0) {
							footerProgressBar.setVisibility(View.GONE);
							footerText.setText("");
							listView.removeFooterView(footerView);
							canLoadMore = true;
						}
						// For a refresh, old rows are dropped only once a replacement page exists,
						// so a failed or empty refresh keeps the previous list.
						if (isRefreshing) {
							isRefreshing = false;
							transactions.clear();
						}

						for (int i = 0; i < result.mbrFundTransactionList.size(); i++) {
							transactions.add(result.mbrFundTransactionList.get(i));
						}
						adapter.notifyDataSetChanged();
					} else {
						// An empty page means the cursor has reached the end. The footer, if
						// attached, shows the end text, and canLoadMore is left false.
						adapter.notifyDataSetChanged();
						if (listView.getFooterViewsCount() > 0) {
							footerText.setText("已经加载全部数据");
							footerProgressBar.setVisibility(View.GONE);
							footerView.setVisibility(View.VISIBLE);
						}
					}
					
				}
				
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_amount);
		SystemUtils.setStatusBarColor(this, getResources().getColor(R.color.bg6_red)); // 让状态栏变色
		intent = getIntent();
		memberId = intent.getStringExtra("memberId");
		accountAmount = intent.getStringExtra("accountAmount");
		initViews();
		
		// The first page starts from the current time; older rows are then reached through
		// createTime cursors.
		loadTransactions(memberId, DateUtils.getCurrentTime());
	}

	private void initViews() {
		refreshLayout = findViewById(R.id.refreshLayout);
		refreshLayout.disableWhenHorizontalMove(true);

		topBarLayout = findViewById(R.id.top_bar_linear);
		topBarLayout.setBackgroundColor(getResources().getColor(
				R.color.bg6_red));

		// The footer is inflated once and reused: it is attached while a page loads and removed
		// when rows arrive.
		footerView = LayoutInflater.from(this).inflate(R.layout.lv_footer, null);
		footerProgressBar = footerView.findViewById(R.id.pb_footer);
		footerText = footerView.findViewById(R.id.tv_footer);

		loadingView = findViewById(R.id.rl_progress_loading_root);
		loadingHelper = new LoadingHelper(this, loadingView);
		failedLoadView = findViewById(R.id.rl_failed_load_root);
		reloadButton = failedLoadView.findViewById(R.id.button_reload);
		failedLoadView.setVisibility(View.GONE);
		reloadButton.setOnClickListener(this);
		titleView = findViewById(R.id.tv_top);
		backLayout = findViewById(R.id.rl_back);
		moneyView = findViewById(R.id.money);
		listView = findViewById(R.id.lv);
		if (accountAmount!=null) {
			moneyView.setText(accountAmount);
		}
		titleView.setText("账号金额");
		backLayout.setOnClickListener(this);

		adapter = new TransactionAdapter(this, transactions);

		refreshLayout.setPtrHandler(new in.srain.cube.views.ptr.PtrHandler() {
			/*
			 * 下拉刷新：2秒后标记为刷新并重新加载第一页
			 */
			@Override
			public void onRefreshBegin(PtrFrameLayout ptrFrame) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						isRefreshing = true;
						loadTransactions(memberId, DateUtils.getCurrentTime());
						// refreshComplete runs right after the request is sent, so the header
						// closes before the response arrives; the list changes later through the
						// handler.
						refreshLayout.refreshComplete();
					}
				}, 2000);
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// Pulling down is allowed only when the list content cannot scroll further up.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				MemberFundTransaction transaction = (MemberFundTransaction) parent.getItemAtPosition(pos);
				String orderType = transaction.type;
				// Only type 1 opens the decision detail screen; empty, 0 and other types do
				// nothing.
				if (orderType != null && !orderType.isEmpty()) {
					switch (Integer.parseInt(orderType)) {
					case 1:
						Intent intent = new Intent(AccountAmountActivity.this, DetialByDecisionActivity.class);
						// A null fundId falls back to 1, the same default DetialByDecisionActivity
						// uses with getIntExtra. The ternary unboxes to int, so the int overload
						// of putExtra is used.
						intent.putExtra("fundId", transaction.fundId == null ? 1 : Integer.valueOf(transaction.fundId));
						intent.putExtra("fundDecisionId", transaction.fundDecisionId);
						startActivity(intent);
						break;
					case 0:
						break;
					default:
						break;
					}
				}
			}
		});

		listView.setOnTouchListener(new View.OnTouchListener() {
			private float downY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// downY is kept from ACTION_DOWN, and for every event except ACTION_UP upY equals
				// downY, so the distance is non-zero only when the finger lifts. Example: down at
				// y=1400 and up at y=800 gives 600, which is above the 500-pixel threshold and
				// loads the next page.
				if (event.getAction() == MotionEvent.ACTION_DOWN) downY = event.getY();
				float upY = event.getAction() == MotionEvent.ACTION_UP ? event.getY() : downY;
				if (downY - upY > 500) {
					final ListView lv = (ListView) v;
					if (canLoadMore) {
						canLoadMore = false;
						if (listView.getFooterViewsCount() <= 0) {
							// Added as non-selectable, so a tap on the footer is not delivered as
							// an item click.
							lv.addFooterView(footerView, null, false);
						}
						footerProgressBar.setVisibility(View.VISIBLE);
						footerText.setText("加载中...");

						// The request goes out two seconds after the footer shows its loading
						// state. canLoadMore stays false meanwhile, so further swipes do not queue
						// extra loads.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// 以最后一条记录的时间为起点加载下一页，列表为空时从当前时间加载
								loadTransactions(memberId, transactions.isEmpty() ? DateUtils.getCurrentTime()
										: transactions.get(transactions.size() - 1).createTime);
							}
						}, 2000);
					}
				}
				// Returning false leaves the event to the ListView, so scrolling and item clicks
				// still work.
				return false;
			}
		});
		
		// Adding a footer before setAdapter makes ListView wrap the adapter so that footers can be
		// added later, which older Android versions require. It is removed at once, so no footer
		// shows until paging starts.
		listView.addFooterView(footerView);
		listView.setAdapter(adapter);
		listView.removeFooterView(footerView);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.button_reload:
			// Retry restarts from the first page; loadTransactions hides the failure view before
			// it sends the request.
			loadTransactions(memberId, DateUtils.getCurrentTime());
			break;
		default:
			break;
		}
	}

	/**
	 * Posts member_id, create_time (the cursor) and num_of_row 6 as a JSON body. The reply arrives
	 * in onSuccess or onFailure with request code MSG_LOAD_SUCCESS.
	 */
	private void loadTransactions(String memberId, String creatTime) {
		failedLoadView.setVisibility(View.GONE);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("member_id", memberId);
		params.put("create_time", creatTime);
		params.put("num_of_row", 6);
		String paramJson = gson.toJson(params);
		RequestBody body = RequestBody.create(AppConstants.jsonMediaType, paramJson);
		ApiClient.getInstance().post("https://api.donation.example/DonationAdmin/member/getMbrDecisionByMbrID.do",
				this, body, MSG_LOAD_SUCCESS, this, MemberTransactionResponse.class);
	}

	@Override
	public void onSuccess(int requestCode, Object info) {
		switch (requestCode) {
		case MSG_LOAD_SUCCESS:
			MemberTransactionResponse response = (MemberTransactionResponse) info;
			// A reply whose success flag is false is treated as a failure with status 200, so the
			// same failure display applies.
			if (response != null && response.success) {
				Message message = new Message();
				message.what = MSG_LOAD_SUCCESS;
				message.obj = response.result;
				handler.sendMessage(message);
			} else {
				onFailure(200, requestCode);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onFailure(int statusCode, int tag) {
		Message message = new Message();
		message.what = MSG_LOAD_FAILED;
		message.obj = statusCode;
		handler.sendMessage(message);
	}

}
