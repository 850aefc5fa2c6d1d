/*
 * Shows an advertisement image and, once it has loaded, lets the user tap a next button that
 * reports completion to the server in one of two modes chosen by the launching intent's tag extra.
 * Mode 1 posts a campaign-action completion. When the server confirms the update, it broadcasts
 * SUPPORT_ACTION and opens a popup that leads to voting. Mode 2 posts a member-activity completion
 * and opens a sponsor popup that leads back to the main screen. Replies reach the ResponseCallback
 * methods, which close the loading dialog and pass the parsed result to messageHandler in a
 * Message whose what equals the request code. The handler then sets fields and opens the matching
 * popup.
 */
package com.dratazo.shanwoxing.charity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.squareup.okhttp.RequestBody;
import com.dratazo.shanwoxing.AppConstants;
import com.dratazo.shanwoxing.MainActivity;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.common.network.ApiClient;
import com.dratazo.shanwoxing.common.network.ResponseCallback;
import com.dratazo.shanwoxing.common.model2.CreateTimeUpdateResponse;
import com.dratazo.shanwoxing.common.model2.SponsorInfoResponse;
import com.dratazo.shanwoxing.common.system.BitmapFileSaver;
import com.dratazo.shanwoxing.common.system.ScreenUtil;
import com.dratazo.shanwoxing.common.system.SystemUtils;
import com.dratazo.shanwoxing.common.widget.CircleImageView;
import com.dratazo.shanwoxing.common.system.LoadingDialog;
import com.dratazo.shanwoxing.common.widget.PopupDialog;

import java.util.HashMap;
import java.util.Map;

public class WatchAdsActivity extends Activity implements View.OnClickListener, ResponseCallback {
    /**
     * Both popups are built lazily on first use and reused afterwards, so their texts and
     * listeners are fixed by the field values at the moment each is first created.
     */
    private PopupDialog adsCompletePopup;
    private PopupDialog mbrCompletePopup;
    private Intent intent;
    /**
     * Mode from the tag extra, defaulting to 1. Only 1 and 2 read extras or send a request; any
     * other value leaves the ad fields unset and makes the next button send nothing.
     */
    private int tag;
    private String advPhotoUrl;
    private int charityId;
    private int periodNum;
    private int actionType;
    private String memberId;
    private String title;

    /**
     * In mode 2 these start from the intent, and the member-activity reply overwrites them in the
     * handler before the sponsor popup reads them.
     */
    private String sponsorName;
    private String locationId;
    private String sponsorLogo;
    /**
     * Set only from the member-activity reply, then shown as plain text in the sponsor popup.
     */
    private Double amountPerSupport;
    private Double accBalance;

    private LoadingDialog progressDialog;

    private ImageView adsNext;
    private ImageView adsPhoto;
    private TextView actionTitle;

    private CircleImageView sponsorImage;
    private TextView amountPerSupportText;
    private TextView accBalanceText;
    private TextView sponsorNameText;
    private String campTitle;

    /**
     * Encodes the request parameter maps into JSON request bodies.
     */
    private Gson paramEncoder = new Gson();

