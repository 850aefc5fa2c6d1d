/*
 * Searches uncompleted charity campaigns by keyword and shows them in a grid, with pull-to-refresh
 * and a next-page load when the scroll view is released at its bottom. The "curIndex" extra fixes
 * the mode: 0 uses the plain list request, and 1 uses the near request, which also sends province,
 * city and area. onSuccess and onFailure update the shared flags, page counters and charityItems,
 * then post messages to resultHandler, which updates the adapter, footer and error views. A
 * search, refresh or reload asks for page "1" with 8 rows, while a bottom load sends the page
 * counter and then raises it.
 */
package com.dratazo.shanwoxing.charity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.okhttp.RequestBody;
import com.dratazo.shanwoxing.AppConstants;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.common.adapter.CharityGridAdapter;
import com.dratazo.shanwoxing.common.network.ApiClient;
import com.dratazo.shanwoxing.common.network.ResponseCallback;
import com.dratazo.shanwoxing.common.model2.CharityCampItem;
import com.dratazo.shanwoxing.common.model2.CharityCampListResponse;
import com.dratazo.shanwoxing.common.system.ScreenUtil;
import com.dratazo.shanwoxing.common.system.SystemUtils;
import com.dratazo.shanwoxing.common.system.LoadingDialog;
import com.dratazo.shanwoxing.common.widget.RefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchActivity extends Activity implements View.OnClickListener, ResponseCallback {
	/**
	 * REQUEST_UNCOMPLETED and REQUEST_NEAR serve both as ApiClient request types and as handler
	 * codes for an appended page; the MSG_ codes are used only by the handler.
	 */
	private static final int REQUEST_UNCOMPLETED = 10;
	private static final int REQUEST_NEAR = 20;
	private static final int MSG_REFRESH = 30;
	private static final int MSG_LOAD_ALL = 50;
	private static final int MSG_DISMISS_LOADING = 60;
	private static final int MSG_ERROR = 0;

	private LoadingDialog loadingDialog = null;
	private boolean refreshable = true;
	/**
	 * True while the current request is a bottom load. onSuccess then appends instead of
	 * replacing, and a failure rolls the page counter back.
	 */
	private boolean loadingMore = false;
	/**
	 * Set when a page comes back empty for its mode; bottom loads stop until a search or refresh
	 * clears the flag.
	 */
	private boolean noMoreData = false;
	private boolean noMoreNear = false;
	/**
	 * Read only by MSG_LOAD_ALL: an empty page while refreshing clears the grid, otherwise the
	 * footer says everything is loaded.
	 */
	private boolean refreshing = true;
	/**
	 * Set when a request is sent and cleared in either callback; bottom loads are skipped while it
	 * is true.
	 */
	private boolean requesting = false;

	/**
	 * This is the same list the adapter was built with, so every change to it must be followed by
	 * notifyDataSetChanged.
	 */
	private List<CharityCampItem> charityItems = new ArrayList<CharityCampItem>();
	/**
	 * Next page to request in mode 0. Page 1 comes from a search or refresh, so the counter starts
	 * at 2. After a search, the first bottom load sends "2" and leaves 3, and a failed load puts
	 * it back to 2.
	 */
	private int pageIndex = 2;
	private int nearPageIndex = 2;
	private InputMethodManager inputMethodManager;
	private Gson paramEncoder = new Gson();
	private Intent launchIntent;
	private EditText searchInput;
	private ImageView backView, clearView;
	private CharityGridAdapter charityAdapter;
	private TextView confirmView;
	private GridView gridView;
	private RelativeLayout emptyLayout;
	private LinearLayout noSearchLayout;
	private RefreshLayout refreshLayout;
	private ScrollView scrollView;
	private RelativeLayout listLayout, footerLayout;
	private TextView footerText;
	private ProgressBar footerProgress;
	private View failedLoadView;
	private View reloadButton;

	private int tabIndex;
	private String province;
	private String city;
	private String area;

	/**
	 * Built on the thread that creates the activity, so the list, footer and error views are all
	 * changed there.
	 */
	private Handler resultHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// An appended bottom-load page for mode 0: its items are added to the list and the
			// footer ends up hidden.
			case REQUEST_UNCOMPLETED:
				CharityCampListResponse.Result noNear = (CharityCampListResponse.Result) msg.obj;
				if (noNear != null && noNear != null) {
					footerText.setText("加载成功");
					footerLayout.setVisibility(View.VISIBLE);
					footerProgress.setVisibility(View.GONE);
					footerLayout.setVisibility(View.GONE);
					for (int i = 0; i < noNear.CharityCampList.size(); i++) {
						charityItems.add(noNear.CharityCampList.get(i));
					}
					charityAdapter.notifyDataSetChanged();
				}
				break;

			// A mode 1 page is handled the same way.
			case REQUEST_NEAR:
				CharityCampListResponse.Result isNear = (CharityCampListResponse.Result) msg.obj;
				if (isNear != null && isNear != null) {
					footerText.setText("加载成功");
					footerLayout.setVisibility(View.VISIBLE);
					footerProgress.setVisibility(View.GONE);
					footerLayout.setVisibility(View.GONE);
					for (int i = 0; i < isNear.CharityCampList.size(); i++) {
						charityItems.add(isNear.CharityCampList.get(i));
					}
					charityAdapter.notifyDataSetChanged();
				}
				break;
			// onSuccess has already replaced the list, so the adapter only needs redrawing.
			case MSG_REFRESH:
				charityAdapter.notifyDataSetChanged();
				break;
			// Sent when a page comes back empty.
			case MSG_LOAD_ALL:
				refreshable = true;
				if (refreshing) {
					charityItems.clear();
					charityAdapter.notifyDataSetChanged();
				} else {
					footerText.setText("已经加载全部数据");
					footerProgress.setVisibility(View.GONE);
					footerLayout.setVisibility(View.VISIBLE);
				}
				break;
			case MSG_DISMISS_LOADING:
				dismissLoading();
				break;
			// With nothing in the grid, the full failed-load view and its reload button are shown;
			// otherwise the items stay and the footer shows the network message.
			case MSG_ERROR:
				int responseStatusCode = (int) msg.obj;
				if (charityAdapter.isEmpty()) {
					failedLoadView.setVisibility(View.VISIBLE);
				} else {
					refreshable = true;
					footerText.setText("请检查网络");
					footerLayout.setVisibility(View.VISIBLE);
					footerProgress.setVisibility(View.GONE);
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		SystemUtils.setStatusBarColor(this, getResources().getColor(R.color.bg5_blue));

		inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		launchIntent = this.getIntent();
		// Picks the mode, 0 when the extra is missing. A value other than 0 or 1 sends no requests
		// from search, refresh, reload or scrolling.
		tabIndex = launchIntent.getIntExtra("curIndex", 0);
		province = launchIntent.getStringExtra("province");
		city = launchIntent.getStringExtra("city");
		area = launchIntent.getStringExtra("area");
		charityAdapter = new CharityGridAdapter(this, charityItems);
		refreshLayout = findViewById(R.id.refreshLayout);
		refreshLayout.disableWhenHorizontalMove(true);
		scrollView = findViewById(R.id.scroll_search);
		listLayout = findViewById(R.id.rela_search);
		footerLayout = findViewById(R.id.footer_charity);
		footerProgress = findViewById(R.id.pb_footer);
		footerText = findViewById(R.id.tv_footer);

		// Hidden at start; its reload button is handled in onClick.
		failedLoadView = findViewById(R.id.rl_failed_load_root);
		reloadButton = failedLoadView.findViewById(R.id.button_reload);
		failedLoadView.setVisibility(View.GONE);
		reloadButton.setOnClickListener(this);

		gridView = findViewById(R.id.gridview);
		emptyLayout = findViewById(R.id.rl_no_search);
		noSearchLayout = findViewById(R.id.ll_no_search);
		// Places the empty-state content at 52% of the screen height, for example 998 pixels on a
		// 1920-pixel screen.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)noSearchLayout.getLayoutParams();
        params.topMargin =(int) (ScreenUtil.getScreenHeight(this)*0.52);
        noSearchLayout.setLayoutParams(params);
		// The grid switches to emptyLayout whenever the adapter has no items.
		gridView.setEmptyView(emptyLayout);
		gridView.setAdapter(charityAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The keyboard is hidden first, then the detail screen opens with the campaign id
				// as "charityId".
				if (inputMethodManager.isActive()) {
					inputMethodManager.hideSoftInputFromWindow(confirmView.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
				CharityCampItem item = (CharityCampItem) parent.getItemAtPosition(position);
				Intent intent = new Intent(SearchActivity.this, CharityDetialActivity.class);
				intent.putExtra("charityId", item.CharityCampId);
				startActivity(intent);
			}
		});
		// load the next page once the list is scrolled to the bottom
		scrollView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Checked only when the finger lifts. The bottom counts as reached when scrollY
				// equals the list layout height minus the scroll view height, for example 3000 −
				// 1200 = 1800.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					int scrollY = scrollView.getScrollY();
					int listLayoutHeight = listLayout.getHeight();
					int scrollViewHeight = scrollView.getHeight();
					if (scrollY == (listLayoutHeight - scrollViewHeight)) {
						// searchInput is assigned later in onCreate, but this code runs only after
						// onCreate has returned.
						String searchKey = searchInput.getText().toString().trim();
						if (tabIndex == 0) {
							// Avoids a second load while one is in flight or after an empty page.
							if (noMoreData || requesting) {
								return false;
							}
							footerLayout.setVisibility(View.GONE);
							footerText.setText("加载中...");
							footerLayout.setVisibility(View.VISIBLE);
							footerProgress.setVisibility(View.VISIBLE);
							// The flags are set before sending so that onSuccess appends;
							// pageIndex++ sends the current value and then raises the counter.
							refreshable = false;
							loadingMore = true;
							refreshing = false;
							requestCharityList(searchKey, String.valueOf(pageIndex++), "8");
						} else if (tabIndex == 1) {
							if (noMoreNear || requesting) {
								return false;
							}
							footerLayout.setVisibility(View.GONE);
							footerText.setText("加载中...");
							footerLayout.setVisibility(View.VISIBLE);
							footerProgress.setVisibility(View.VISIBLE);
							refreshable = false;
							loadingMore = true;
							refreshing = false;
							requestNearCharityList(searchKey, String.valueOf(nearPageIndex++), "8", province, city, area);
						}
					}
				}
				return false;
			}
		});
		refreshLayout.setPtrHandler(new in.srain.cube.views.ptr.PtrHandler() {

			@Override
			public void onRefreshBegin(final in.srain.cube.views.ptr.PtrFrameLayout frame) {
				// After a 2000 ms delay, page 1 is requested for the current keyword with the page
				// counter back at 2. The header closes right after the request is sent, without
				// waiting for the response.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						final String keyword;
						if (searchInput.getText().toString().trim() == null) {
							keyword = "";
						} else {
							keyword = searchInput.getText().toString().trim();
						}
						if (tabIndex == 0) {
							loadingMore = false;
							refreshing = true;
							noMoreData = false;
							pageIndex = 2;
							footerLayout.setVisibility(View.GONE);
							requestCharityList(keyword, "1", "8");
						} else if (tabIndex == 1) {
							loadingMore = false;
							refreshing = true;
							noMoreNear = false;
							nearPageIndex = 2;
							footerLayout.setVisibility(View.GONE);
							requestNearCharityList(keyword, "1", "8", province, city, area);
						}
						refreshLayout.refreshComplete();
					}
				}, 2000L);
			}

			@Override
			public boolean checkCanDoRefresh(in.srain.cube.views.ptr.PtrFrameLayout frame, View content, View header) {
				// A pull starts a refresh only when the content cannot scroll further up.
				return in.srain.cube.views.ptr.PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}
		});

		searchInput = findViewById(R.id.et_search);
		backView = findViewById(R.id.iv_back);
		confirmView = findViewById(R.id.tv_determine);
		clearView = findViewById(R.id.iv_delete);

		backView.setOnClickListener(this);
		confirmView.setOnClickListener(this);
		clearView.setOnClickListener(this);
	}

	/**
	 * Posts word, start_index and num_of_row as JSON strings, and the request type routes the
	 * answer to the REQUEST_UNCOMPLETED branches of the callbacks. The failed view is hidden
	 * first, so a reload starts from a plain screen.
	 */
	public void requestCharityList(String keyword, String startIndex, String numOfRow) {
		failedLoadView.setVisibility(View.GONE);
		requesting = true;
		Map<String, Object> params = new HashMap<>();
		params.put("word", keyword);
		params.put("start_index", startIndex);
		params.put("num_of_row", numOfRow);
		String json = paramEncoder.toJson(params);
		RequestBody body = RequestBody.create(AppConstants.jsonMediaType, json);
		ApiClient.getInstance().post("https://api.charity-app.example/Admin/charity/getUncompletedCharity.do", SearchActivity.this, body, REQUEST_UNCOMPLETED, this,
				CharityCampListResponse.class);
	}

	/**
	 * Same as requestCharityList with the intent's location fields added; the answer arrives under
	 * REQUEST_NEAR.
	 */
	public void requestNearCharityList(String keyword, String strartIndex, String numOfRow, String province, String city,
			String area) {
		failedLoadView.setVisibility(View.GONE);
		requesting = true;
		Map<String, Object> params = new HashMap<>();
		params.put("word", keyword);
		params.put("start_index", strartIndex);
		params.put("num_of_row", numOfRow);
		params.put("province", province);
		params.put("city", city);
		params.put("area", area);
		String json = paramEncoder.toJson(params);
		RequestBody body = RequestBody.create(AppConstants.jsonMediaType, json);
		ApiClient.getInstance().post("https://api.charity-app.example/Admin/charity/getUncompletedCharityNear.do", SearchActivity.this, body, REQUEST_NEAR, this,
				CharityCampListResponse.class);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Starts a new search. It hides the keyboard, moves the grid to the top, sets the flags so
		// the answer replaces the list, and hides the empty view until the adapter reports again.
		// It then shows a loading dialog and requests page 1.
		case R.id.tv_determine:
			if (inputMethodManager.isActive()) {
				inputMethodManager.hideSoftInputFromWindow(confirmView.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
			gridView.scrollTo(0, 0);
			loadingMore = false;
			refreshing = true;
			footerLayout.setVisibility(View.GONE);
			String keyword;
			if (searchInput.getText().toString().trim() == null) {
				keyword = "";
			} else {
				keyword = searchInput.getText().toString().trim();
			}
			emptyLayout.setVisibility(View.INVISIBLE);
			gridView.setVisibility(View.VISIBLE);
			if (tabIndex == 0) {
				pageIndex = 2;
				noMoreData = false;
				showLoading();
				requestCharityList(keyword, "1", "8");
			} else if (tabIndex == 1) {
				nearPageIndex = 2;
				noMoreNear = false;
				showLoading();
				requestNearCharityList(keyword, "1", "8", province, city, area);
			}
			break;
		case R.id.iv_delete:
			// Only empties the field; no request is sent.
			searchInput.setText("");
			break;
		case R.id.iv_back:
			if (inputMethodManager.isActive()) {
				inputMethodManager.hideSoftInputFromWindow(confirmView.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
			finish();
			break;
		case R.id.rl_no_search:
			if (inputMethodManager.isActive()) {
				inputMethodManager.hideSoftInputFromWindow(confirmView.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
			break;
		// Requests page 1 again without changing loadingMore or the page counters, so whether the
		// answer replaces or appends depends on the flags left by the last request.
		case R.id.button_reload:
			if (tabIndex == 0) {
				requestCharityList(searchInput.getText().toString().trim(), "1", "8");
			} else if (tabIndex == 1) {
				requestNearCharityList(searchInput.getText().toString().trim(), "1", "8", province, city, area);
			}
			break;
		}
	}

	@Override
	public void onSuccess(int requestType, Object response) {
		Message msg;
		switch (requestType) {
		case REQUEST_UNCOMPLETED:
			// Every answer first closes the loading dialog and clears requesting, which allows the
			// next bottom load.
			resultHandler.sendEmptyMessage(MSG_DISMISS_LOADING);
			requesting = false;
			CharityCampListResponse uncompleResp = (CharityCampListResponse) response;
			if (uncompleResp.success) {
				List<CharityCampItem> charityCampList = uncompleResp.result.CharityCampList;
				// A non-empty answer to a search or refresh replaces the list here and only asks
				// the handler to redraw. A bottom-load page is handed to the handler to append. An
				// empty page marks the mode as exhausted, and a null list changes nothing more.
				if (charityCampList != null) {
					if (charityCampList.size() > 0) {
						if (!loadingMore) { // 刷新
							charityItems.clear();
							for (int i = 0; i < charityCampList.size(); i++) {
								charityItems.add(charityCampList.get(i));
							}
							resultHandler.sendEmptyMessage(MSG_REFRESH);
						} else {
							msg = new Message();
							msg.what = REQUEST_UNCOMPLETED;
							msg.obj = uncompleResp.result;
							resultHandler.sendMessage(msg);
						}
					} else {
						noMoreData = true;
						resultHandler.sendEmptyMessage(MSG_LOAD_ALL);
					}
				}
			} else if (loadingMore) {
				pageIndex--;
			}
			break;
		case REQUEST_NEAR:
			// Follows the same sequence for mode 1, using noMoreNear and nearPageIndex.
			resultHandler.sendEmptyMessage(MSG_DISMISS_LOADING);
			requesting = false;
			CharityCampListResponse nearResp = (CharityCampListResponse) response;
			if (nearResp.success) {
				List<CharityCampItem> nearCampList = nearResp.result.CharityCampList;
				if (nearCampList != null) {
					if (nearCampList.size() > 0) {
						if (!loadingMore) {
							charityItems.clear();
							for (int j = 0; j < nearCampList.size(); j++) {
								charityItems.add(nearCampList.get(j));
							}
							resultHandler.sendEmptyMessage(MSG_REFRESH);
						} else {
							refreshable = true;
							msg = new Message();
							msg.what = REQUEST_NEAR;
							msg.obj = nearResp.result;
							resultHandler.sendMessage(msg);
						}
					} else {
						noMoreNear = true;
						resultHandler.sendEmptyMessage(MSG_LOAD_ALL);
					}
				}
			} else if (loadingMore) {
				nearPageIndex--;
			}
			break;
		}
	}

	@Override
	public void onFailure(int errorCode, int requestType) {
		resultHandler.sendEmptyMessage(MSG_DISMISS_LOADING);
		requesting = false;
		// Only bottom loads raised a counter, so only they are rolled back. Any request type other
		// than REQUEST_UNCOMPLETED counts as the near request.
		if (loadingMore) {
			if (requestType == REQUEST_UNCOMPLETED) {
				pageIndex--;
			} else {
				nearPageIndex--;
			}
		}
		Message msg = new Message();
		msg.what = MSG_ERROR;
		msg.obj = errorCode;
		resultHandler.sendMessage(msg);
	}

	/**
	 * Reuses the existing dialog if there is one; touching outside it does not close it.
	 */
	private void showLoading() {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this);
			loadingDialog.setCanceledOnTouchOutside(false);
		}
		loadingDialog.show();

	}

	/**
	 * The dialog is dropped after dismissal, so the next showLoading creates a new one; the method
	 * does nothing when no dialog exists.
	 */
	private void dismissLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

}
