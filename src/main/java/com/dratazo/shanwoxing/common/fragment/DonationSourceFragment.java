/*
 * Shows where a donation came from, for one of two request modes read from the hosting
 * PaymentByDonationActivity: by member and donation id, or by fund and fund decision id. The first
 * network call returns a pay record. Its donation source type picks the next step: either a
 * company view with fund details plus a sponsor-list request, or a preset view plus a request for
 * the paying members. Each network answer arrives in onSuccess, keyed by its request code, and is
 * handed to uiHandler as a Message; the handler then updates the views and the shared sponsors and
 * donations lists. The reload button repeats the first request for the current mode.
 */
package com.dratazo.shanwoxing.common.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.okhttp.RequestBody;
import com.dratazo.shanwoxing.AppConstants;
import com.dratazo.shanwoxing.AppConstants.OssUrls;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.account.PaymentByDonationActivity;
import com.dratazo.shanwoxing.charity.SponsorActivity;
import com.dratazo.shanwoxing.common.adapter.DonorListAdapter;
import com.dratazo.shanwoxing.common.network.ApiClient;
import com.dratazo.shanwoxing.common.network.ResponseCallback;
import com.dratazo.shanwoxing.common.model2.CharityCampPayRecordResponse;
import com.dratazo.shanwoxing.common.model2.DonationMember;
import com.dratazo.shanwoxing.common.model2.DonationRecordResponse;
import com.dratazo.shanwoxing.common.model2.FundPayRecordResponse;
import com.dratazo.shanwoxing.common.model2.Sponsor;
import com.dratazo.shanwoxing.common.model2.SponsorListResponse;
import com.dratazo.shanwoxing.common.system.LoadingHelper;
import com.dratazo.shanwoxing.common.system.ScreenUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 捐赠来源
 */
public class DonationSourceFragment extends Fragment implements View.OnClickListener, ResponseCallback {
	/**
	 * Request codes passed to ApiClient and echoed back to onSuccess. The same values serve as
	 * Message.what for uiHandler, so they must stay distinct from MSG_FAILED.
	 */
	private static final int REQUEST_DONATION_BY_MEMBER = 10;
	private static final int REQUEST_DONATION_BY_DECISION = 20;
	private static final int REQUEST_SPONSORS = 30;
	private static final int REQUEST_PAY_MEMBERS = 40;

	/**
	 * Message.what for any failure; it shares the handler's switch with the request codes above.
	 */
	private static final int MSG_FAILED = 0;

	private View rootView;
	private View loadingRootView;
	private LoadingHelper loadingHelper;
	private View failedLoadRootView;
	private View reloadButton;
	private LinearLayout donationSourceContainer;

	private LinearLayout companyLayout;
	private ImageView fundPhotoView;
	private TextView fundTitleView;
	private TextView fundIdView;
	private ImageView sponsorImage1;
	private ImageView sponsorImage2;
	private ImageView sponsorImage3;
	private LinearLayout presetLayout;
	private LinearLayout sponsorLayout;
	private ListView listView;

	private DonorListAdapter donationAdapter;

	/**
	 * Result of the by-member request. It is read later by requestPayMembers and by the sponsor
	 * click, which both depend on it having been stored here.
	 */
	private CharityCampPayRecordResponse.Result donationInfo;
	/**
	 * Result of the by-decision request, read by requestPayMembers when sourceMode is 1.
	 */
	private FundPayRecordResponse.Result decisionInfo;
	/**
	 * Filled by onSuccess from the sponsor answer and read by the handler to show at most three
	 * logos.
	 */
	private List<Sponsor> sponsors = new ArrayList<>();
	/**
	 * Backing list handed to DonorListAdapter. Pay-member rows are appended here and the adapter
	 * is notified, so this list object must not be replaced.
	 */
	private List<DonationMember> donations = new ArrayList<>();

	private com.google.gson.Gson gson = new com.google.gson.Gson();

	/**
	 * 0 means by member and donation id, 1 means by fund and fund decision id; any other value
	 * issues no request at all.
	 */
	private int sourceMode;
	private String memberId;
	private String donationId;
	private String fundId;
	private String fundDecisionId;
	/**
	 * payRecordId and donationSourceType are copied from whichever result matches sourceMode, just
	 * before the pay-member request.
	 */
	private String payRecordId;
	private int donationSourceType;

