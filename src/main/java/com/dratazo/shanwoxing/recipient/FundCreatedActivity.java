/*
 * Shows a fund's creation page: its title, its creation date rewritten from yyyy-MM-dd into year,
 * month and day parts, and its background photo. All three come from intent extras read in
 * onCreate before initViews uses them. On newer Android versions the status bar is made
 * translucent and the top bar padded so the photo shows behind it.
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

/**
 * 基金接受者基金创建页面
 */

public class FundCreatedActivity extends Activity {
    String title;
    String createDate;
    String backgroundPhotoUrl;
    private TextView topTitleView;
    private RelativeLayout backButton;
    private LinearLayout topBarLayout;
    private ImageView backgroundImage;
    private TextView fundTitleView;
    private TextView createDateView;
    private Intent launchIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_created);
        // Translucent status bars exist from API 19 on; the layout then draws under the status
        // bar, so the top bar is padded by its height.
        if(Build.VERSION.SDK_INT > 18){
            SystemUtils.setTranslucentStatusBar(this);
            LinearLayout stateBar = findViewById(R.id.top_bar_linear);
            int statusHeight = SystemUtils.getStatusBarHeight(this);
            stateBar.setPadding(0,statusHeight,0,0);
        }
        launchIntent = getIntent();
        title = launchIntent.getStringExtra("title");
        createDate = launchIntent.getStringExtra("createDateFund");
        backgroundPhotoUrl = launchIntent.getStringExtra("eventBackgroundPhoto");
        initViews();
    }

    private void initViews() {
        topTitleView = findViewById(R.id.tv_top);
        backButton = findViewById(R.id.rl_back);
        topBarLayout = findViewById(R.id.top_bar_linear);
        createDateView = findViewById(R.id.createDateFund);
        fundTitleView = findViewById(R.id.titleFund);
        backgroundImage = findViewById(R.id.eventBackgroundPhoto);
        ImageLoader imageLoader = ImageLoader.getInstance();
        // The photo value goes through AppConstants.OssUrls.resolveUrl, and the shared ImageLoader
        // fills the image view once loading ends.
        imageLoader.displayImage(AppConstants.OssUrls.resolveUrl(backgroundPhotoUrl), backgroundImage);
        fundTitleView.setText(title);
        // yyyy-MM-dd, month and day shown without a leading zero
        String year = createDate.substring(0,4);
        // createDate must be non-null and at least ten characters long. Only one leading zero is
        // dropped, so month 07 shows as 7, 12 stays 12 and 00 shows as 0.
        String month = createDate.substring(5,7).replaceFirst("^0", "");
        String date = createDate.substring(8,10).replaceFirst("^0", "");
        createDateView.setText(year+"年"+month+"月"+date+"日");
        // Transparent so the background photo shows through the top bar.
        topBarLayout.setBackgroundColor(Color.TRANSPARENT);
        topTitleView.setText("项目建立");
        BackClickListener backClickListener = new BackClickListener();
        backButton.setOnClickListener(backClickListener);
    }

    private class BackClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_back:
                    finish();

                    break;
            }
        }
    }

}
