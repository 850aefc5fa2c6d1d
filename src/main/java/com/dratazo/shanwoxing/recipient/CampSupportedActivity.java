/*
 * Shows a read-only summary of a supported campaign, built entirely from intent extras: title,
 * main photo, sponsor name and logo, amount and creation date. onCreate sets up the translucent
 * status bar and copies the extras into fields. initViews then binds the views, loads both images
 * through ImageLoader and formats the date and amount. The back button only finishes the activity.
 */
package com.dratazo.shanwoxing.recipient;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dratazo.shanwoxing.AppConstants;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.common.system.SystemUtils;
import com.dratazo.shanwoxing.common.widget.ImageViewSub;

import java.text.NumberFormat;

public class CampSupportedActivity extends Activity {

    private TextView titleView;
    private RelativeLayout backLayout;
    private LinearLayout topBar;

    private ImageView mainPhotoView;
    private ImageViewSub sponsorLogoView;
    private TextView campTitleView;
    private TextView createDateView;
    private TextView amountView;
    private TextView sponsorNameView;
    private Intent intent;

    String introMainPhoto;
    String sponsorLogoId;
    String amount, createDate;
    String campTitle;
    String sponsorName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camp_supported);

        if (Build.VERSION.SDK_INT > 18) {
            SystemUtils.setTranslucentStatusBar(this);
            // A local lookup pads the bar by the status bar height. initViews later finds the same
            // id again, stores it in the field and makes it transparent.
            LinearLayout topBar = findViewById(R.id.top_bar_linear);
            topBar.setPadding(0, SystemUtils.getStatusBarHeight(this), 0, 0);
        }

        intent = getIntent();
        campTitle = intent.getStringExtra("campTitle");
        introMainPhoto = intent.getStringExtra("introMainPhoto");
        sponsorName = intent.getStringExtra("sponsorName");
        sponsorLogoId = intent.getStringExtra("sponsorLogoId");
        amount = intent.getStringExtra("amount");
        createDate = intent.getStringExtra("createDate");
        initViews();
    }

    private void initViews() {
        titleView = findViewById(R.id.tv_top);
        backLayout = findViewById(R.id.rl_back);
        topBar = findViewById(R.id.top_bar_linear);

        mainPhotoView = findViewById(R.id.introMainPhotoSupport);
        sponsorLogoView = findViewById(R.id.sponsorLogoSupport);
        campTitleView = findViewById(R.id.campTitleSupport);
        createDateView = findViewById(R.id.createDateSupport);
        amountView = findViewById(R.id.amountSupport);
        sponsorNameView = findViewById(R.id.sponsorNameSupport);

        topBar.setBackgroundColor(Color.TRANSPARENT);
        titleView.setText("活动支持");

        backLayout.setOnClickListener(new CampSupportedClickListener());

        // Both image ids pass through AppConstants.OssUrls.resolveUrl before ImageLoader displays
        // them.
        ImageLoader.getInstance().displayImage(AppConstants.OssUrls.resolveUrl(introMainPhoto), mainPhotoView);
        ImageLoader.getInstance().displayImage(AppConstants.OssUrls.resolveUrl(sponsorLogoId), sponsorLogoView);
        campTitleView.setText(campTitle);
        // Fake bold thickens the title through its Paint instead of through a bold typeface.
        campTitleView.getPaint().setFakeBoldText(true);
        NumberFormat formatter = NumberFormat.getInstance();
        // createDate must hold the year in characters 0–3, the month in 5–6 and the day in 8–9, as
        // in yyyy-MM-dd; a string shorter than ten characters throws
        // StringIndexOutOfBoundsException. Leading zeros are removed, so month 03 and day 09
        // display as 3 and 9.
        String year = createDate.substring(0, 4);
        String month = createDate.substring(5, 7).replaceFirst("^0", "");
        String day = createDate.substring(8, 10).replaceFirst("^0", "");
        createDateView.setText(year + "年" + month + "月" + day + "日");
        // amount must be a whole-number string. NumberFormat applies the default locale's
        // grouping, so 1234567 shows as 1,234,567 under an English locale.
        amountView.setText(formatter.format(Long.parseLong(amount)));
        sponsorNameView.setText(sponsorName);
    }

    private class CampSupportedClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_back:
                    CampSupportedActivity.this.finish();
                    break;
            }
        }
    }
}
