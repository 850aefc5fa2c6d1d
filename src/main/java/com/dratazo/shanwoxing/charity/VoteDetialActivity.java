/*
 * Shows a swipeable set of HTML intro pages for one fund, with a row of dots marking the current
 * page, and a button that moves on to the vote results. loadFundDetail posts the fund id;
 * onSuccess parses the raw string reply with org.json and hands its "result" object to the
 * Handler. The Handler Base64-decodes each numbered intro page, adds one dot per kept page, and
 * fills the ViewPager through WebPagerAdapter2. Tapping the go-vote layout opens
 * VoteResultActivity and finishes both VoteActivity and this screen; failures show a server status
 * dialog.
 */
package com.dratazo.shanwoxing.charity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.okhttp.RequestBody;
import com.dratazo.shanwoxing.AppConstants;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.common.adapter.WebPagerAdapter2;
import com.dratazo.shanwoxing.common.network.ResponseCallback;
import com.dratazo.shanwoxing.common.network.ApiClient;
import com.dratazo.shanwoxing.common.system.ScreenUtil;
import com.dratazo.shanwoxing.common.system.SystemUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VoteDetialActivity extends Activity implements View.OnClickListener, ResponseCallback {

    private Intent intent;
    private int fundId;
    private int charityId;
    private int periodNum;
    private String memberId;
    private LinearLayout topBar;
    private LinearLayout goVoteLayout;
    private LinearLayout dotContainer;
    private TextView titleView;
    private RelativeLayout backButton;
    private ViewPager introPager;
    private WebPagerAdapter2 introAdapter;
    private List<String> introPages = new ArrayList<String>();
    private Gson paramEncoder = new Gson();
    /**
     * The page count sent by the server; it arrives as a string and is parsed in the Handler.
     */
    private int introPageNum;
    private static final int LOADED_CODE = 10;
    private static final int ERROR_CODE = 0;
    private WebView webView;
    /**
     * Declared here, but nothing in this class assigns it.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vote_detial);
        intent = getIntent();
        // Missing extras default to 1 for the ids and the period, and to null for memberId; all
        // four are passed on to VoteResultActivity.
        fundId = intent.getIntExtra("fundId", 1);
        charityId = intent.getIntExtra("charityId", 1);
        memberId = intent.getStringExtra("memberId");
        periodNum = intent.getIntExtra("periodNum", 1);
        // Must come before the status bar step, because topBar is looked up here.
        initViews();

        // Only above JELLY_BEAN_MR2 is the status bar made translucent; the top bar is then padded
        // down by the status bar height so its contents are not drawn under it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            SystemUtils.setTranslucentStatusBar(this);

            topBar.setPadding(0, SystemUtils.getStatusBarHeight(this), 0, 0);
        }
        loadFundDetail();
    }

    private void initViews() {
        topBar = findViewById(R.id.top_bar_linear);
        titleView = findViewById(R.id.tv_top);
        introPager = findViewById(R.id.vp);
        goVoteLayout = findViewById(R.id.ll_go_vote);
        dotContainer = findViewById(R.id.dot_contanter);
        backButton = findViewById(R.id.rl_back);
        // The title is hidden and the bar is made transparent so the bar sits over the intro
        // pages.
        titleView.setVisibility(View.INVISIBLE);
        topBar.setBackgroundColor(getResources().getColor(R.color.transp));
        backButton.setOnClickListener(this);
        goVoteLayout.setOnClickListener(this);
        introPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            
            @Override
            public void onPageSelected(int position) {
                
                // Highlights the dot whose index equals the selected page, which relies on the
                // dots being added in the same order as introPages.
                for (int i = 0; i < dotContainer.getChildCount(); i++) {
                    if (position == i) {
                        dotContainer.getChildAt(i).setBackgroundResource(R.drawable.shape_dot_selected);
                    } else {
                        dotContainer.getChildAt(i).setBackgroundResource(R.drawable.shape_dot_normal);
                    }
                }
            }
            
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }
            
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOADED_CODE:
                    try {
                        
                        JSONObject jsonObject = (JSONObject) msg.obj;
                        if (null != jsonObject) {
                            // getString throws JSONException when the key is missing; the catch
                            // below logs it and leaves the screen unchanged.
                            introPageNum = Integer.parseInt(jsonObject.getString("introPageNum"));
                            if (introPageNum > 0) {
                                JSONObject introsJson = jsonObject.getJSONObject("htmlIntroList");
                                if (null != introsJson) {
                                    // Page keys are the strings "1" up to the count; for example,
                                    // introPageNum 3 reads "1", "2" and "3" from htmlIntroList.
                                    for (int i = 1; i <= introPageNum; i++) {
                                        String page = introsJson.getString(Integer.toString(i));
                                        String data;
                                        if (page != null) {
                                            // Decodes with Base64.DEFAULT and builds the String
                                            // with the platform default charset; pages that decode
                                            // to empty text are dropped below, so introPages can
                                            // end up shorter than introPageNum.
                                            data = new String(Base64.decode(page.getBytes(), Base64.DEFAULT));
                                        } else {
                                            data = "";
                                        }
                                        if (!data.isEmpty()) {
                                            introPages.add(data);
                                        }
                                    }
                                }
                                
                                // Each dot is 12dp square with 5dp margins on its left and right,
                                // and all dots share this one LayoutParams object.
                                LinearLayout.LayoutParams dotParam = new LinearLayout.LayoutParams(
                                        ScreenUtil.dpToPx(VoteDetialActivity.this, 12),
                                        ScreenUtil.dpToPx(VoteDetialActivity.this, 12));
                                dotParam.setMargins(ScreenUtil.dpToPx(VoteDetialActivity.this, 5), 0, ScreenUtil
                                        .dpToPx(VoteDetialActivity.this, 5), 0);
                                
                                // One dot is added per kept page, not per introPageNum, so dot
                                // indexes line up with pager positions.
                                for (int i = 1; i <= introPages.size(); i++) {
                                    View dot = new View(VoteDetialActivity.this);
                                    dot.setLayoutParams(dotParam);
                                    dot.setBackgroundResource(R.drawable.shape_dot_normal);
                                    dotContainer.addView(dot);
                                    
                                }
                                
                                // Marks the first dot to match the pager's starting page; the size
                                // check avoids calling getChildAt(0) on an empty container.
                                if (introPages.size() >= 1) {
                                    dotContainer.getChildAt(0).setBackgroundResource(R.drawable.shape_dot_selected);
                                }
                                
                                // The adapter and the go-vote button are set up only when at least
                                // one page survived decoding; otherwise goVoteLayout keeps the
                                // visibility it has in the layout.
                                if (introPages != null && introPages.size() > 0) {
                                    introAdapter = new WebPagerAdapter2(VoteDetialActivity.this, introPages);
                                    introPager.setAdapter(introAdapter);
                                    goVoteLayout.setVisibility(View.VISIBLE);
                                }
                                
                            }
                        }
                        
                    } catch (JSONException e) {
                        // A missing key or a wrong type only logs the exception, so the pager
                        // stays empty.
                        e.printStackTrace();
                    }
                    break;
                case ERROR_CODE:
                    int errorCode = (Integer) msg.obj;
                    // Shows the numeric error code through the shared server status dialog.
                    SystemUtils.showServerStatusDialog(VoteDetialActivity.this, errorCode);
                    break;
                default:
                    break;
            }
        }
    };

    public void loadFundDetail() {
        Map<String, String> jsonParams = new HashMap<String, String>();
        // The id is sent as a JSON string; for example, fundId 4 gives {"fund_id":"4"}.
        jsonParams.put("fund_id", "" + fundId);

        String json = paramEncoder.toJson(jsonParams);
        RequestBody body = RequestBody.create(AppConstants.jsonMediaType, json);
        // No response class is given, so onSuccess receives the raw String and parses it by hand.
        ApiClient.getInstance().post("https://api.charity.example/AppAdmin/charity/getFundByID.do", this, body,
                LOADED_CODE, this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.rl_back:
                finish();
                break;
            case R.id.ll_go_vote:
                // This local intent hides the field of the same name.
                Intent intent = new Intent(VoteDetialActivity.this, VoteResultActivity.class);
                intent.putExtra("charityId", charityId);
                intent.putExtra("memberId", memberId);
                intent.putExtra("fundId", fundId);
                intent.putExtra("periodNum", periodNum);
                startActivity(intent);
                // Finishing VoteActivity through its static field, then this screen, means Back
                // from the results does not return to the vote list or to this detail screen.
                VoteActivity.instance.finish();
                finish();
                break;

            default:
                break;
        }

    }

    @Override
    public void onSuccess(int resultFor, Object result) {

        switch (resultFor) {
            case LOADED_CODE:
                try {
                    String response = (String) result;
                    // The reply arrives as a String because no response class was given in
                    // loadFundDetail.
                    JSONObject jsonObj = new JSONObject(response);
                    
                    // getBoolean throws JSONException when "success" is missing; the catch below
                    // only logs it, so nothing reaches the Handler.
                    if (null != jsonObj && jsonObj.getBoolean("success")) {
                        Message msg = new Message();
                        msg.what = LOADED_CODE;
                        msg.obj = jsonObj.getJSONObject("result");
                        handler.sendMessage(msg);
                        
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;

            default:
                break;
        }

    }

    @Override
    public void onFailure(int errorCode, int resultFor) {
        // Routes the error code through the Handler so the dialog is shown on the thread that owns
        // the views.
        Message msg = new Message();
        msg.what = ERROR_CODE;
        msg.obj = errorCode;
        handler.sendMessage(msg);

    }
}
