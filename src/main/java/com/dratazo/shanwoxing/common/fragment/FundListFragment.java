/*
 * Shows a paged list of funds fetched with status 1, at 20 rows per request, with pull-to-refresh,
 * a swipe-up load-more and a broadcast that also forces a refresh. Every request goes through
 * requestFunds. ApiClient answers in onSuccess or onFailure, which broadcast
 * ACTION_REFRESH_COMPLETE and pass the outcome to uiHandler. The handler either replaces or
 * extends fundItems, the list the adapter shares, and drives the footer that shows load-more
 * progress. canLoadMore lets only one load-more be pending at a time.
 */
package com.dratazo.shanwoxing.common.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.okhttp.RequestBody;
import com.dratazo.shanwoxing.AppConstants;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.common.adapter.CompleteProjectAdapter;
import com.dratazo.shanwoxing.common.network.ApiClient;
import com.dratazo.shanwoxing.common.network.ResponseCallback;
import com.dratazo.shanwoxing.common.model2.CharityFund;
import com.dratazo.shanwoxing.common.model2.CharityFundListResponse;
import com.dratazo.shanwoxing.common.system.LoadingHelper;
import com.dratazo.shanwoxing.common.system.ScreenUtil;
import com.dratazo.shanwoxing.common.widget.RefreshLayout;
import com.dratazo.shanwoxing.recipient.FundDetailActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 项目列表
 * 
 */
public class FundListFragment extends Fragment implements View.OnClickListener, ResponseCallback {
	/**
	 * Request code passed to ApiClient and reused as Message.what, so it must differ from
	 * MSG_NETWORK_ERROR.
	 */
	private static final int REQUEST_FUND_LIST = 10;

	private static final int MSG_NETWORK_ERROR = 0;

	/**
	 * The first action is received to force a refresh from the first page; the second is only
	 * sent, after each answer or failure.
	 */
	private static final String ACTION_REFRESH_IN_PROJECT = "com.dratazo.shanwoxing.refreshInProject";
	private static final String ACTION_REFRESH_COMPLETE = "com.dratazo.shanwoxing.refreshComplete";

	// 可加载更多的标志
	private boolean canLoadMore = true;
	/**
	 * Set before a refresh request so the next non-empty answer clears fundItems first. An empty
	 * answer leaves it set and keeps the old rows.
	 */
	private boolean reloadOnRefresh = false;
	/**
	 * Only the first requestFunds call runs the loading-view switch; later refreshes and pages
	 * leave the views as they are.
	 */
	private boolean firstLoad = true;
	private com.google.gson.Gson gson = new com.google.gson.Gson();

	/** 页面组件 */
	private View rootView;
	private FrameLayout contentFrame;
	/** 下拉刷新 */
	private RefreshLayout refreshLayout;

	private View loadingRootView;
	private LoadingHelper loadingHelper;
	private View failedLoadRootView;
	/** 重新加载 */
	private View reloadButton;
	// 无数据界面
	private LinearLayout emptyLayout;

	private View footerView;
	private ProgressBar footerProgressBar;
	private TextView footerTextView;
	private ListView listView;

	/** 数据 */
	private List<CharityFund> fundItems = new ArrayList<>();
	private CompleteProjectAdapter fundAdapter;
	/**
	 * Turned false when a request fails while the list is still empty; read through getLoaded.
	 */
	private Boolean loaded = true;

