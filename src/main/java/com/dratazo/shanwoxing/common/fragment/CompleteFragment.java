/*
 * Shows a paged list of charity funds fetched with status 2, twenty at a time, with
 * pull-to-refresh, swipe-up loading of the next page and a retry view when the first load fails.
 * loadFunds posts each page request; onSuccess and onFailure forward to the handler, which appends
 * to or replaces fundList and drives the footer and loading views. The flags canLoadMore and
 * refreshing, shared by the touch listener, the refresh handler and the message handler, keep page
 * loads from overlapping and make a refresh clear the list before its page is added. A broadcast
 * with ACTION_REFRESH_PROJECT forces a refresh.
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

public class CompleteFragment extends Fragment implements View.OnClickListener ,ResponseCallback
{
	/**
	 * Action this fragment listens for in order to reload from the first page.
	 */
	private static final String ACTION_REFRESH_PROJECT = "com.dratazo.shanwoxing.refreshCompleteProject";
	/**
	 * Broadcast after each network answer, success or failure, that arrives while the fragment is
	 * attached.
	 */
	private static final String ACTION_REFRESH_COMPLETE = "com.dratazo.shanwoxing.refreshComplete";
	private View rootView;
	private View loadingRoot;
	private LoadingHelper loadingHelper;
	private FrameLayout contentFrame;
	private View  failedLoadView;
	private View reloadButton;
	private final static int MSG_FUND_LOADED = 10;
	private final static int MSG_NETWORK_ERROR = 0;
	
	private LinearLayout noSearchLayout;
	private ListView listView;
	private RefreshLayout refreshLayout;
	
	
	private View footerView;
	private TextView footerText;
	private ProgressBar footerProgress;
	private CompleteProjectAdapter adapter;
	private com.google.gson.Gson gson = new com.google.gson.Gson();
	/**
	 * Cleared when a swipe starts a page load and set again when a non-empty page or an error
	 * arrives; it stays cleared after an empty page, so further swipes do nothing until a refresh
	 * brings data.
	 */
	private boolean canLoadMore = true;
	/**
	 * Set by a pull refresh or a broadcast refresh, so that the next non-empty page replaces
	 * fundList instead of being appended to it.
	 */
	private boolean refreshing = false;
	/**
	 * Cleared only when a load fails while the list is empty; nothing in this class sets it back
	 * to true.
	 */
	private Boolean available = true;

	/**
	 * Backing list shared with the adapter; changes to it appear only after notifyDataSetChanged.
	 */
	private List<CharityFund> fundList = new ArrayList<CharityFund>();
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		// The root view is inflated only once and reused whenever the view is recreated, so the
		// list and its listeners are kept.
		if (rootView == null)
		{
			rootView = inflater.inflate(R.layout.fragment_complete, container,
					false);
			initViews();
		}
		// 缓存的rootView需要判断是否已经被加过parent，
		//如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null)
		{
			parent.removeView(rootView);
		}
		return rootView;
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_REFRESH_PROJECT);
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the fragment.
		getActivity().registerReceiver(refreshReceiver, filter);
	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		getActivity().unregisterReceiver(refreshReceiver);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Loads the first page, at start index 0, once the activity exists, because loadFunds
		// needs getActivity.
		loadFunds(2, "0", 20);
	}
	private void initViews()
	{
		contentFrame = rootView.findViewById(R.id.fl_main);
		loadingRoot = rootView.findViewById(R.id.rl_progress_loading_root);
		loadingHelper = new LoadingHelper(getActivity(), loadingRoot);
		failedLoadView = rootView.findViewById(R.id.rl_failed_load_root);
		reloadButton = failedLoadView.findViewById(R.id.button_reload);
		failedLoadView.setVisibility(View.GONE);
		reloadButton.setOnClickListener(this);
		
		footerView = LayoutInflater.from(getActivity()).inflate(R.layout.lv_footer, null);
		footerProgress = footerView.findViewById(R.id.pb_footer);
		footerText = footerView.findViewById(R.id.tv_footer);
		refreshLayout = rootView.findViewById(R.id.refreshLayout);
		refreshLayout.disableWhenHorizontalMove(true);
		noSearchLayout = (LinearLayout) rootView
				.findViewById(R.id.ll_no_search);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) noSearchLayout
				.getLayoutParams();
		int height = ScreenUtil.getScreenHeight(getActivity());
		// Places the empty-result message at 47% of the screen height; for example, 902 px down on
		// a 1920 px screen.
		params.topMargin = (int) (0.47 * height);
		noSearchLayout.setLayoutParams(params);
		listView = rootView.findViewById(R.id.lv);
		listView.setEmptyView(rootView.findViewById(R.id.rl_no_search));
		adapter = new CompleteProjectAdapter(getActivity(), fundList);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				CharityFund fund = (CharityFund) parent
						.getItemAtPosition(position);
				Intent intent = new Intent(getActivity(),
						FundDetailActivity.class);
				// fund.id arrives as text and is parsed to an int here; a non-numeric id throws
				// NumberFormatException.
				intent.putExtra("fundId", Integer.parseInt(fund.id));
				startActivity(intent);
			}
		});
		refreshLayout.setPtrHandler(new in.srain.cube.views.ptr.PtrHandler()
		{
			
			@Override
			public void onRefreshBegin(in.srain.cube.views.ptr.PtrFrameLayout frame)
			{
				// Waits two seconds before reloading page 0, then calls refreshComplete right
				// after sending the request, so the pull indicator closes before the answer
				// arrives.
				new Handler().postDelayed(new Runnable()
				{
					
					@Override
					public void run()
					{
						refreshing = true;
						loadFunds(2, "0", 20);
						refreshLayout.refreshComplete();
					}
				}, 2000);
				
			}
			
			@Override
			public boolean checkCanDoRefresh(in.srain.cube.views.ptr.PtrFrameLayout frame, View content, View header)
			{
				return in.srain.cube.views.ptr.PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}
		});
		listView.setOnTouchListener(new View.OnTouchListener()
		{
			// where the current touch went down
			private float y1 = 0;
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// y2 stays 0 for every event other than ACTION_UP, so the distance check below
				// compares real positions only on release.
				float y2 = 0;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {	
					y1 = event.getY();
				}  
				if (event.getAction() == MotionEvent.ACTION_UP) {	
					y2 = event.getY();
				}  
				// load more once an upward swipe of more than 500px ends
				if (event.getAction() == MotionEvent.ACTION_UP && y1 - y2 > 500) {  
					ListView listView = (ListView) v;
					// canLoadMore stops another swipe from starting a second page load while one
					// is pending; for example, a press at y 1400 released at y 800 gives 600 > 500
					// and loads once.
					if(canLoadMore){
						canLoadMore = false;
						// The footer is added only when it is missing, because an earlier error or
						// end-of-data message may have left it attached.
						if(listView.getFooterViewsCount()<=0){
							listView.addFooterView(footerView,null,false);
						}
						footerProgress.setVisibility(View.VISIBLE);
						footerText.setText("加载中...");
						handler.postDelayed(new Runnable()
						{
							
							@Override
							public void run()
							{
								// The next start index is the number of funds already held; with
								// 40 loaded, the request asks for rows starting at "40".
								loadFunds(2, fundList.size()+"", 20);
								
							}
						},2000);
					}
				}
				// Returns false so the list still receives the touch and scrolls normally.
				return false;
			}
		});
		
		
		// Adding a footer before setAdapter makes the list wrap its adapter, so on older platform
		// versions footers can be added later; removing it right afterwards leaves the list with
		// no footer.
		listView.addFooterView(footerView);
		listView.setAdapter(adapter);
		listView.removeFooterView(footerView);
	}
	/**
	 * Hides the failure view, then posts the status, the start index as text and the row count as
	 * JSON; the answer returns to onSuccess or onFailure under MSG_FUND_LOADED.
	 */
	private void loadFunds(int status,String startIndex,int numOfRow)
	{
		failedLoadView.setVisibility(View.GONE);
		Map<String ,Object> map = new HashMap<String ,Object>();
		map.put("status", status);
		map.put("start_index", startIndex);
		map.put("num_of_row", numOfRow);
		String json = gson.toJson(map);
		RequestBody body = RequestBody.create(AppConstants.jsonMediaType,json); 
		String url = "https://api.charity.example/AppAdmin//charityfund/getCharityFundByStatus.do";
		ApiClient.getInstance().post(url, getActivity(), body, MSG_FUND_LOADED, this,CharityFundListResponse.class);
	}

	@Override
	public void onSuccess(int requestCode, Object result)
	{
		if (getActivity() == null) return; // answered after the fragment left its activity
		switch(requestCode){
		case MSG_FUND_LOADED:
			getActivity().sendBroadcast(new Intent(ACTION_REFRESH_COMPLETE));
			CharityFundListResponse response = (CharityFundListResponse)result;
			if(response!=null&&response.success){
				Message msg = new Message();
				msg.what = MSG_FUND_LOADED;
				msg.obj = response.result;
				handler.sendMessage(msg);
			}else{
				// an answer without the funds fails as a failed request does
				handler.obtainMessage(MSG_NETWORK_ERROR, 200).sendToTarget();
			}
			break;
		}
		
		
	}
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what){
			case MSG_NETWORK_ERROR:
				int errorCode = (Integer)msg.obj;
				// With nothing listed, the full-screen failure view appears; with funds already
				// shown, a failed page load puts a network hint in the footer and re-enables
				// swiping so the user can retry.
				if(adapter.isEmpty()){
					failedLoadView.setVisibility(View.VISIBLE);
					setAvailable(false);
				}else{
					if(listView.getFooterViewsCount()>0){
						//还有数据
						adapter.notifyDataSetChanged();
						footerText.setText("请检查网络");
						footerView.setVisibility(View.VISIBLE);
						footerProgress.setVisibility(View.GONE);
						canLoadMore = true;
					}
				}
				break;
			case MSG_FUND_LOADED:
				// Swaps the loading view for the content one second later, whatever the page
				// contained.
				handler.postDelayed(new Runnable()
				{
					
					@Override
					public void run()
					{
						loadingHelper.switchViews(true, true, loadingRoot, contentFrame);
					}
				}, 1000);
				CharityFundListResponse.Result result = (CharityFundListResponse.Result)msg.obj;
				if(result!=null){
					if(result!=null&&result.charityFundList.size()>0){
						if(listView.getFooterViewsCount()>0){
							footerProgress.setVisibility(View.GONE);
							footerText.setText("");	
							listView.removeFooterView(footerView);
							canLoadMore = true;
						}
						// A refresh clears the old entries only when its page has funds; an empty
						// refresh keeps the old list and leaves refreshing set.
						if(refreshing){
							refreshing = false;
							fundList.clear();
						}
						for(int i = 0;i<result.charityFundList.size();i++){
							fundList.add(result.charityFundList.get(i));
						}
						adapter.notifyDataSetChanged();
					}else{
						// An empty page means the end of the data: the footer, if it is shown,
						// says everything is loaded, and canLoadMore stays false.
						adapter.notifyDataSetChanged();
						if(listView.getFooterViewsCount()>0){
							footerText.setText("已经加载全部数据");
							footerProgress.setVisibility(View.GONE);
							footerView.setVisibility(View.VISIBLE);
						}
					}
					
				}
				break;
			}
		}
	};
	@Override
	public void onFailure(int statusCode, int requestCode)
	{
		if (getActivity() == null) return; // answered after the fragment left its activity
		getActivity().sendBroadcast(new Intent(ACTION_REFRESH_COMPLETE));
		Message msg = new Message();
		msg.what = MSG_NETWORK_ERROR;
		msg.obj = statusCode;
		handler.sendMessage(msg);
	}
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.button_reload:
			// Retries the first page; loadFunds hides the failure view before sending.
			loadFunds(2, "0", 20);
			break;
		}
		
	}
	BroadcastReceiver refreshReceiver = new BroadcastReceiver()
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Marks this reload as a refresh, so its page replaces the current list.
			if (intent.getAction().equals(ACTION_REFRESH_PROJECT)){
				refreshing = true;
				loadFunds(2, "0", 20);
			}
		}
	};
	public void setAvailable(Boolean available) {
		this.available = available;
	}
	public Boolean getAvailable() {
		return available;
	}
}