	/**
	 * Created with the no-argument constructor, so it runs messages on the looper of the thread
	 * that builds the fragment; every view change caused by a network answer goes through here.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REQUEST_DONATION_BY_MEMBER:
				// LoadingHelper's view switch is posted one second later, while the result below
				// is applied at once.
				uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						loadingHelper.switchViews(true, true, loadingRootView, donationSourceContainer);
					}
				}, 1000);
				// A null result skips the display step, but the delayed view switch above still
				// runs.
				CharityCampPayRecordResponse.Result donationInfo = (CharityCampPayRecordResponse.Result) msg.obj;
				if (donationInfo != null) {
					DonationSourceFragment.this.donationInfo = donationInfo;
					showDonationByMember();
				}
				break;
			case REQUEST_DONATION_BY_DECISION:
				uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						loadingHelper.switchViews(true, true, loadingRootView, donationSourceContainer);
					}
				}, 1000);
				FundPayRecordResponse.Result decisionInfo = (FundPayRecordResponse.Result) msg.obj;
				if (decisionInfo != null) {
					DonationSourceFragment.this.decisionInfo = decisionInfo;
					showDonationByDecision();
				}
				break;
			case REQUEST_SPONSORS:
				// onSuccess sends this message only after adding at least one sponsor, so index 0
				// exists. The second and third logos are set only when the list is long enough;
				// for example, two sponsors fill sponsorImage1 and sponsorImage2 and leave
				// sponsorImage3 untouched.
				com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(OssUrls.resolveUrl(sponsors.get(0).horiLogoPhoto), sponsorImage1);
				if (sponsors.size() > 1) {
					com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(OssUrls.resolveUrl(sponsors.get(1).horiLogoPhoto), sponsorImage2);
				}
				if (sponsors.size() > 2) {
					com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(OssUrls.resolveUrl(sponsors.get(2).horiLogoPhoto), sponsorImage3);
				}
				break;
			case REQUEST_PAY_MEMBERS:
				DonationRecordResponse.Result dr = (DonationRecordResponse.Result) msg.obj;
				// Rows are appended to the list the adapter holds, then one notify redraws it; a
				// null or empty list changes nothing.
				if (dr != null && dr.donationList != null && dr.donationList.size() > 0) {
					for (int i = 0; i < dr.donationList.size(); i++) {
						donations.add(dr.donationList.get(i));
					}
					donationAdapter.notifyDataSetChanged();
				}
				break;
			// The status code comes from onFailure and is 200 when the server answered without
			// success. Here only the failed-load view is shown, and the reload button on it starts
			// the first request again.
			case MSG_FAILED:
				int errorCode = (int) msg.obj;
				failedLoadRootView.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view and the mode fields are built once and kept across onCreateView calls, so the
		// ids read from the activity are those present at first creation.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_donation_source, container, false);
			bindViews();

			// The host must be a PaymentByDonationActivity; any other activity makes this cast
			// throw ClassCastException.
			PaymentByDonationActivity activity = (PaymentByDonationActivity) getActivity();
			sourceMode = activity.getRequestType();
			if (sourceMode == 0) {
				memberId = activity.getMemberId();
				donationId = activity.getDonationId();
			} else if (sourceMode == 1) {
				fundId = activity.getFundId();
				fundDecisionId = activity.getFundDecisionId();
			}
		}

		// A cached view may still sit in the container it was last added to. Android throws
		// IllegalStateException when a view that has a parent is added again, so it is detached
		// first.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter wraps the donations field itself, so later appends need only
		// notifyDataSetChanged. The first request is sent only after the adapter exists, because
		// its answer chain may add rows.
		donationAdapter = new DonorListAdapter(getActivity(), donations);
		listView.setAdapter(donationAdapter);

		if (sourceMode == 0) {
			requestDonationByMember();
		} else if (sourceMode == 1) {
			requestDonationByDecision();
		}
	}

	private void bindViews() {
		fundPhotoView = rootView.findViewById(R.id.fund_photo);
		fundTitleView = rootView.findViewById(R.id.fund_title);
		fundIdView = rootView.findViewById(R.id.fund_id);
		companyLayout = rootView.findViewById(R.id.ll_company);
		presetLayout = rootView.findViewById(R.id.ll_preset);
		listView = rootView.findViewById(R.id.lv);
		sponsorImage1 = rootView.findViewById(R.id.iv_sponsor1);
		sponsorImage2 = rootView.findViewById(R.id.iv_sponsor2);
		sponsorImage3 = rootView.findViewById(R.id.iv_sponsor3);
		sponsorLayout = rootView.findViewById(R.id.ll_sponsor);

		loadingRootView = rootView.findViewById(R.id.rl_progress_loading_root);
		loadingHelper = new LoadingHelper(getActivity(), loadingRootView);
		failedLoadRootView = rootView.findViewById(R.id.rl_failed_load_root);
		reloadButton = failedLoadRootView.findViewById(R.id.button_reload);
		donationSourceContainer = rootView.findViewById(R.id.donation_source);

		failedLoadRootView.setVisibility(View.GONE);
		reloadButton.setOnClickListener(this);
		sponsorLayout.setOnClickListener(this);
		// The fund photo spans the screen width at a 16:10 ratio; for example, 1080 px wide gives
		// 1080 × 0.625 = 675 px high.
		fundPhotoView.setLayoutParams(new LinearLayout.LayoutParams(ScreenUtil.getScreenWidth(getActivity()),
				(int) (ScreenUtil.getScreenWidth(getActivity()) * 0.625)));
	}

	/**
	 * Hides any earlier failure view, then posts the member and donation ids as a JSON object. The
	 * answer comes back under REQUEST_DONATION_BY_MEMBER as a CharityCampPayRecordResponse.
	 */
	private void requestDonationByMember() {
		failedLoadRootView.setVisibility(View.GONE);

		Map<String, String> params = new HashMap<>();
		params.put("member_id", memberId);
		params.put("donation_id", donationId);

		String json = gson.toJson(params);
		RequestBody jsonBody = RequestBody.create(AppConstants.jsonMediaType, json);
		String url = "https://api.charity.example/CharityAdmin/member/getPaymentByDonationID.do";
		ApiClient.getInstance().post(url, getActivity(), jsonBody, REQUEST_DONATION_BY_MEMBER, DonationSourceFragment.this,
				CharityCampPayRecordResponse.class);
	}