	/** 消息处理 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REQUEST_FUND_LIST:
				// 延迟取消加载动画
				uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						loadingHelper.switchViews(true, true, loadingRootView, contentFrame);
					}
				}, 2000);
				// The view switch is posted two seconds later, while the rows below are applied at
				// once.
				CharityFundListResponse.Result result = (CharityFundListResponse.Result) msg.obj;
				if (result != null) {
					// An empty page writes the all-loaded text into the footer if it is attached.
					// canLoadMore is not reset here, so after a load-more that returned nothing,
					// further swipes do nothing.
					if (result == null || result.charityFundList.size() <= 0) {
						fundAdapter.notifyDataSetChanged();
						// 没有更多数据
						if (listView.getFooterViewsCount() > 0) {
							footerTextView.setText("已经加载全部数据");
							footerProgressBar.setVisibility(View.GONE);
							footerView.setVisibility(View.VISIBLE);
						}
					} else {
						// A non-empty page removes the load-more footer and reopens paging.
						if (listView.getFooterViewsCount() > 0) {
							footerProgressBar.setVisibility(View.GONE);
							footerTextView.setText("");
							 // 加载完毕后移除视图
			                listView.removeFooterView(footerView);
							canLoadMore = true;
						}

						// 清除列表
						if (reloadOnRefresh) {
							reloadOnRefresh = false;
							fundItems.clear();
						}

						// Appending to the adapter's own list keeps the next load-more offset
						// equal to the row count; for example, 40 rows shown makes the next
						// start_index "40".
						for (int i = 0; i < result.charityFundList.size(); i++) {
							fundItems.add(result.charityFundList.get(i));
						}
						fundAdapter.notifyDataSetChanged();
					}
				}
				break;
			// With no rows yet, the full failed-load view is shown. With rows already shown, the
			// failure is written in the footer and canLoadMore is reset so the user can swipe
			// again.
			case MSG_NETWORK_ERROR:
				int errorCode = (int) msg.obj;
				if (fundAdapter.isEmpty()) {
					failedLoadRootView.setVisibility(View.VISIBLE);
					setLoaded(false);
				} else {
					// 网络加载失败
					if (listView.getFooterViewsCount() > 0) {
						footerTextView.setText("请检查网络");
						footerView.setVisibility(View.VISIBLE);
						footerProgressBar.setVisibility(View.GONE);
						canLoadMore = true;
					}
				}
				break;
			default:
				break;
			}
		}
	};

	// 接收广播
	BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The filter registered in onCreate holds only this action. The old rows are cleared
			// when the first page comes back.
			if (action.equals(ACTION_REFRESH_IN_PROJECT)) {
				reloadOnRefresh = true;// 刷新清除以前数据
				requestFunds(1, "0", 20);
			}
		}
	};

	/**
	 * 创建视图
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated and set up once, then kept for later onCreateView calls.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_complete, container, false);
			// 初始化视图
			initViews();
		}

		// 缓存的rootView需要判断是否已经被加过parent，如果有parent需要从parent删除
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}

		return rootView;
	}

	/**
	 * 第一次创建
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered on the activity in onCreate and removed in onDestroy, so the receiver lives
		// as long as the fragment; getActivity must be non-null at both points.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_REFRESH_IN_PROJECT);
		getActivity().registerReceiver(refreshReceiver, intentFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(refreshReceiver);
	}

	/**
	 * 创建Activity之后
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Asks for the first page, start index 0 with 20 rows, once the views from onCreateView
		// exist.
		requestFunds(1, "0", 20);
	}

	/**
	 * 初始背页面组件及相关操作
	 */
	private void initViews() {
		contentFrame = rootView.findViewById(R.id.fl_main);

		// 加载动画相关
		loadingRootView = rootView.findViewById(R.id.rl_progress_loading_root);
		loadingHelper = new LoadingHelper(getActivity(), loadingRootView);
		loadingHelper.switchViews(true, true, loadingRootView, contentFrame);

		failedLoadRootView = rootView.findViewById(R.id.rl_failed_load_root);
		reloadButton = failedLoadRootView.findViewById(R.id.button_reload);
		failedLoadRootView.setVisibility(View.GONE);
		reloadButton.setOnClickListener(this);

		// Inflated with no parent; it is attached to listView only while a load-more is pending or
		// has left a message.
		footerView = LayoutInflater.from(getActivity()).inflate(R.layout.lv_footer, null);
		footerProgressBar = footerView.findViewById(R.id.pb_footer);
		footerTextView = footerView.findViewById(R.id.tv_footer);

		refreshLayout = rootView.findViewById(R.id.refreshLayout);
		refreshLayout.disableWhenHorizontalMove(true);

		// 无结果显视界面
		emptyLayout = rootView.findViewById(R.id.ll_no_search);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) emptyLayout.getLayoutParams();
		// Places the empty-result layout 47% of the way down the screen; for example, a 2000 px
		// screen gives a 940 px top margin. The cast needs the layout's parent to be a
		// RelativeLayout.
		params.topMargin = (int) (ScreenUtil.getScreenHeight(getActivity()) * 0.47);
		emptyLayout.setLayoutParams(params);

