package com.dratazo.shanwoxing.rank;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.common.system.SystemUtils;
import com.dratazo.shanwoxing.common.system.LoadingHelper;

public class MoreInfoActivity extends Activity {

    private WebView webView;
    private LinearLayout topBar;
    private RelativeLayout backLayout;
    private String url;
    private Intent intent;

    private View loadingView, failedView;
    private View reloadButton;
    private LoadingHelper loadingController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_info);

        intent = getIntent();
        url = intent.getStringExtra("webSite");

        // 没有协议头时补上 http://
        if (!url.startsWith("http://") && !url.startsWith("https://")){
            url = "http://" + url;
        }
        initViews();

        // 设置状态栏半透明
        if (Build.VERSION.SDK_INT > 18) {
            SystemUtils.setTranslucentStatusBar(MoreInfoActivity.this);
            topBar.setPadding(0, SystemUtils.getStatusBarHeight(this), 0, 0);
        }
    }

    private void initViews(){
        topBar = findViewById(R.id.top_bar);
        backLayout = findViewById(R.id.rl_back);
        webView = findViewById(R.id.web_site);

        loadingView = findViewById(R.id.rl_progress_loading_root);
        loadingController = new LoadingHelper(this, loadingView);
        failedView = findViewById(R.id.rl_failed_load_root);
        reloadButton = failedView.findViewById(R.id.button_reload);
        failedView.setVisibility(View.GONE);
        // Both overlays start hidden; onPageStarted shows the loading view once a page begins
        // loading.
        loadingView.setVisibility(View.GONE);

        reloadButton.setOnClickListener(new MoreInfoClickListener());
        backLayout.setOnClickListener(new MoreInfoClickListener());

        WebSettings webSettings = webView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); // 不使用缓存

        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        webView.getSettings().setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading every link in this same WebView and returning true keeps navigation
                // inside this activity instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                super.onPageStarted(webView, url, favicon);
                // 加载等待
                failedView.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
                // Each page start hides any earlier failure view and fades the loading view in.
                loadingView.startAnimation(AnimationUtils.loadAnimation(MoreInfoActivity.this,
                        android.R.anim.fade_in));
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                loadingView.clearAnimation();
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView webView,
                                        int errorCode,
                                        String description,
                                        String failingUrl) {
                // The loading animation is cleared and the failure view shown, so the reload
                // button becomes reachable.
                super.onReceivedError(webView, errorCode, description, failingUrl);
                webView.clearFormData();
                loadingView.setVisibility(View.GONE);
                failedView.setVisibility(View.VISIBLE);
                loadingView.clearAnimation();
            }
        });
    }

    private class MoreInfoClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.rl_back:
                    // Cache and history are dropped before leaving, matching the LOAD_NO_CACHE
                    // mode set in initViews.
                    webView.clearCache(true);
                    webView.clearHistory();
                    MoreInfoActivity.this.finish();
                    break;
                case R.id.button_reload:
                    // Reloads the URL the WebView currently holds. After link navigation this can
                    // differ from the starting url field.
                    webView.loadUrl(webView.getUrl());
                    break;
            }

        }
    }
}
