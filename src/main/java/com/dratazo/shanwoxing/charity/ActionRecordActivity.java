/*
 * Lists a charity campaign's events ten at a time, with pull-to-refresh and load-more on scroll,
 * and opens a detail screen for a tapped event. Every fetch goes through loadEvents, which posts
 * camp id, start index and row count as JSON. onSuccess and onFailure turn replies into Messages
 * that messageHandler applies. The events list backs CharityEventAdapter; the handler appends each
 * page to it and clears it first only while refreshing is set. hasMore and the footer act as a
 * guard: the scroll listener clears hasMore and adds the footer before a page request, and the
 * handler removes the footer and sets hasMore again when that page arrives.
 */
package com.dratazo.shanwoxing.charity;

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
import com.dratazo.shanwoxing.common.adapter.CharityEventAdapter;
import com.dratazo.shanwoxing.common.network.ApiClient;
import com.dratazo.shanwoxing.common.network.ResponseCallback;
import com.dratazo.shanwoxing.common.model2.CampEventsResponse;
import com.dratazo.shanwoxing.common.model2.DonationRecord;
import com.dratazo.shanwoxing.common.system.LoadingHelper;
import com.dratazo.shanwoxing.common.system.SystemUtils;
import com.dratazo.shanwoxing.common.widget.RefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActionRecordActivity extends Activity implements View.OnClickListener, ResponseCallback
{
	private int charityId;

	private Intent intent;

	private ListView listView;

	private TextView titleView;
	private RelativeLayout backLayout;

	private CharityEventAdapter listAdapter;

	private RefreshLayout refreshLayout;
	private View footerView;
	private ProgressBar footerProgress;
	private TextView footerText;

	/**
	 * True while a load-more may start. It is false while one is pending and after an empty page.
	 */
	private boolean hasMore = true;
	/**
	 * Set by pull-to-refresh so that the next non-empty page replaces the list instead of
	 * extending it.
	 */
	private boolean refreshing = false;

	/**
	 * Next start_index for load-more. It starts at 2 because onCreate already asked for 1.
	 * Example: the first scroll to the bottom requests 2 and leaves this at 3; a refresh resets it
	 * to 2, and a failed load-more steps it back by one.
	 */
	private int pageIndex = 2;

	private View failedView;
	private View reloadButton;

	private LoadingHelper progressHelper;
	private View loadingView;

	private List<DonationRecord> events = new ArrayList<>();

	private Gson paramEncoder = new Gson();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_action_record);
		SystemUtils.setStatusBarColor(this, getResources().getColor(R.color.bg5_blue));

		intent = getIntent();

		// Defaults to 0 when the extra is missing and is sent as camp_id as is.
		charityId = intent.getIntExtra("charityId", 0);

		initViews();

		// The adapter is given this same list object, so changing events and calling
		// notifyDataSetChanged is how rows appear.
		listAdapter = new CharityEventAdapter(this, events);
		listView.setAdapter(listAdapter);

		loadEvents(charityId, 1);
	}

	private void initViews()
	{
		footerView = LayoutInflater.from(this).inflate(R.layout.lv_footer, null);
		footerProgress = footerView.findViewById(R.id.pb_footer);
		footerText = footerView.findViewById(R.id.tv_footer);

		refreshLayout = findViewById(R.id.refreshLayout);
		refreshLayout.disableWhenHorizontalMove(true);

		loadingView = findViewById(R.id.rl_progress_loading_root);
		progressHelper = new LoadingHelper(this, loadingView);

		failedView = findViewById(R.id.rl_failed_load_root);
		reloadButton = failedView.findViewById(R.id.button_reload);
		failedView.setVisibility(View.GONE);
		reloadButton.setOnClickListener(this);

		titleView = findViewById(R.id.tv_top);
		backLayout = findViewById(R.id.rl_back);
		listView = findViewById(R.id.lv_action);

		titleView.setText("活动记录");
		backLayout.setOnClickListener(this);

		refreshLayout.setPtrHandler(new in.srain.cube.views.ptr.PtrHandler()
		{
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header)
			{
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame)
			{
				// The reload starts 2000 ms after the pull. refreshComplete runs right after the
				// request is sent, not when the reply comes.
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						refreshing = true;
						pageIndex = 2;
						loadEvents(charityId, 1);
						refreshLayout.refreshComplete();
					}

				}, 2000);
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				DonationRecord item = (DonationRecord) parent.getItemAtPosition(position);
				// parseInt throws NumberFormatException if type is not a decimal integer, and it
				// runs even when htmlContentMode is set.
				int type = Integer.parseInt(item.type);
				// String.valueOf turns a null htmlContent into the text "null" rather than passing
				// null.
				String htmlContent = String.valueOf(item.htmlContent);
				String percentage = item.percentAge;
				String createTime = item.createDate;
				String paymentRecordId = item.paymentRecordId;
				// htmlContentMode takes priority over type. Types 1, 2 and 3 open
				// ActionStatusActivity with the same extras, type 4 opens CharityEventActivity
				// with the payment record id, and any other type does nothing.
				if (item.htmlContentMode)
				{
					Intent intent = new Intent(ActionRecordActivity.this, ActionHtmlActivity.class);
					intent.putExtra("htmlContent", htmlContent);
					startActivity(intent);
				}
				else
				{
					if (type == 1)
					{
						Intent intent = new Intent(ActionRecordActivity.this, ActionStatusActivity.class);
						intent.putExtra("type", type);
						intent.putExtra("percentage", percentage);
						intent.putExtra("createTime", createTime);
						startActivity(intent);
					}
					else if (type == 2)
					{
						Intent intent = new Intent(ActionRecordActivity.this, ActionStatusActivity.class);
						intent.putExtra("type", type);
						intent.putExtra("percentage", percentage);
						intent.putExtra("createTime", createTime);
						startActivity(intent);
					}
					else if (type == 3)
					{
						Intent intent = new Intent(ActionRecordActivity.this, ActionStatusActivity.class);
						intent.putExtra("type", type);
						intent.putExtra("percentage", percentage);
						intent.putExtra("createTime", createTime);
						startActivity(intent);
					}
					else if(type == 4)
					{
						Intent intent = new Intent(ActionRecordActivity.this, CharityEventActivity.class);
						intent.putExtra("paymentRecordId", paymentRecordId);
						startActivity(intent);
					}
				}
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				ListView listView = (ListView) view;
				int lastItemPosition = listView.getLastVisiblePosition();
				// getLastVisiblePosition is zero-based, so incrementing it before comparing
				// detects that the last row is on screen. Example: with 10 rows and last visible
				// 9, ++ gives 10 == totalItemCount. lastItemPosition > 1 keeps a list of one or
				// two rows from triggering.
				if (lastItemPosition > 1 && ++lastItemPosition == totalItemCount)
				{
					if (totalItemCount > 0 && hasMore)
					{
						// hasMore is cleared first because onScroll keeps firing during the
						// one-second delay; without this each call would queue another request.
						hasMore = false;
						listView.addFooterView(footerView, null, false);
						footerProgress.setVisibility(View.VISIBLE);
						footerText.setText("加载中...");
						messageHandler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								// The current pageIndex is sent, and the field then advances to
								// the next index.
								loadEvents(charityId, pageIndex++);
							}
						}, 1000);
					}
				}
			}
		});

		listView.addFooterView(footerView);
		listView.setAdapter(listAdapter);
		listView.removeFooterView(footerView);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.rl_back:
				finish();
				break;

			case R.id.button_reload:
				loadEvents(charityId, 1);
				break;
		}
	}

	/**
	 * Hides the failure panel and asks for 10 rows from the given start index. The parameter
	 * shadows the field, so callers choose the index.
	 */
	private void loadEvents(int charityId, int pageIndex)
	{
		failedView.setVisibility(View.GONE);

		HashMap<String, Object> params = new HashMap<>();
		params.put("camp_id", charityId);
		params.put("start_index", pageIndex);
		params.put("num_of_row", 10);
		String jsonParams = paramEncoder.toJson(params);
		RequestBody jsonBody = RequestBody.create(AppConstants.jsonMediaType, jsonParams);

		ApiClient.getInstance().post("https://api.charity.example/CharityAdmin/charity/getEventByCampID.do", this, jsonBody, MSG_LOAD_EVENTS, this, CampEventsResponse.class);
	}

	private static final int MSG_LOAD_EVENTS = 10;

	@Override
	public void onSuccess(int tag, Object data)
	{
		switch (tag)
		{
			case MSG_LOAD_EVENTS:
				CampEventsResponse response = (CampEventsResponse) data;
				// A null or unsuccessful response sends no message, so the footer and hasMore stay
				// as the scroll listener left them.
				if (response == null || !response.success)
					return;

				Message msg = new Message();
				msg.what = MSG_LOAD_EVENTS;
				msg.obj = response.result;
				messageHandler.sendMessage(msg);

				break;
		}
	}

	private static final int MSG_LOAD_ERROR = 0;
	private Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case MSG_LOAD_EVENTS:
					// The loading view gives way to the list 2000 ms after every reply that
					// reaches the handler, even an empty or null result.
					messageHandler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							progressHelper.switchViews(true, true, loadingView, listView);
						}
					}, 2000);
					CampEventsResponse.Result res = (CampEventsResponse.Result) msg.obj;
					if (res == null)
						return;
					// An empty page ends paging: hasMore stays false so scrolling no longer
					// fetches, and a shown footer switches to its end text without progress.
					if (res.CampEventList == null || res.CampEventList.size() <= 0)
					{
						listAdapter.notifyDataSetChanged();
						if (listView.getFooterViewsCount() > 0)
						{
							footerText.setText("已经加载全部数据");
							footerProgress.setVisibility(View.GONE);
							footerView.setVisibility(View.VISIBLE);
						}
						break;
					}
					// A non-empty page completes the pending load-more. Removing the footer and
					// setting hasMore lets the next scroll to the bottom fetch again.
					if (listView.getFooterViewsCount() > 0)
					{
						footerProgress.setVisibility(View.GONE);
						footerText.setText("");
						listView.removeFooterView(footerView);
						hasMore = true;
					}
					// The old rows are cleared only once replacement rows have arrived. If the
					// refreshed page is empty, the branch above breaks first, refreshing stays set
					// and the old rows remain.
					if (refreshing)
					{
						refreshing = false;
						events.clear();
					}
					for (int i = 0; i < res.CampEventList.size(); i++)
					{
						events.add(res.CampEventList.get(i));
					}
					listAdapter.notifyDataSetChanged();
					break;

				case MSG_LOAD_ERROR:
					int status = (int) msg.obj;
					// With nothing loaded, the failure panel and its reload button take over.
					// Otherwise a failed load-more removes the footer, re-enables hasMore and
					// steps pageIndex back so the same index is requested next time; for example 3
					// becomes 2 after a failed request for 2.
					if (listAdapter.isEmpty())
						failedView.setVisibility(View.VISIBLE);
					else
					{
						if (listView.getFooterViewsCount() > 0)
						{
							footerProgress.setVisibility(View.GONE);
							footerText.setText("");
							listView.removeFooterView(footerView);
							hasMore = true;
							pageIndex--;

							SystemUtils.showServerStatusDialog(ActionRecordActivity.this, status);
						}
					}

					break;
			}
		}
	};

	@Override
	public void onFailure(int status, int tag)
	{
		// The tag is ignored, so any failed request goes to the same error branch.
		Message msg = new Message();
		msg.what = MSG_LOAD_ERROR;
		msg.obj = status;
		messageHandler.sendMessage(msg);
	}
}