    /**
     * These codes serve both as Handler message codes and as the request codes passed to
     * ApiClient.post, so onSuccess and handleMessage switch on the same values.
     */
    private static final int MSG_ERROR = 0;
    private static final int MSG_SUPPORT = 10;
    private static final int MSG_ACTIVITY = 20;
    /**
     * The no-argument Handler binds to the looper of the thread that creates it, here the UI
     * thread during activity construction. Network callbacks therefore post here before any toast,
     * dialog or broadcast work.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case MSG_ERROR:
                    // A failure message carries the status code boxed as an Integer, which
                    // onFailure puts in msg.obj.
                    int statusCode = (Integer) msg.obj;
                    SystemUtils.showServerStatusDialog(WatchAdsActivity.this, statusCode);
                    break;
                case MSG_SUPPORT:
                    CreateTimeUpdateResponse.Result supportResult = (CreateTimeUpdateResponse.Result) msg.obj;
                    // Only a non-null result with update set counts as success. The broadcast is
                    // sent before the popup so that receivers registered for SUPPORT_ACTION learn
                    // of the recorded support; any other outcome shows a short failure toast.
                    if (supportResult != null && supportResult.update) {
                        sendBroadcast(new Intent(SUPPORT_ACTION));
                        showAdsCompletePopup();
                    } else {
                        Toast.makeText(WatchAdsActivity.this, "支持失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case MSG_ACTIVITY:
                    SponsorInfoResponse.Result activityResult = (SponsorInfoResponse.Result) msg.obj;
                    // A null result, or one whose action flag is false, is ignored with no popup
                    // and no message.
                    if (activityResult != null && activityResult.action) {
                        sponsorName = activityResult.sponsorName;
                        sponsorLogo = activityResult.sponsorLogo;
                        amountPerSupport = activityResult.amountPerSupport;
                        accBalance = activityResult.accBalance;
                        showMbrCompletePopup();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Broadcast action sent after a confirmed mode 1 support.
     */
    public static final String SUPPORT_ACTION = "com.dratazo.shanwoxing.support";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_ads);
        intent = getIntent();
        // An absent tag extra means mode 1.
        tag = intent.getIntExtra("tag", 1);
        if (tag == 1) {
            advPhotoUrl = intent.getStringExtra("actionAdvPhoto");
            charityId = intent.getIntExtra("charityId", 0);
            // Defaults to period 1 and is forwarded unchanged to VoteActivity.
            periodNum = intent.getIntExtra("periodNum", 1);
            memberId = intent.getStringExtra("memberId");
            actionType = intent.getIntExtra("actionType", 0);
            title = intent.getStringExtra("title");
        } else if (tag == 2) {
            advPhotoUrl = intent.getStringExtra("actionAdvPhoto");
            // In mode 2, charityId arrives as a string extra. Integer.parseInt throws
            // NumberFormatException if it is missing or not numeric.
            charityId = Integer.parseInt(intent.getStringExtra("charityId"));
            memberId = intent.getStringExtra("memberId");
            campTitle = intent.getStringExtra("campTitle");
            sponsorName = intent.getStringExtra("sponsorName");
            sponsorLogo = intent.getStringExtra("sponsorLogo");
            locationId = intent.getStringExtra("locationId");
        }
        adsPhoto = findViewById(R.id.ads_photo);
        adsNext = findViewById(R.id.ads_next);
        // The next button gets visibility and a click listener only in onLoadingComplete. A failed
        // or cancelled load therefore never enables it from here.
        ImageLoader.getInstance().displayImage(AppConstants.OssUrls.resolveUrl(advPhotoUrl), adsPhoto, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
            }

            @Override
            public void onLoadingFailed(String s, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                adsNext.setVisibility(View.VISIBLE);
                adsNext.setOnClickListener(WatchAdsActivity.this);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ads_next:
                // Mode 1 sends member_id, camp_id, action_type and a fixed action_content string.
                // The reply is parsed as CreateTimeUpdateResponse and routed under MSG_SUPPORT.
                if (tag == 1) {
                    showProgress();
                    Map<String, Object> map = new HashMap<>();
                    map.put("member_id", memberId);
                    map.put("camp_id", charityId);
                    map.put("action_type", actionType);
                    map.put("action_content", "观看广告");
                    String json = paramEncoder.toJson(map);
                    RequestBody body = RequestBody.create(AppConstants.jsonMediaType, json);
                    ApiClient.getInstance().post("https://api.charity.example/CharityAdmin/charity/setCharityCompleted.do", this, body, MSG_SUPPORT, this, CreateTimeUpdateResponse.class);
                } else if (tag == 2) {
                    showProgress();
                    Map<String, Object> map = new HashMap<>();
                    map.put("member_id", memberId);
                    map.put("d_camp_id", charityId);
                    map.put("location_id", locationId);
                    String json = paramEncoder.toJson(map);
                    RequestBody body = RequestBody.create(AppConstants.jsonMediaType, json);
                    ApiClient.getInstance().post("https://api.charity.example/CharityAdmin/charity/setMbrActivityCompleted.do", this, body, MSG_ACTIVITY, this, SponsorInfoResponse.class);
                }
                break;
        }
    }

    private void showAdsCompletePopup() {
        // The title is written only when the popup is first built. In mode 2 title stays null, but
        // this popup is opened only from the mode 1 reply.
        if (adsCompletePopup == null) {
            adsCompletePopup = new PopupDialog.Builder(WatchAdsActivity.this)
                    .setContentView(LayoutInflater.from(WatchAdsActivity.this).inflate(R.layout.view_popup_ads_complete, null)).create();
            actionTitle = adsCompletePopup.findViewById(R.id.tv_action_title);
            actionTitle.setText(title);
            adsCompletePopup.findViewById(R.id.popup_iv_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adsCompletePopup.isShowing()) {
                        adsCompletePopup.dismiss();
                    }
                }
            });

            // Opens voting for the same campaign, member and period, then dismisses the popup and
            // finishes, so going back does not return to the ad.
            adsCompletePopup.findViewById(R.id.ll_go_vote).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(WatchAdsActivity.this, VoteActivity.class);
                    intent.putExtra("charityId", charityId);
                    intent.putExtra("memberId", memberId);
                    intent.putExtra("periodNum", periodNum);
                    startActivity(intent);
                    adsCompletePopup.dismiss();
                    finish();
                }
            });
        }
        adsCompletePopup.show();
        // The width is set after show() to the screen width less 40dp. For example, if dpToPx(40)
        // gives 120px, a 1080px-wide screen yields a 960px popup.
        adsCompletePopup.getWindow().setLayout(ScreenUtil.getScreenWidth(this) - ScreenUtil.dpToPx(this, 40f),
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    private void showMbrCompletePopup() {
        if (mbrCompletePopup == null) {
            mbrCompletePopup = new PopupDialog.Builder(WatchAdsActivity.this)
                    .setContentView(LayoutInflater.from(WatchAdsActivity.this).inflate(R.layout.view_popup_mbr_complete, null)).create();
            LinearLayout ll = mbrCompletePopup.findViewById(R.id.ll);
            // The cast requires this mipmap to load as a BitmapDrawable. The layout background
            // becomes that bitmap with corners rounded at 5dp.
            Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.mipmap.charity_mbr_complete)).getBitmap();
            ll.setBackgroundDrawable(new BitmapDrawable(BitmapFileSaver.toRoundCorner(bitmap, ScreenUtil.dpToPx(this, 5))));
            sponsorImage = mbrCompletePopup.findViewById(R.id.circle_image);
            amountPerSupportText = mbrCompletePopup.findViewById(R.id.tv_amount_persupport);
            accBalanceText = mbrCompletePopup.findViewById(R.id.tv_acc_balance);
            sponsorNameText = mbrCompletePopup.findViewById(R.id.tv_sponsor_name);
            sponsorImage.setBorderColor(getResources().getColor(R.color.text1_white));
            sponsorImage.setBorderWidth(ScreenUtil.dpToPx(this, 3));
            sponsorImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // A null or empty logo falls back to the default photo; otherwise the logo path is
            // resolved to a full URL and loaded asynchronously.
            if (sponsorLogo == null || sponsorLogo.isEmpty()) {
                sponsorImage.setImageResource(R.mipmap.icon_default_photo);
            } else {
                ImageLoader.getInstance().displayImage(AppConstants.OssUrls.resolveUrl(sponsorLogo), sponsorImage);
            }
            // These values are read only at first build, so a later reply does not refresh an
            // already-built popup.
            sponsorNameText.setText(sponsorName);
            accBalanceText.setText(accBalance + "");
            amountPerSupportText.setText(amountPerSupport + "");

            mbrCompletePopup.findViewById(R.id.popup_iv_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mbrCompletePopup.isShowing()) {
                        mbrCompletePopup.dismiss();
                    }
                }
            });

            mbrCompletePopup.findViewById(R.id.ll_go_charity).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Relies on the static MainActivity.instance being set, and switches it to tab
                    // 1 before starting MainActivity with tag 1 and finishing this screen.
                    MainActivity.instance.selectTab(1);
                    Intent intent = new Intent(WatchAdsActivity.this, MainActivity.class);
                    intent.putExtra("tag", 1);
                    startActivity(intent);
                    mbrCompletePopup.dismiss();
                    finish();
                }
            });
        }
        mbrCompletePopup.show();
        // This popup uses a 60dp margin, against 40dp for the ad popup.
        mbrCompletePopup.getWindow().setLayout(ScreenUtil.getScreenWidth(this) - ScreenUtil.dpToPx(this, 60f),
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        // Each known request code closes the loading dialog. A null or unsuccessful response stops
        // here with no message, so the user sees neither a popup nor a toast.
        switch (requestCode) {
            case MSG_SUPPORT:
                dismissProgress();
                CreateTimeUpdateResponse response = (CreateTimeUpdateResponse) result;
                if (response != null && response.success) {
                    Message msg = new Message();
                    msg.what = MSG_SUPPORT;
                    msg.obj = response.result;
                    messageHandler.sendMessage(msg);
                }
                break;
            case MSG_ACTIVITY:
                dismissProgress();
                SponsorInfoResponse sponsorInfoResponse = (SponsorInfoResponse) result;
                if (sponsorInfoResponse != null && sponsorInfoResponse.success) {
                    Message msg = new Message();
                    msg.what = MSG_ACTIVITY;
                    msg.obj = sponsorInfoResponse.result;
                    messageHandler.sendMessage(msg);
                }
                break;
        }
    }

    @Override
    public void onFailure(int statusCode, int requestCode) {
        // Every failure, whatever the request code, closes the loading dialog and asks the handler
        // to show the status dialog.
        dismissProgress();
        Message msg = new Message();
        msg.what = MSG_ERROR;
        msg.obj = statusCode;
        messageHandler.sendMessage(msg);
    }

    private void showProgress() {
        // A new dialog is created on demand because dismissProgress drops the reference. Touches
        // outside the dialog do not cancel it while a request is running.
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        progressDialog.show();
    }

    private void dismissProgress() {
        // Calling this when no dialog exists does nothing, so both the success and failure paths
        // can call it freely.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