	/**
	 * Same shape as the by-member request, but keyed by fund id and fund decision id and answered
	 * under REQUEST_DONATION_BY_DECISION.
	 */
	private void requestDonationByDecision() {
		failedLoadRootView.setVisibility(View.GONE);

		Map<String, String> params = new HashMap<>();
		params.put("fund_id", fundId);
		params.put("funddecision_id", fundDecisionId);

		String json = gson.toJson(params);
		RequestBody jsonBody = RequestBody.create(AppConstants.jsonMediaType, json);
		String url = "https://api.charity.example/CharityAdmin/member/getPaymentByDecisionID.do";
		ApiClient.getInstance().post(url, getActivity(), jsonBody, REQUEST_DONATION_BY_DECISION, DonationSourceFragment.this,
				FundPayRecordResponse.class);
	}

	private void showDonationByMember() {
		// A missing result or an empty source type shows nothing. A non-numeric type makes
		// Integer.parseInt below throw NumberFormatException.
		if (donationInfo == null || donationInfo.donationSourceType == null || donationInfo.donationSourceType.isEmpty()) {
			return;
		}

		int sourceType = Integer.parseInt(donationInfo.donationSourceType);
		switch (sourceType) {
		// Type 0 fills the company view with the fund photo, title and id, then asks for the
		// sponsors of the result's charity camp.
		case 0:
			companyLayout.setVisibility(View.VISIBLE);
			presetLayout.setVisibility(View.INVISIBLE);
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(OssUrls.resolveUrl(donationInfo.fundPhoto), fundPhotoView);
			fundTitleView.setText(donationInfo.fundTitle);
			fundIdView.setText(donationInfo.fundId);

			Map<String, String> params = new HashMap<>();
			params.put("charity_camp_id", donationInfo.charityCampId);

			String json = gson.toJson(params);
			RequestBody jsonBody = RequestBody.create(AppConstants.jsonMediaType, json);
			String url = "https://api.charity.example/CharityAdmin/charity/getSponsorListByCharityID.do";
			ApiClient.getInstance().post(url, getActivity(), jsonBody, REQUEST_SPONSORS, DonationSourceFragment.this,
					SponsorListResponse.class);
			break;
		// Type 1 shows the preset view and lists the paying members; any other type leaves both
		// views as they are.
		case 1:
			companyLayout.setVisibility(View.INVISIBLE);
			presetLayout.setVisibility(View.VISIBLE);
			requestPayMembers();
			break;
		default:
			break;
		}
	}