		listView = rootView.findViewById(R.id.lv);
		// 设置空view
		listView.setEmptyView(rootView.findViewById(R.id.rl_no_search));
		fundAdapter = new CompleteProjectAdapter(getActivity(), fundItems);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// fund.id must be a numeric string, because it is parsed to an int for
				// FundDetailActivity. The load-more footer is added as not selectable.
				CharityFund fund = (CharityFund) parent.getItemAtPosition(position);
				Intent intent = new Intent(getActivity(), FundDetailActivity.class);
				intent.putExtra("fundId", Integer.parseInt(fund.id));
				startActivity(intent);
			}
		});

		// 下拉刷新
		refreshLayout.setPtrHandler(new in.srain.cube.views.ptr.PtrHandler() {
			@Override
			public void onRefreshBegin(in.srain.cube.views.ptr.PtrFrameLayout ptrFrame) {

				// The refresh request starts two seconds after the pull, and refreshComplete is
				// called right after sending it, not when the answer arrives.
				new android.os.Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						reloadOnRefresh = true;
						requestFunds(1, "0", 20);
						refreshLayout.refreshComplete();
					}
				}, 2 * 1000);
			}

			@Override
			public boolean checkCanDoRefresh(in.srain.cube.views.ptr.PtrFrameLayout frame, View content, View header) {
				// A pull-down is allowed only when the list content can be pulled down, as judged
				// by PtrDefaultHandler.
				return in.srain.cube.views.ptr.PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}
		});

		// 加载更多
		listView.setOnTouchListener(new View.OnTouchListener() {
			// y1 keeps the ACTION_DOWN position across events; y2 is set only on ACTION_UP.
			private float y1 = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float y2 = 0;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					y1 = event.getY();
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					y2 = event.getY();
				}

				// A load-more fires when the finger lifts more than 500 px above where it went
				// down; for example, down at 1400 and up at 800 gives 600. canLoadMore is cleared
				// at once, so further swipes do nothing until an answer sets it again.
				if (event.getAction() == MotionEvent.ACTION_UP && (y1 - y2) > 500) {
					ListView lv = (ListView) v;
					if (canLoadMore) {
						canLoadMore = false;

						if (listView.getFooterViewsCount() <= 0) {
							lv.addFooterView(footerView, null, false);
						}
						footerProgressBar.setVisibility(View.VISIBLE);
						footerTextView.setText("加载中...");
						uiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// The start index is the row count at the moment the delayed
								// request runs.
								requestFunds(1, fundItems.size() + "", 20);
							}
						}, 2000);
					}
				}
				// Returning false leaves the touch to the ListView, so scrolling still works.
				return false;
			}
		});

		// Adding a footer before setAdapter makes the ListView wrap the adapter so footers can be
		// added and removed later. It is removed straight away until a load-more needs it.
		listView.addFooterView(footerView);
		listView.setAdapter(fundAdapter);
		listView.removeFooterView(footerView);
	}

	/**
	 * 获取Fund
	 */
	private void requestFunds(int status, String startIndex, int numRows) {
		failedLoadRootView.setVisibility(View.GONE);
		if (firstLoad) {
			firstLoad = false;
			loadingHelper.switchViews(false, true, loadingRootView, contentFrame);
		}

		// status and num_of_row go into the JSON body as numbers, and start_index as a string.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("status", status);
		params.put("start_index", startIndex);
		params.put("num_of_row", numRows);

		String json = gson.toJson(params);
		RequestBody body = RequestBody.create(AppConstants.jsonMediaType, json);
		String url = "https://api.charity.example/CharityAdmin//charityfund/getCharityFundByStatus.do";
		ApiClient.getInstance().post(url, getActivity(), body, REQUEST_FUND_LIST, this, CharityFundListResponse.class);
	}

	/**
	 * 网络处理成功
	 */
	@Override
	public void onSuccess(int requestCode, Object response) {
		if (getActivity() == null) return; // answered after the fragment left its activity
		switch (requestCode) {
		case REQUEST_FUND_LIST:
			// 通知刷新完成
			getActivity().sendBroadcast(new Intent(ACTION_REFRESH_COMPLETE));
			CharityFundListResponse cfRep = (CharityFundListResponse) response;
			if (cfRep != null && cfRep.success) {
				Message msg = new Message();
				msg.what = REQUEST_FUND_LIST;
				msg.obj = cfRep.result;
				uiHandler.sendMessage(msg);
			} else {
				// an answer without the funds fails as a failed request does
				uiHandler.obtainMessage(MSG_NETWORK_ERROR, 200).sendToTarget();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 网络处理失败
	 */
	@Override
	public void onFailure(int statusCode, int requestCode) {
		if (getActivity() == null) return; // answered after the fragment left its activity
		getActivity().sendBroadcast(new Intent(ACTION_REFRESH_COMPLETE));
		Message msg = new Message();
		msg.what = MSG_NETWORK_ERROR;
		msg.obj = statusCode;
		uiHandler.sendMessage(msg);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_reload:
			requestFunds(1, "0", 20);
			break;
		default:
			break;
		}
	}

	/**
	 * Accessors for loaded, which only the error branch of uiHandler sets.
	 */
	public void setLoaded(Boolean loaded) {
		this.loaded = loaded;
	}

	public Boolean getLoaded() {
		return loaded;
	}

}
