/*
 * Renders an HTML record in a non-interactive MyWebView. The record arrives in the intent as a
 * Base64 string, and the title depends on the type extra. onCreate decodes htmlContent and reads
 * type before calling initViews, because initViews uses both to set the title and load the page.
 */
package com.dratazo.shanwoxing.recipient;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.common.system.SystemUtils;
import com.dratazo.shanwoxing.common.widget.MyWebView;

public class ActionRecordHtmlActivity extends Activity implements View.OnClickListener {

    private LinearLayout topBar;
    private RelativeLayout backLayout;
    private TextView titleView;

    private int recordType;
    private String htmlContent;
    private Intent intent;

    private MyWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action_record_html);

        intent = getIntent();
        String htmlContentRecord = intent.getStringExtra("htmlContent");
        // A missing extra gives an empty page instead of a decode call on null. Decoding uses the
        // platform default charset.
        htmlContent = htmlContentRecord != null ? new String(Base64.decode(htmlContentRecord.getBytes(), Base64.DEFAULT)) : "";

        // Defaults to type 1 when the extra is absent.
        recordType = intent.getIntExtra("type", 1);
        initViews();

        // 设置状态栏半透明
        if (Build.VERSION.SDK_INT > 18) {
            SystemUtils.setTranslucentStatusBar(ActionRecordHtmlActivity.this);
            topBar.setPadding(0, SystemUtils.getStatusBarHeight(this), 0, 0);
        }
    }

    private void initViews() {
        backLayout = findViewById(R.id.rl_back);
        titleView = findViewById(R.id.tv_top);
        //状态栏透明化
        topBar = findViewById(R.id.top_bar_linear);
        topBar.setBackgroundColor(getResources().getColor(R.color.transp));

        webView = findViewById(R.id.web_view);
        // Focus, clicks and long clicks are all switched off on the view, so it only displays
        // content.
        webView.setFocusable(false);
        webView.setClickable(false);
        webView.setFocusableInTouchMode(false);
        webView.setLongClickable(false);
        webView.getSettings().setJavaScriptEnabled(true);

        backLayout.setOnClickListener(this);
        // Type 1 and type 0 each get their own title; any other value leaves the title blank.
        if (recordType == 1) {
            titleView.setText("活动支持事件");
        } else {
            if (recordType == 0) {
                titleView.setText("项目建立事件");
            } else {
                titleView.setText("");
            }
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); // 不使用缓存

        webView.getSettings().setJavaScriptEnabled(true);
        // The decoded string is loaded directly as text/html in UTF-8, with no base URL and no
        // history URL.
        webView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_back:
                ActionRecordHtmlActivity.this.finish();
                break;
        }
    }
}