	private void showDonationByDecision() {
		if (decisionInfo == null || decisionInfo.donationSourceType == null || decisionInfo.donationSourceType.isEmpty()) {
			return;
		}

		int sourceType = Integer.parseInt(decisionInfo.donationSourceType);
		switch (sourceType) {
		// Only type 2 is handled for a fund decision; it shows the preset view and lists the
		// paying members.
		case 2:
			companyLayout.setVisibility(View.INVISIBLE);
			presetLayout.setVisibility(View.VISIBLE);
			requestPayMembers();
			break;
		default:
			break;
		}
	}

	/**
	 * Called only from the two show methods after donationInfo or decisionInfo has been stored, so
	 * the field matching sourceMode is set.
	 */
	private void requestPayMembers() {
		Map<String, Object> params = new HashMap<>();

		if (sourceMode == 0) {
			payRecordId = donationInfo.payRecordId;
			donationSourceType = Integer.parseInt(donationInfo.donationSourceType);
		} else if (sourceMode == 1) {
			payRecordId = decisionInfo.payRecordId;
			donationSourceType = Integer.parseInt(decisionInfo.donationSourceType);
		}

		// Asks for 10 rows with empty amount and input_id values. num_of_row and
		// donation_source_type are Integers in an Object map, so Gson writes them as JSON numbers,
		// not strings.
		params.put("pay_record_id", payRecordId);
		params.put("amount", "");
		params.put("input_id", "");
		params.put("num_of_row", 10);
		params.put("donation_source_type", donationSourceType);

		String json = gson.toJson(params);
		RequestBody jsonBody = RequestBody.create(com.dratazo.shanwoxing.AppConstants.jsonMediaType, json);
		String url = "https://api.charity.example/CharityAdmin/member/getPayMbrListByPayID.do";
		ApiClient.getInstance().post(url, getActivity(), jsonBody, REQUEST_PAY_MEMBERS, DonationSourceFragment.this,
				DonationRecordResponse.class);
	}

	@Override
	public void onSuccess(int requestCode, Object response) {
		switch (requestCode) {
		case REQUEST_DONATION_BY_MEMBER: {
			CharityCampPayRecordResponse cr = (CharityCampPayRecordResponse) response;
			if (cr != null && cr.success) {
				Message msg = new Message();
				msg.what = REQUEST_DONATION_BY_MEMBER;
				msg.obj = cr.result;
				uiHandler.sendMessage(msg);
			} else {
				onFailure(200, requestCode);
			}
			break;
		}
		case REQUEST_DONATION_BY_DECISION: {
			FundPayRecordResponse fr = (FundPayRecordResponse) response;
			if (fr != null && fr.success) {
				Message msg = new Message();
				msg.what = REQUEST_DONATION_BY_DECISION;
				msg.obj = fr.result;
				uiHandler.sendMessage(msg);
			} else {
				onFailure(200, requestCode);
			}
			break;
		}
		// Sponsors are appended to the field here rather than passed in the Message. The handler
		// is told only when at least one sponsor arrived, and an unsuccessful sponsor answer shows
		// nothing.
		case REQUEST_SPONSORS:
			// Sponsors
			SponsorListResponse ssr = (SponsorListResponse) response;
			if (ssr != null && ssr.success) {
				List<Sponsor> sponsors = ssr.result.sponsorList;

				if (sponsors != null && sponsors.size() > 0) {
					for (Sponsor sponsor : sponsors) {
						DonationSourceFragment.this.sponsors.add(sponsor);
					}
					uiHandler.sendEmptyMessage(REQUEST_SPONSORS);
				}
			}
			break;
		// An unsuccessful pay-member answer is dropped without showing the failed-load view.
		case REQUEST_PAY_MEMBERS: {
			DonationRecordResponse dr = (DonationRecordResponse) response;
			if (dr != null && dr.success) {
				Message msg = new Message();
				msg.what = REQUEST_PAY_MEMBERS;
				msg.obj = dr.result;
				uiHandler.sendMessage(msg);
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onFailure(int statusCode, int tag) {
		Message msg = new Message();
		msg.what = MSG_FAILED;
		msg.obj = statusCode;
		uiHandler.sendMessage(msg);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ll_sponsor:
			Intent sIntent = new Intent(getActivity(), SponsorActivity.class);
			sIntent.putExtra("charityId", Integer.parseInt(donationInfo.charityCampId));
			startActivity(sIntent);
			break;
		case R.id.button_reload:
			if (sourceMode == 0) {
				requestDonationByMember();
			} else if (sourceMode == 1) {
				requestDonationByDecision();
			}
			break;
		default:
			break;
		}
	}

}
