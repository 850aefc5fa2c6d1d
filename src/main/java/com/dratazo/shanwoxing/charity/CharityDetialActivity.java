/*
 * Shows one charity campaign by fetching its detail, then its support progress, its first donation
 * events and its vote tallies, each request started only from the successful reply to the one
 * before, and only then rendering the page. Replies come back through onSuccess or onFailure with
 * the action id given when posting, and results are handed to a main-thread Handler that reuses
 * the same ids as message codes, so MSG_CHARITY both names the detail request and triggers the
 * final render. The render reads fields filled by earlier replies (charityResponse, supportCount,
 * topVotes, campEvents), so those replies must land before showCharity runs. The support button
 * opens a screen chosen by the campaign's action type, and a SUPPORT_ACTION broadcast, which this
 * screen also sends after recording a completion, restarts the whole chain. A fixed map preview
 * with a reverse-geocoded address and a blurred header that fades in on scroll complete the page.
 */
package com.dratazo.shanwoxing.charity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.google.gson.Gson;
import com.squareup.okhttp.RequestBody;
import com.dratazo.shanwoxing.AppConstants;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.common.adapter.CharityItemAdapter;
import com.dratazo.shanwoxing.common.database.AppDataDao;
import com.dratazo.shanwoxing.common.network.ApiClient;
import com.dratazo.shanwoxing.common.network.ResponseCallback;
import com.dratazo.shanwoxing.common.model2.CampEventsResponse;
import com.dratazo.shanwoxing.common.model2.CharityCampDetailResponse;
import com.dratazo.shanwoxing.common.model2.CreateTimeUpdateResponse;
import com.dratazo.shanwoxing.common.model2.DonationRecord;
import com.dratazo.shanwoxing.common.model2.SupportStatsResponse;
import com.dratazo.shanwoxing.common.model2.VoteDataResponse;
import com.dratazo.shanwoxing.common.model2.VoteDataResponse.Result.VoteData;
import com.dratazo.shanwoxing.common.system.BitmapFileSaver;
import com.dratazo.shanwoxing.common.system.BlurUtil;
import com.dratazo.shanwoxing.common.system.LoadingHelper;
import com.dratazo.shanwoxing.common.system.MapUtil;
import com.dratazo.shanwoxing.common.system.ScreenUtil;
import com.dratazo.shanwoxing.common.system.SystemUtils;
import com.dratazo.shanwoxing.common.system.ToastUtil;
import com.dratazo.shanwoxing.common.widget.MyArcProgress;
import com.dratazo.shanwoxing.common.widget.MyListView;
import com.dratazo.shanwoxing.common.widget.MyScrollView;
import com.dratazo.shanwoxing.common.widget.OnScrollChangedListener;
import com.dratazo.shanwoxing.common.widget.ShareDialog;
import com.zbar.lib.CaptureActivity;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CharityDetialActivity extends Activity implements View.OnClickListener, GeocodeSearch.OnGeocodeSearchListener, ResponseCallback {


	/**
	 * Broadcast action this activity listens for; receiving it reloads the whole page. The handler
	 * also sends it once the server reports a recorded completion, so the screen refreshes itself
	 * after the vote path.
	 */
	public static final String SUPPORT_ACTION = "com.dratazo.shanwoxing.support";
	/**
	 * Sent after each SUPPORT_ACTION reload; this class only sends it and never listens for it.
	 */
	public static final String UPDATE_ACCOUNT_ACTION = "com.dratazo.shanwoxing.updateaccount";

	/**
	 * Each MSG_ value serves twice: as the action id given to ApiClient.post, which comes back in
	 * onSuccess, and as the Handler message code. The values only need to differ from one another.
	 */
	private static final int MSG_EVENT_LIST = 0x28;
	private static final int MSG_CHARITY = 0x0A;
	private static final int MSG_PROGRESS = 0x14;
	private static final int MSG_COMPLETE = 0x32;
	private static final int MSG_BITMAP = 0x3C;
	/**
	 * Handler code for any failed or unsuccessful response; msg.obj carries the status code passed
	 * to onFailure.
	 */
	private static final int MSG_FAILED = 0x00;
	private static final int MSG_VOTE = 0x46;
	/**
	 * Appended to getFilesDir() both where the blurred bitmap is written and in blurBackground
	 * where it is read back; both paths are built the same way and must stay in step.
	 */
	private static final String BLURRED_IMAGE_FILE = "blurred_image.png";
	private MapView mapView;
	private AMap map;
	private GeocodeSearch geocodeSearch;
	/**
	 * Campaign coordinates as an AMap point; set in showCharity and reused by onRegeocodeSearched
	 * to move the camera and the marker.
	 */
	private LatLonPoint location;
	private UiSettings uiSettings;
	private Marker marker;
	private TextView addressText;
	private String address;

	private View loadingView;
	private LoadingHelper loadingHelper;
	private RelativeLayout mainLayout;
	private View failedView;
	private View reloadButton;
	private RelativeLayout backLayout;
	private LinearLayout sponsorLayout;
	private LinearLayout mapLayout;
	private TextView titleText;
	private TextView introText;
	private ImageView privateIcon;
	private TextView privateText;
	private ImageView joinIcon;
	private TextView joinText;
	private Button shareButton;
	private Button supportButton;
	/**
	 * Value of the "tag" extra, 0 when absent. When it is 1 the support button becomes a vote
	 * button that records a completion and opens VoteActivity instead of an action screen.
	 */
	private int entryTag;

	private ImageView completeIcon;
	private LinearLayout completeActionLayout;
	private TextView completeTitleText;
	private TextView completeStartText;
	private TextView completeEndText;
	private MyArcProgress arcProgress;
	private TextView completeMoneyDescText;
	private TextView completeMoneyText;
	private LinearLayout voteResultLayout;
	private TextView voteResultTitleText;
	private ImageView resultPhoto;
	private TextView resultDescText;
	private ProgressBar voteProgressBar;
	private TextView voteProgressText;
	private LinearLayout recordLayout;
	private MyListView recordList;
	private Button completeShowButton;
	private ImageView firstSponsorPhoto;
	private ImageView secondSponsorPhoto;
	private ImageView thirdSponsorPhoto;
	private String reachRate;
	/**
	 * Supporter count from the progress reply; showCharity uses it for every target type, which
	 * works because the progress reply always arrives before the render in the request chain.
	 */
	private int supportCount;

	/**
	 * Copied from the detail in showCharity; values 0 to 3 choose both the mode labels and the
	 * screen the support button opens.
	 */
	private int actionType;
	private TextView donationAmountText;

	private TextView actionModeText;
	private TextView actionModeDescText;
	private LinearLayout inActionLayout;
	private TextView inActionTitleText;
	private TextView inActionStartText;
	private TextView inActionEndText;
	private TextView firstStageProportionText;
	private TextView secondStageProportionText;
	private TextView thirdStageProportionText;
	private ImageView stageIcon;
	private TextView firstStageMoneyText;
	private TextView secondStageMoneyText;
	private TextView thirdStageMoneyText;

	private LinearLayout periodShowTimeLayout;
	private TextView periodShowStartText;
	private TextView periodShowEndText;

	private LinearLayout periodShowLayout;
	private TextView periodActionTitleText;
	private TextView periodActionStartText;
	private TextView periodActionEndText;
	private TextView periodActionAllMoneyText;
	private TextView periodActionHighMoneyText;
	private TextView periodActionEveryoneMoneyText;
	private TextView periodActionSupportAmountText;
	private LinearLayout periodActionLayout;

	/**
	 * Start and end dates already turned into the dotted day-only pattern; they keep their earlier
	 * values when either source date is missing or cannot be parsed.
	 */
	private String startDate;
	private String endDate;

	/**
	 * Boxed, so they stay null until a campaign with coordinates has been shown; passed as extras
	 * to MapActivity.
	 */
	private Double longitude;
	private Double latitude;

	/**
	 * Rows of the record list; the handler appends to it, so every reload path clears it first to
	 * avoid duplicated rows.
	 */
	private List<DonationRecord> campEvents = new ArrayList<DonationRecord>();

	private CharityItemAdapter recordAdapter;
	/**
	 * Latest campaign detail reply; showCharity, the share getters, loadVoteData and the click
	 * handler all read it and assume a detail has already loaded.
	 */
	private CharityCampDetailResponse charityResponse;
	private MyScrollView scrollView;
	private ImageView blurredImage;
	private ImageView blurredImage2;
	private ImageView normalImage;
	/**
	 * Opacity of the blurred header, from 0 up to 1, derived from the scroll position.
	 */
	private float scrollAlpha;
	private RelativeLayout detailLayout;
	private Gson gson = new Gson();
	private LinearLayout contentLayout;
	/**
	 * Working copy of the vote list; the sort in onSuccess removes entries from it as it moves
	 * them into topVotes.
	 */
	private List<VoteData> voteList;
	/**
	 * Votes ordered highest first, each with votePercent filled in; showCharity displays only the
	 * first entry.
	 */
	private List<VoteData> topVotes = new ArrayList<VoteData>();
	/**
	 * Camp id echoed back in the detail reply; the requests themselves use campId.
	 */
	private int charityId;
	private Intent intent;
	/**
	 * Parsed from the "charityId" string extra; stays 0 when the extra is missing or empty, and is
	 * sent with every request.
	 */
	private int campId;
	/**
	 * Sum of the vote counts in topVotes, reset before each vote reply is parsed.
	 */
	private int totalVotes = 0;

	/**
	 * Read once from stored preferences in onCreate and sent with the detail, completion and
	 * vote-screen calls.
	 */
	private String memberId;

	private AppDataDao preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_charity_detial);
		SystemUtils.setStatusBarColor(this,
				getResources().getColor(R.color.bg5_blue));
		mapView = findViewById(R.id.map);
		// The MapView must receive onCreate with the saved state before its map is used; initMap
		// below depends on that.
		mapView.onCreate(savedInstanceState);
		intent = getIntent();
		entryTag = intent.getIntExtra("tag", 0);
		String charityId = intent.getStringExtra("charityId");

		preferences = new AppDataDao(this);
		memberId = preferences.getValue("member_id");

		if (charityId != null && !charityId.isEmpty()) {
			// Integer.parseInt throws NumberFormatException if the extra is not a whole number.
			campId = Integer.parseInt(charityId);
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(SUPPORT_ACTION);
		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		registerReceiver(updateReceiver, filter);

		// Order matters: the map and geocoder must exist before showCharity calls reverseGeocode,
		// and the views must be bound before loadCharity touches failedView and the loading
		// helper.
		initMap();
		initViews();
		loadCharity();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Binds each view once and wires the click listeners; every click goes to onClick, which
	 * switches on the view id.
	 */
	private void initViews() {

		loadingView = findViewById(R.id.rl_progress_loading_root);
		loadingHelper = new LoadingHelper(this, loadingView);

		failedView = findViewById(R.id.rl_failed_load_root);
		reloadButton = failedView.findViewById(R.id.button_reload);
		failedView.setVisibility(View.GONE);
		reloadButton.setOnClickListener(this);

		mainLayout = findViewById(R.id.rl_main);
		addressText = findViewById(R.id.tv_address);
		arcProgress = findViewById(R.id.complete_action_arc_progress);
		// The arc covers 250 degrees; showCharity sets a percentage that is drawn along it.
		arcProgress.setArcAngle(250);
		backLayout = findViewById(R.id.rl_back);
		backLayout.setOnClickListener(this);
		sponsorLayout = findViewById(R.id.rl_goSponsor);
		sponsorLayout.setOnClickListener(this);
		mapLayout = findViewById(R.id.ll_map);
		mapLayout.setOnClickListener(this);
		normalImage = findViewById(R.id.normal_image);
		blurredImage = findViewById(R.id.blurred_image1);
		blurredImage2 = findViewById(R.id.blurred_image2);
		detailLayout = findViewById(R.id.rl_action_detial);
		titleBar = findViewById(R.id.ll_title_bg);
		scrollView = findViewById(R.id.scroll);
		titleText = findViewById(R.id.tv_action_title);
		introText = findViewById(R.id.tv_intro_long);
		privateIcon = findViewById(R.id.iv_is_private_icon);
		privateText = findViewById(R.id.tv_is_private_desc);
		joinIcon = findViewById(R.id.iv_is_join_icon);
		joinText = findViewById(R.id.tv_is_join_desc);
		donationAmountText = findViewById(R.id.tv_donation_amount);
		actionModeText = findViewById(R.id.tv_action_mode);
		actionModeDescText = findViewById(R.id.tv_action_mode_desc);
		periodActionLayout = findViewById(R.id.period_action_show);

		shareButton = findViewById(R.id.period_action_btn_share);
		supportButton = findViewById(R.id.period_action_btn_support);

		inActionLayout = findViewById(R.id.ll_in_action_show);
		inActionTitleText = findViewById(R.id.tv_in_action_title);
		inActionStartText = findViewById(R.id.tv_in_action_starttime);
		inActionEndText = findViewById(R.id.tv_in_action_endtime);
		firstStageProportionText = findViewById(R.id.tv_first_stage_proportion);
		secondStageProportionText = findViewById(R.id.tv_second_stage_proportion);
		thirdStageProportionText = findViewById(R.id.tv_third_stage_proportion);
		stageIcon = findViewById(R.id.iv_in_action_stage_icon);
		firstStageMoneyText = findViewById(R.id.tv_first_stage_money);
		secondStageMoneyText = findViewById(R.id.tv_second_stage_money);
		thirdStageMoneyText = findViewById(R.id.tv_third_stage_money);

		periodShowTimeLayout = findViewById(R.id.ll_period_show_time);
		periodShowStartText = findViewById(R.id.tv_period_show_starttime);
		periodShowEndText = findViewById(R.id.tv_period_show_endtime);

		periodShowLayout = findViewById(R.id.ll_period_show);
		periodActionTitleText = findViewById(R.id.tv_period_action_title);
		periodActionStartText = findViewById(R.id.tv_period_action_starttime);
		periodActionEndText = findViewById(R.id.tv_period_action_endtime);
		periodActionAllMoneyText = findViewById(R.id.tv_period_action_all_money);
		periodActionHighMoneyText = findViewById(R.id.period_action_high_money);
		periodActionEveryoneMoneyText = findViewById(R.id.period_action_everyone_money);
		periodActionSupportAmountText = findViewById(R.id.period_action_support_amount);

		completeActionLayout = findViewById(R.id.ll_complete_action_show);
		completeTitleText = findViewById(R.id.tv_complete_action_title);
		completeStartText = findViewById(R.id.tv_complete_action_starttime);
		completeEndText = findViewById(R.id.tv_complete_action_endtime);
		completeMoneyDescText = findViewById(R.id.tv_complete_action_moneydesc);
		completeMoneyText = findViewById(R.id.tv_complete_action_money);
		completeIcon = findViewById(R.id.iv_complete_action_icon);
		completeShowButton = findViewById(R.id.complete_action_btn_show);
		voteResultLayout = findViewById(R.id.ll_complete_action_vote_result_show);
		voteResultTitleText = findViewById(R.id.tv_complete_vote_result_title);
		resultPhoto = findViewById(R.id.iv_complete_result_photo);
		resultDescText = findViewById(R.id.tv_complete_result_desc);
		voteProgressBar = findViewById(R.id.complete_vote_result_progress);
		voteProgressText = findViewById(R.id.tv_complete_vote_progress);
		recordLayout = findViewById(R.id.ll_complete_action_record_show);
		recordList = findViewById(R.id.lv_charity_detial);
		// Keeps the embedded list from taking focus inside the enclosing scroll view.
		recordList.setFocusable(false);

		firstSponsorPhoto = findViewById(R.id.iv_first_sponsor_photo);
		secondSponsorPhoto = findViewById(R.id.iv_second_sponsor_photo);
		thirdSponsorPhoto = findViewById(R.id.iv_third_sponsor_photo);

		recordLayout.setOnClickListener(this);
		supportButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		completeShowButton.setOnClickListener(this);
		voteResultLayout.setOnClickListener(this);

		scrollView.setScrollViewListener(new OnScrollChangedListener() {
			@Override
			public void onScrollChanged(MyScrollView scrollView, int x, int y,
					int oldx, int oldy) {

				// Fades the blurred header in over the top padding set in showCharity: with a
				// padding of 1000 px a scroll of 250 gives alpha 0.25, and any scroll from 1000 on
				// is held at 1.
				scrollAlpha = (float) y / detailLayout.getPaddingTop();
				if (scrollAlpha > 1.0)
					scrollAlpha = (float) 1.0;
				blurredImage.setAlpha(scrollAlpha);

			}
		});

		// Any row opens the full record screen for the campaign; the tapped position is not used.
		recordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(CharityDetialActivity.this,
						ActionRecordActivity.class);
				intent.putExtra("charityId", campId);
				startActivity(intent);
			}
		});

	}

	public void loadCharity() {
		// Entry point for the first load and for every reload; hides the error view and shows the
		// loading view while the chain of requests runs.
		failedView.setVisibility(View.GONE);
		loadingHelper.switchViews(false, true, loadingView, mainLayout);
		Map<String, Object> p = new HashMap<String, Object>();
		// The reply is parsed into CharityCampDetailResponse and comes back to onSuccess with
		// MSG_CHARITY, which starts the rest of the chain.
		p.put("charity_camp_id", campId);
		p.put("member_id", memberId);

		String json = gson.toJson(p);

		RequestBody body = RequestBody.create(
				AppConstants.jsonMediaType,
				json);

		ApiClient.getInstance()
				.post(
						"https://api.charity.example/Admin/charity/getCharityByID.do",
						this, body, MSG_CHARITY, this,
						CharityCampDetailResponse.class);

	}

	/**
	 * Requests supporter stats for one period; called only after the detail reply, with the period
	 * number sent as a string.
	 */
	private void loadProgress(int periodNum) {

		Map<String, Object> p = new HashMap<String, Object>();
		p.put("charity_camp_id", campId);
		p.put("period_num", String.valueOf(periodNum));

		String json = gson.toJson(p);

		RequestBody body = RequestBody.create(
				AppConstants.jsonMediaType,
				json);

		ApiClient.getInstance()
				.post(
						"https://api.charity.example/Admin/charity/getProgressByCharityID.do",
						this, body, MSG_PROGRESS, this,
						SupportStatsResponse.class);

	}

	/**
	 * Asks for the first ten events from index 0; the handler then keeps at most three of them.
	 */
	private void loadEvents() {
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("camp_id", campId);
		p.put("start_index", "0");
		p.put("num_of_row", "10");

		String json = gson.toJson(p);

		RequestBody body = RequestBody.create(
				AppConstants.jsonMediaType,
				json);

		ApiClient
				.getInstance()
				.post(
						"https://api.charity.example/Admin/charity/getEventByCampID.do",
						this, body, MSG_EVENT_LIST, this,
						CampEventsResponse.class);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.rl_back:
			finish();
			break;

		case R.id.button_reload:
			// Clearing before the reload keeps the list from holding the old rows plus the new
			// ones.
			campEvents.clear();
			loadCharity();
			break;

		case R.id.ll_map:
			Intent mapIntent = new Intent(CharityDetialActivity.this,
					MapActivity.class);
			// These are the boxed fields, still null if no campaign coordinates have been shown.
			mapIntent.putExtra("longitude", longitude);
			mapIntent.putExtra("latitude", latitude);
			startActivity(mapIntent);
			break;

		case R.id.rl_goSponsor:
			Intent sponsorIntent = new Intent(CharityDetialActivity.this,
					SponsorActivity.class);
			sponsorIntent.putExtra("charityId", campId);
			startActivity(sponsorIntent);
			break;

		case R.id.period_action_btn_share:
			share();
			break;

		case R.id.period_action_btn_support:
			Intent captureIntent = null;
			// Vote entry: the completion request is posted first and then the vote screen opens
			// for the current period without waiting for that reply.
			if (entryTag == 1) {
				markCompleted(campId);
				captureIntent = new Intent(CharityDetialActivity.this,
						VoteActivity.class);
				captureIntent.putExtra("charityId", campId);
				captureIntent.putExtra("memberId", memberId);
				captureIntent.putExtra("periodNum", charityResponse.result.charityCamp.periodNum);
			} else {
				// Each action type has its own screen; the shared extras are added after the
				// choice. The question screen gets empty answer strings when the campaign carries
				// no answers.
				if (actionType == 0) {
					captureIntent = new Intent(CharityDetialActivity.this,
							CaptureActivity.class);

				} else if (actionType == 1) {
					captureIntent = new Intent(CharityDetialActivity.this,
							WatchAdsActivity.class);
					captureIntent.putExtra("actionAdvPhoto",
							charityResponse.result.charityCamp.actionadvphoto);
				} else if (actionType == 2) {
					captureIntent = new Intent(CharityDetialActivity.this,
							AnswerQuestionActivity.class);
					captureIntent.putExtra("actionQuestion",
							charityResponse.result.charityCamp.actionquestion);
					if (charityResponse.result.charityCamp.actionanswer != null) {
						captureIntent.putExtra("answerA", charityResponse.result.charityCamp.actionanswer.A);
						captureIntent.putExtra("answerB", charityResponse.result.charityCamp.actionanswer.B);
						captureIntent.putExtra("answerC", charityResponse.result.charityCamp.actionanswer.C);
						captureIntent.putExtra("answerD", charityResponse.result.charityCamp.actionanswer.D);
					}
					else{
					captureIntent.putExtra("answerA", "");
					captureIntent.putExtra("answerB", "");
					captureIntent.putExtra("answerC", "");
					captureIntent.putExtra("answerD", "");
					}

				} else if (actionType == 3) {
					captureIntent = new Intent(CharityDetialActivity.this,
							AdvLanguageActivity.class);
				}
				// Extras common to all four action screens, with "tag" set to 1.
				captureIntent.putExtra("tag", 1);
				captureIntent.putExtra("periodNum",
						charityResponse.result.charityCamp.periodNum);
				captureIntent.putExtra("title",
						charityResponse.result.charityCamp.title);
				captureIntent.putExtra("charityId", campId);
				captureIntent.putExtra("memberId", memberId);
				captureIntent.putExtra("actionType", actionType);

			}
			startActivity(captureIntent);
			break;
		// Both this button and the record section below open the same record screen for the
		// campaign.
		case R.id.complete_action_btn_show:
			Intent recordIntent = new Intent(CharityDetialActivity.this,
					ActionRecordActivity.class);
			recordIntent.putExtra("charityId", campId);
			startActivity(recordIntent);
			break;

		case R.id.ll_complete_action_record_show:
			Intent recordShowIntent = new Intent(CharityDetialActivity.this,
					ActionRecordActivity.class);
			recordShowIntent.putExtra("charityId", campId);
			startActivity(recordShowIntent);
			break;
		// The vote result screen needs the period number, so it reads the loaded detail.
		case R.id.ll_complete_action_vote_result_show:
			Intent voteIntent = new Intent(CharityDetialActivity.this,
					VoteResultActivity.class);
			voteIntent.putExtra("charityId", campId);
			voteIntent.putExtra("memberId", memberId);
			voteIntent.putExtra("periodNum", charityResponse.result.charityCamp.periodNum);
			startActivity(voteIntent);
			break;
		default:
			break;
		}
	}

	/**
	 * Posts the member, camp and action type with a fixed action-content string; a successful
	 * reply goes through the handler, which broadcasts SUPPORT_ACTION when the server reports an
	 * update, so this screen reloads.
	 */
	private void markCompleted(int campId) {

		Map<String, Object> p = new HashMap<String, Object>();
		p.put("member_id", memberId);
		p.put("camp_id", campId);
		p.put("action_type", actionType);
		p.put("action_content", "扫描二维码");

		String json = gson.toJson(p);

		RequestBody body = RequestBody.create(
				AppConstants.jsonMediaType,
				json);

		ApiClient
				.getInstance()
				.post(
						"https://api.charity.example/Admin/charity/setCharityCompleted.do",
						this, body, MSG_COMPLETE, this,
						CreateTimeUpdateResponse.class);

	}

	/**
	 * Shows a toast instead of the dialog when the title, short intro or link is empty; all four
	 * getters read charityResponse, so sharing relies on the detail having loaded.
	 */
	public void share() {
		if (TextUtils.isEmpty(getShareIntro())
				|| TextUtils.isEmpty(getShareUrl())
				|| TextUtils.isEmpty(getShareTitle())) {
			ToastUtil.show("内容加载失败...");
			return;
		}

		ShareDialog dialog = new ShareDialog(CharityDetialActivity.this);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		dialog.setTitle(R.string.share_to);
		String shareImageUrl = getShareImage();
		dialog.setShareContent(getShareTitle(), getShareIntro(), getShareUrl(),
				shareImageUrl);
		dialog.show();
	}

	protected String getShareTitle() {
		StringBuffer buffer = new StringBuffer(
				charityResponse.result.charityCamp.title);
		return buffer.toString();
	}

	protected String getShareIntro() {
		StringBuffer buffer = new StringBuffer(
				charityResponse.result.charityCamp.introdshort);
		return buffer.toString();
	}

	/**
	 * Link to the campaign's public page, built by appending the loaded camp id as the campid
	 * query value.
	 */
	protected String getShareUrl() {

		StringBuffer buffer = new StringBuffer(
				"http://www.charity.example/campinfo.html?campid="
						+ charityResponse.result.charityCamp.id);
		return buffer.toString();
	}

	/**
	 * The main intro photo path, turned into a full URL by OssUrls.
	 */
	protected String getShareImage() {

		return AppConstants.OssUrls
				.resolveUrl(charityResponse.result.charityCamp.introMainPhoto);
	}

	/**
	 * Drives the load chain: detail, then progress, then events, then vote data, then the render.
	 * Each case starts the next request only when its reply reports success; a reply with success
	 * false is passed to onFailure with status 200 so the error view shows.
	 */
	@Override
	public void onSuccess(int actionId, Object responseModel) {

		switch (actionId) {
		case MSG_CHARITY:
			CharityCampDetailResponse charityCampDetailResponse = (CharityCampDetailResponse) responseModel;
			if (charityCampDetailResponse.success) {
				CharityCampDetailResponse result = charityCampDetailResponse;
				if (result != null) {
					// Stores the reply in charityResponse; every later step reads the campaign
					// from there.
					this.charityId = result.result.charityCamp.id;
					charityResponse = result;
				}
				// A null period number falls back to 1, matching the default in loadVoteData.
				loadProgress(result.result.charityCamp.periodNum == null ? 1 : result.result.charityCamp.periodNum);
				// Loads the main photo alongside the rest of the chain: the sharp bitmap goes
				// straight to the header through MSG_BITMAP, and a copy is blurred off the main
				// thread.
				com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImage(
						AppConstants.OssUrls
								.resolveUrl(result.result.charityCamp.introMainPhoto),
						new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {

							@Override
							public void onLoadingComplete(String imageUri,
									View view, final Bitmap bitmap) {

								Message msg = new Message();
								msg.obj = bitmap;
								msg.what = MSG_BITMAP;
								handler.sendMessage(msg);
								final int screenWidth = ScreenUtil.getScreenWidth(CharityDetialActivity.this);
								final File blurredImageFile = new File(getFilesDir()
										+ BLURRED_IMAGE_FILE);
								// start blur operation on a new thread
								setProgressBarIndeterminateVisibility(true);
								// Blurring with radius 15 and writing the file run on a worker
								// thread; the file is read back only in the runnable posted after
								// the write, so blurBackground never sees a half-written file from
								// this run.
								new Thread(new Runnable() {
									@Override
									public void run() {
										BitmapFactory.Options options = new BitmapFactory.Options();
										options.inSampleSize = 2;

										BitmapFileSaver.save(
												BlurUtil.blur(CharityDetialActivity.this,
														bitmap, 15),
												blurredImageFile);

										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												blurBackground(screenWidth);
												setProgressBarIndeterminateVisibility(false);
											}
										});
									}
								}).start();
							}

						});

			} else {
				onFailure(200, actionId);
			}
			break;
		case MSG_PROGRESS:
			SupportStatsResponse progressResponse = (SupportStatsResponse) responseModel;
			if (progressResponse.success) {
				// The events request starts before the fields are copied; the render that reads
				// supportCount comes several replies later, so the copy is in place by then.
				loadEvents();
				reachRate = progressResponse.result.reachRate;
				supportCount = Integer.valueOf(progressResponse.result.supportCount) == null ? 0
						: progressResponse.result.supportCount;
			} else {
				onFailure(200, actionId);
			}
			break;
		case MSG_EVENT_LIST:
			CampEventsResponse campEventsResponse = (CampEventsResponse) responseModel;
			if (campEventsResponse != null) {
				if (campEventsResponse.success) {
					// The vote request starts before the events reach the handler; the two steps
					// are independent, and rendering waits for the vote reply.
					loadVoteData();
					Message message = new Message();
					message.what = MSG_EVENT_LIST;
					message.obj = campEventsResponse.result;
					handler.sendMessage(message);
				} else {
					onFailure(200, actionId);
				}
			}
			break;
		// Only a successful reply is forwarded; the handler decides whether to broadcast.
		case MSG_COMPLETE:
			CreateTimeUpdateResponse createTimeUpdateResponse = (CreateTimeUpdateResponse) responseModel;
			if (createTimeUpdateResponse != null) {
				if (createTimeUpdateResponse.success) {
					Message message = new Message();
					message.what = MSG_COMPLETE;
					message.obj = createTimeUpdateResponse.result;
					handler.sendMessage(message);
				}
			}
			break;
		case MSG_VOTE:
			// Reset before parsing so a reload never keeps old tallies, even when the reply fails.
			VoteDataResponse response = (VoteDataResponse) responseModel;
			topVotes.clear();
			totalVotes = 0;
			if (response != null) {
				if (response.success) {

					if (response.result.voteDataList != null
							&& response.result.voteDataList.size() > 0) {

						voteList = response.result.voteDataList;

						// move entries into topVotes ordered by vote count, highest first
						int highestVotes = Integer.parseInt(voteList.get(0).numOfVote);
						VoteData topValue = null;

						// Size is taken before any removal so there is one pass per original
						// entry.
						int listSize = voteList.size();
						for (int i = 0; i < listSize; i++) {
							for (int j = 0; j < voteList.size(); j++) {
								if (Integer.parseInt(voteList.get(j).numOfVote) > highestVotes) {
									highestVotes = Integer.parseInt(voteList.get(j).numOfVote);
									topValue = voteList.get(j);
								}
							}
							// When nothing beat the first entry, topValue may still hold the entry
							// moved in the previous pass, so it is reset to the first remaining
							// entry here.
							if (highestVotes == Integer.parseInt(voteList.get(0).numOfVote)) {
								topValue = voteList.get(0);
							}
							topVotes.add(topValue);
							voteList.remove(topValue);
							if (voteList.size() > 0) {
								highestVotes = Integer.parseInt(voteList.get(0).numOfVote);
							}
						}
					}

					// Percentages use integer division and are truncated: counts 7, 5 and 3 total
					// 15 and give 46, 33 and 20, so they need not add up to 100.
					if (topVotes != null && topVotes.size() > 0) {
						for (VoteData vote : topVotes) {
							totalVotes += Integer.parseInt(vote.numOfVote);
						}

						for (VoteData vote : topVotes) {
							if (totalVotes != 0) {
								vote.votePercent = (Integer
										.parseInt(vote.numOfVote) * 100 / totalVotes);
							}
						}
					}
				}
			}
			// The render is triggered whether or not the vote reply succeeded, so the page still
			// appears when vote data is missing or empty.
			handler.sendEmptyMessage(MSG_CHARITY);
			break;
		default:
			break;
		}

	}

	/**
	 * Every failure ends here, whether reported by ApiClient or by a reply with success false, and
	 * shows the error view through the handler.
	 */
	@Override
	public void onFailure(int statusCode, int actionId) {
		Message msg = new Message();
		msg.what = MSG_FAILED;
		msg.obj = statusCode;
		handler.sendMessage(msg);
	}

	/**
	 * Built on the thread that creates the activity, so each message is handled there and may
	 * touch views; network replies hand their results over through it.
	 */
	private Handler handler = new Handler() {
		@Override
		@SuppressWarnings("deprecation")
		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			case MSG_CHARITY: {

				failedView.setVisibility(View.GONE);
				// The switch from the loading view to the content waits one second, while
				// showCharity fills the views at once.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						loadingHelper.switchViews(true, true, loadingView,
								mainLayout);
					}
				}, 1000);

				// This message is sent only after the vote reply, which comes after the detail
				// reply stored charityResponse, so the detail is available here.
				showCharity(charityResponse);

				break;
			}
			case MSG_COMPLETE:
				CreateTimeUpdateResponse.Result completeResult = (CreateTimeUpdateResponse.Result) msg.obj;
				// Only a reply with update true broadcasts SUPPORT_ACTION, and this activity's own
				// receiver then reloads the page.
				if (completeResult != null && completeResult.update) {
					sendBroadcast(new Intent(SUPPORT_ACTION));
				}
				break;
			case MSG_BITMAP:
				Bitmap bitmap = (Bitmap) msg.obj;
				normalImage.setImageBitmap(bitmap);
				break;
			case MSG_EVENT_LIST: {
				failedView.setVisibility(View.GONE);
				CampEventsResponse.Result campEventsResponse = (CampEventsResponse.Result) msg.obj;

				if (campEventsResponse != null) {
					if (campEventsResponse.CampEventList != null) {
						// Keeps at most three events: one or two are all added, three or more add
						// only the first three, and an empty or missing list hides the record
						// section. Five events, for example, yield three rows.
						if (campEventsResponse.CampEventList.size() > 0
								&& campEventsResponse.CampEventList.size() < 3) {
							for (int i = 0; i < campEventsResponse.CampEventList
									.size(); i++) {
								campEvents.add(campEventsResponse.CampEventList
										.get(i));
							}
							recordLayout.setVisibility(View.VISIBLE);
							// A new adapter is built over the shared list each time rather than
							// refreshing the old one.
							recordAdapter = new CharityItemAdapter(
									CharityDetialActivity.this, campEvents);
							recordList.setAdapter(recordAdapter);
						} else if (campEventsResponse.CampEventList.size() >= 3) {
							for (int i = 0; i < 3; i++)
								campEvents.add(campEventsResponse.CampEventList
										.get(i));
							recordLayout.setVisibility(View.VISIBLE);
							recordAdapter = new CharityItemAdapter(
									CharityDetialActivity.this, campEvents);
							recordList.setAdapter(recordAdapter);
						} else {
							recordLayout.setVisibility(View.GONE);
						}
					} else {
						recordLayout.setVisibility(View.GONE);
					}
				}

				break;
			}
			case MSG_FAILED:
				// The status code is unboxed but not shown; any failure only makes the error view,
				// with its reload button, visible.
				int statusCode = (Integer) msg.obj;
				failedView.setVisibility(View.VISIBLE);
				break;
			}

		}
	};

	/**
	 * Its height is subtracted when showCharity sizes the top padding.
	 */
	private LinearLayout titleBar;

	private void initMap() {
		// Only the first call builds the map settings and the marker; the geocoder below is
		// rebuilt on every call.
		if (map == null) {
			map = mapView.getMap();

			uiSettings = map.getUiSettings();
			uiSettings.setZoomControlsEnabled(false);
			// With scroll and zoom gestures off the map is a fixed preview; tapping mapLayout
			// opens MapActivity instead.
			uiSettings.setScrollGesturesEnabled(false);
			uiSettings.setZoomGesturesEnabled(false);
			MarkerOptions markerOption = new MarkerOptions();
			// Default marker with hue 0, centred on its point by the 0.5, 0.5 anchor; it is moved
			// once the address lookup returns.
			markerOption.anchor(0.5f, 0.5f).icon(
					BitmapDescriptorFactory.defaultMarker(0));
			marker = map.addMarker(markerOption);
		}
		geocodeSearch = new GeocodeSearch(this);
		geocodeSearch.setOnGeocodeSearchListener(this);
	}

	/**
	 * Fills the whole page from the detail reply, using supportCount and topVotes from earlier
	 * replies; called only from the MSG_CHARITY case of the handler.
	 */
	@SuppressWarnings("deprecation")
	private void showCharity(CharityCampDetailResponse result) {

		titleText.setText(result.result.charityCamp.title);

		// Two full-width spaces indent the intro and the span offsets count them, so the first two
		// intro characters are black and 1.2 times larger, and intro characters two to four are
		// bold. The intro needs at least four characters, or setSpan with end 6 runs past the text
		// and throws.
		StringBuffer sb = new StringBuffer("　　")
				.append(result.result.charityCamp.introdshort);
		SpannableString ssIntro = new SpannableString(sb);
		ssIntro.setSpan(new ForegroundColorSpan(getResources().getColor(
				R.color.black)), 2, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssIntro.setSpan(new RelativeSizeSpan(1.2f), 2, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssIntro.setSpan(new StyleSpan(Typeface.BOLD), 3, 6,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		introText.setText(ssIntro);

		final LinearLayout layout = findViewById(R.id.layout);
		ViewTreeObserver vto = layout.getViewTreeObserver();
		// Runs after a layout pass, when titleBar has a real height, then removes itself so the
		// sizes are set once.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {

				int screenHeight = ScreenUtil.getScreenHeight(CharityDetialActivity.this);
				// The top padding places the details 48 dp above the bottom of the area below the
				// status and title bars: a 1920 px screen with a 150 px title bar, a 75 px status
				// bar and 48 dp at density 3 (144 px) gives 1551 px. The same padding is the
				// scroll distance over which the blurred header fades in.
				detailLayout.setPadding(
						0,
						(int) (screenHeight - titleBar.getHeight()
								- SystemUtils.getStatusBarHeight(CharityDetialActivity.this) - ScreenUtil
								.dpToPx(CharityDetialActivity.this, 48)), 0, 0);
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) completeIcon
						.getLayoutParams();
				// The result icon is placed the same way, using its own height and a 55 dp offset.
				lp.topMargin = (int) (screenHeight - titleBar.getHeight()
						- lp.height - SystemUtils.getStatusBarHeight(CharityDetialActivity.this) - ScreenUtil
						.dpToPx(CharityDetialActivity.this, 55));
				completeIcon.setLayoutParams(lp);
				layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});

		if (result.result.supportedFlag) {
			joinText.setText("活动已加入");
			joinIcon.setImageResource(R.mipmap.icon_jion_in);
		} else {
			joinText.setText("活动未加入");
			joinIcon.setImageResource(R.mipmap.icon_jion_in);
		}
		if (result.result.charityCamp.isPublic) {
			privateText.setText("公开活动");
			privateIcon.setImageResource(R.mipmap.icon_private);
		} else {
			privateText.setText("私密活动");
			privateIcon.setImageResource(R.mipmap.icon_private);
		}

		// Server dates in the first pattern are reformatted into the dotted day-only pattern. If
		// either date is null the time row hides; a ParseException is only logged, leaving the row
		// and the date fields as they were.
		SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat dFormat = new SimpleDateFormat("yyyy.MM.dd");

		try {
			if (result.result.charityCamp.startdate != null
					&& result.result.charityCamp.enddate != null) {
				Date startDate = sFormat
						.parse(result.result.charityCamp.startdate);
				Date endDate = sFormat.parse(result.result.charityCamp.enddate);

				this.startDate = dFormat.format(startDate);
				this.endDate = dFormat.format(endDate);

				periodShowTimeLayout.setVisibility(View.VISIBLE);
				periodShowStartText.setText(this.startDate);
				periodShowEndText.setText(this.endDate);
			} else {
				periodShowTimeLayout.setVisibility(View.GONE);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

		final int screenWidth = ScreenUtil.getScreenWidth(this);
		final File blurredImageFile = new File(getFilesDir()+BLURRED_IMAGE_FILE);
		
		// Up to three sponsor logos fill the three slots in list order; an empty list hides the
		// sponsor section.
		int size = result.result.charityCamp.sponsorList.size();

		if (size >= 3) {
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(
					AppConstants.OssUrls
							.resolveUrl(result.result.charityCamp.sponsorList.get(0).logo),
					firstSponsorPhoto);
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(
					AppConstants.OssUrls
							.resolveUrl(result.result.charityCamp.sponsorList.get(1).logo),
					secondSponsorPhoto);
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(
					AppConstants.OssUrls
							.resolveUrl(result.result.charityCamp.sponsorList.get(2).logo),
					thirdSponsorPhoto);

		} else if (size == 2) {
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(
					AppConstants.OssUrls
							.resolveUrl(result.result.charityCamp.sponsorList.get(0).logo),
					firstSponsorPhoto);
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(
					AppConstants.OssUrls
							.resolveUrl(result.result.charityCamp.sponsorList.get(1).logo),
					secondSponsorPhoto);
		} else if (size == 1) {
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(
					AppConstants.OssUrls
							.resolveUrl(result.result.charityCamp.sponsorList.get(0).logo),
					firstSponsorPhoto);
		} else {
			sponsorLayout.setVisibility(View.GONE);
		}

		// 地图初始化
		if (Double.valueOf(result.result.charityCamp.longitude) != null
				&& Double.valueOf(result.result.charityCamp.latitude) != null) {
			location = new LatLonPoint(
					result.result.charityCamp.latitude,
					result.result.charityCamp.longitude);
			longitude = result.result.charityCamp.longitude;
			latitude = result.result.charityCamp.latitude;
			reverseGeocode(location);
		}

		// 活动类型
		actionType = result.result.charityCamp.actionType;
		if (Integer.valueOf(actionType) != null) {

			if (actionType == 0) {
				actionModeText.setText("二维码");
				actionModeDescText.setText("参加者以本APP扫描活动广告中的二维码即可");
			} else if (actionType == 1) {
				actionModeText.setText("看广告");
				actionModeDescText.setText("点击支持按钮，观看完简短的广告即可投票帮助");
			} else if (actionType == 2) {
				actionModeText.setText("选择题");
				actionModeDescText.setText("参加者只需回答本活动中的多项选择题目即可");
			} else if (actionType == 3) {
				actionModeText.setText("填写问题");
				actionModeDescText.setText("点击支持按钮，填写本活动的一条简单问题即可");
			}

		}

		// Target type 0 is a single goal, 1 is three tiers and 2 is a fixed amount per supporter
		// capped by a maximum; types 0 and 1 show their own layout and hide the others, and type 2
		// hides the first two.
		int targetType = result.result.charityCamp.targetType;
		if (Integer.valueOf(targetType) != null) {
			if (targetType == 0) {

				completeActionLayout.setVisibility(View.VISIBLE);
				inActionLayout.setVisibility(View.GONE);
				periodShowLayout.setVisibility(View.GONE);
				completeStartText.setText(startDate);
				completeEndText.setText(endDate);
				int numPeopleTOne = result.result.charityCamp.numPeopleTOne;
				int donationTOne = result.result.charityCamp.donationTOne;
				completeMoneyText.setText(donationTOne + " 元");

				donationAmountText.setText(donationTOne + " 元");

				// Progress is a truncated percentage of the first goal, capped at 100: 30
				// supporters of 120 gives 25. With a non-negative count, a zero goal takes the
				// else branch and shows 100, so no division by zero occurs.
				if (supportCount < numPeopleTOne) {
					arcProgress.setProgress(supportCount * 100 / numPeopleTOne);
				} else {
					arcProgress.setProgress(100);
				}

			} else if (targetType == 1) {

				completeActionLayout.setVisibility(View.GONE);
				inActionLayout.setVisibility(View.VISIBLE);
				periodShowLayout.setVisibility(View.GONE);
				inActionStartText.setText(startDate);
				inActionEndText.setText(endDate);

				int numPeopleTOne = result.result.charityCamp.numPeopleTOne;
				int numPeopleTTwo = result.result.charityCamp.numPeopleTTwo;
				int numPeopleTThree = result.result.charityCamp.numPeopleTThree;
				int donationTOne = result.result.charityCamp.donationTOne;
				int donationTTwo = result.result.charityCamp.donationTTwo;
				int donationTThree = result.result.charityCamp.donationTThree;

				firstStageProportionText.setText("" + numPeopleTOne);
				secondStageProportionText.setText("" + numPeopleTTwo);
				thirdStageProportionText.setText("" + numPeopleTThree);

				firstStageMoneyText
						.setText(Integer.valueOf(donationTOne) == null ? "0"
								: String.valueOf(donationTOne));
				secondStageMoneyText
						.setText(Integer.valueOf(donationTTwo) == null ? "0"
								: String.valueOf(donationTTwo));
				thirdStageMoneyText
						.setText(Integer.valueOf(donationTThree) == null ? "0"
								: String.valueOf(donationTThree));

				// The headline amount is the third tier's donation.
				donationAmountText.setText(donationTThree + " 元");

				// Highlights the last tier reached, checking the tiers in ascending order: with
				// thresholds 100, 200 and 300 and 150 supporters, the second branch colours tier
				// one blue and shows target1; under 100 every tier stays grey with target0.
				if (supportCount < numPeopleTOne) {

					firstStageProportionText.setTextColor(getResources()
							.getColor(R.color.text4_dark_gray));
					secondStageProportionText.setTextColor(getResources()
							.getColor(R.color.text4_dark_gray));
					thirdStageProportionText.setTextColor(getResources()
							.getColor(R.color.text4_dark_gray));
					stageIcon.setImageResource(R.mipmap.target0);

					firstStageMoneyText.setTextColor(getResources().getColor(
							R.color.text4_dark_gray));
					secondStageMoneyText.setTextColor(getResources().getColor(
							R.color.text4_dark_gray));
					thirdStageMoneyText.setTextColor(getResources().getColor(
							R.color.text4_dark_gray));

				} else if (supportCount >= numPeopleTOne
						&& supportCount < numPeopleTTwo) {
					firstStageProportionText.setTextColor(getResources()
							.getColor(R.color.text6_blue));
					secondStageProportionText.setTextColor(getResources()
							.getColor(R.color.text4_dark_gray));
					thirdStageProportionText.setTextColor(getResources()
							.getColor(R.color.text4_dark_gray));
					stageIcon.setImageResource(R.mipmap.target1);

					firstStageMoneyText.setTextColor(getResources().getColor(
							R.color.text6_blue));
					secondStageMoneyText.setTextColor(getResources().getColor(
							R.color.text4_dark_gray));
					thirdStageMoneyText.setTextColor(getResources().getColor(
							R.color.text4_dark_gray));
				} else if (supportCount >= numPeopleTTwo
						&& supportCount < numPeopleTThree) {
					firstStageProportionText.setTextColor(getResources()
							.getColor(R.color.text4_dark_gray));
					secondStageProportionText.setTextColor(getResources()
							.getColor(R.color.text6_blue));
					thirdStageProportionText.setTextColor(getResources()
							.getColor(R.color.text4_dark_gray));
					stageIcon.setImageResource(R.mipmap.target2);

					firstStageMoneyText.setTextColor(getResources().getColor(
							R.color.text4_dark_gray));
					secondStageMoneyText.setTextColor(getResources().getColor(
							R.color.text6_blue));
					thirdStageMoneyText.setTextColor(getResources().getColor(
							R.color.text4_dark_gray));
				} else if (supportCount >= numPeopleTThree) {
					firstStageProportionText.setTextColor(getResources()
							.getColor(R.color.text4_dark_gray));
					secondStageProportionText.setTextColor(getResources()
							.getColor(R.color.text4_dark_gray));
					thirdStageProportionText.setTextColor(getResources()
							.getColor(R.color.text6_blue));
					stageIcon.setImageResource(R.mipmap.target3);

					firstStageMoneyText.setTextColor(getResources().getColor(
							R.color.text4_dark_gray));
					secondStageMoneyText.setTextColor(getResources().getColor(
							R.color.text4_dark_gray));
					thirdStageMoneyText.setTextColor(getResources().getColor(
							R.color.text6_blue));
				}

			} else if (targetType == 2) {

				completeActionLayout.setVisibility(View.GONE);
				inActionLayout.setVisibility(View.GONE);

				double amountPerSupport = result.result.charityCamp.amountPerSupport;
				int maxDonationAmount = result.result.charityCamp.maxDonationAmount;
				periodActionHighMoneyText
						.setText(Integer.valueOf(maxDonationAmount) == null ? "0"
								: maxDonationAmount + " " + "元");
				periodActionEveryoneMoneyText
						.setText(Double.valueOf(amountPerSupport) == null ? "0"
								: amountPerSupport + " (元)");
				periodActionSupportAmountText.setText(supportCount + " (人)");

				// Raised amount is supporters times the per-support amount, capped at the maximum:
				// 0.5 per support with 300 supporters is 150.0, so a maximum of 100 shows "100";
				// below the cap the double is shown as is, for example "40.0".
				double raisedAmount = Double.valueOf(amountPerSupport)
						* Double.valueOf(supportCount);
				donationAmountText.setText(maxDonationAmount + " 元");
				if (raisedAmount <= maxDonationAmount) {
					periodActionAllMoneyText.setText(Double.toString(raisedAmount));
				} else {
					periodActionAllMoneyText.setText(String.valueOf(maxDonationAmount));
				}

			}
		}
		// Status 1 shows the support panel; 2, 3 and 4 hide it and show the vote result, with 3
		// and 4 adding the success or failure icon. Other values change none of these views.
		int actionStatus = result.result.charityCamp.status;

		if (actionStatus == 1) {

			completeIcon.setVisibility(View.INVISIBLE);
			voteResultLayout.setVisibility(View.GONE);
			completeShowButton.setVisibility(View.GONE);
			// With entryTag 1 an unsupported campaign's button reads as a vote action; an already
			// supported campaign disables the button in both modes.
			if (entryTag == 1) {
				if (result.result.supportedFlag) {
					periodActionLayout.setVisibility(View.VISIBLE);
					supportButton.setText("已支持");
					supportButton.setClickable(false);

				} else {
					periodActionLayout.setVisibility(View.VISIBLE);
					supportButton.setText("投票");
					supportButton.setClickable(true);
				}
			} else {

				if (result.result.supportedFlag) {
					periodActionLayout.setVisibility(View.VISIBLE);
					supportButton.setText("已支持");
					supportButton.setClickable(false);

				} else {
					periodActionLayout.setVisibility(View.VISIBLE);
					supportButton.setText("支持");
					supportButton.setClickable(true);
				}
			}

		} else if (actionStatus == 2) {

			completeShowButton.setVisibility(View.VISIBLE);
			periodActionLayout.setVisibility(View.GONE);
			completeIcon.setVisibility(View.INVISIBLE);
			voteResultLayout.setVisibility(View.VISIBLE);
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(
					AppConstants.OssUrls
							.resolveUrl(result.result.charityCamp.smallHorPhoto),
					resultPhoto);
			// Only the top vote is shown, and a null percent is treated as 0.
			if (!topVotes.isEmpty()) {
				voteProgressBar.setProgress(topVotes.get(0).votePercent == null ? 0 : topVotes
						.get(0).votePercent);
				voteProgressText.setText((topVotes.get(0).votePercent== null ? 0 : topVotes
								.get(0).votePercent) + "%");
				resultDescText
						.setText(topVotes.get(0).fundTitle);
			}

		} else if (actionStatus == 3) {

			completeShowButton.setVisibility(View.VISIBLE);
			periodActionLayout.setVisibility(View.GONE);
			completeIcon.setVisibility(View.VISIBLE);
			voteResultLayout.setVisibility(View.VISIBLE);
			completeIcon.setImageResource(R.mipmap.icon_success);

			com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(
					AppConstants.OssUrls
							.resolveUrl(result.result.charityCamp.smallHorPhoto),
					resultPhoto);
			if (!topVotes.isEmpty()) {
				voteProgressBar.setProgress(topVotes.get(0).votePercent == null ? 0 : topVotes
						.get(0).votePercent);
				voteProgressText.setText((topVotes.get(0).votePercent== null ? 0 : topVotes
								.get(0).votePercent) + "%");
				resultDescText
						.setText(topVotes.get(0).fundTitle);
			}

		} else if (actionStatus == 4) {

			completeShowButton.setVisibility(View.VISIBLE);
			completeIcon.setVisibility(View.VISIBLE);
			periodActionLayout.setVisibility(View.GONE);
			voteResultLayout.setVisibility(View.VISIBLE);
			completeIcon.setImageResource(R.mipmap.icon_fail);

			com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(
					AppConstants.OssUrls
							.resolveUrl(result.result.charityCamp.smallHorPhoto),
					resultPhoto);
			if (!topVotes.isEmpty()) {
				voteProgressBar.setProgress(topVotes.get(0).votePercent == null ? 0 : topVotes
						.get(0).votePercent);
				voteProgressText.setText((topVotes.get(0).votePercent== null ? 0 : topVotes
								.get(0).votePercent) + "%");
				resultDescText
						.setText(topVotes.get(0).fundTitle);
			}
		}

	}

	/**
	 * Reads back the blurred file written on the worker thread and scales it to the screen width,
	 * keeping the aspect ratio: an 800 by 600 image on a 1080 px screen becomes 1080 by 810.
	 */
	@SuppressWarnings("deprecation")
	private void blurBackground(final int screenWidth) {
		Bitmap backgroundWithA = BitmapFactory.decodeFile(getFilesDir()
				+ BLURRED_IMAGE_FILE);
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(backgroundWithA,
				screenWidth, (int) ((float) backgroundWithA.getHeight()
						* screenWidth / backgroundWithA.getWidth()), false);

		blurredImage.setImageBitmap(scaledBitmap);
	}

	/**
	 * Asks AMap for the address within 200 metres of the point; the answer arrives in
	 * onRegeocodeSearched.
	 */
	public void reverseGeocode(LatLonPoint cameraTargetPoint) {
		RegeocodeQuery query = new RegeocodeQuery(cameraTargetPoint, 200,
				GeocodeSearch.AMAP);
		geocodeSearch.getFromLocationAsyn(query);
	}

	/**
	 * The MapView needs each lifecycle call forwarded; these overrides do that, and onDestroy also
	 * removes the receiver.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		// Removing the receiver first stops a late SUPPORT_ACTION from starting a reload on a
		// screen being destroyed.
		unregisterReceiver(updateReceiver);
		mapView.onDestroy();
		super.onDestroy();
	}

	/**
	 * Only result code 0 with a formatted address is acted on: a fixed suffix is added to the
	 * address, the camera animates to zoom level 15 on the campaign point, and the marker moves
	 * there.
	 */
	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		if (rCode == 0) {
			if (result != null && result.getRegeocodeAddress() != null
					&& result.getRegeocodeAddress().getFormatAddress() != null) {
				address = result.getRegeocodeAddress().getFormatAddress()
						+ "附近";
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(
						MapUtil.toLatLng(location), 15));
				marker.setPosition(MapUtil.toLatLng(location));
				addressText.setText(address);
			}
		}
	}

	/**
	 * Forward geocoding is not used; the listener interface requires this method.
	 */
	@Override
	public void onGeocodeSearched(GeocodeResult arg0, int arg1) {

	}

	/**
	 * Vote tallies for the current period, defaulting to period 1; sent after the events reply,
	 * and its own reply triggers the render.
	 */
	private void loadVoteData() {

		Map<String, Object> p = new HashMap<String, Object>();
		p.put("camp_id", campId);
		p.put("period_num",
				charityResponse.result.charityCamp.periodNum==null?1:charityResponse.result.charityCamp.periodNum);

		String json = gson.toJson(p);

		RequestBody body = RequestBody.create(
				AppConstants.jsonMediaType,
				json);

		ApiClient
				.getInstance()
				.post("https://api.charity.example/Admin/charity/getVoteDataList.do",
						this, body, MSG_VOTE, this, VoteDataResponse.class);

	}

	/**
	 * Clears the events, restarts the load chain and then asks other screens to refresh the
	 * account through UPDATE_ACCOUNT_ACTION. The filter registers only SUPPORT_ACTION, so the
	 * check matches each broadcast delivered here.
	 */
	BroadcastReceiver updateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (action.equals(SUPPORT_ACTION)) {
				campEvents.clear();
				loadCharity();
				sendBroadcast(new Intent(UPDATE_ACCOUNT_ACTION));
			}
		}
	};

}
