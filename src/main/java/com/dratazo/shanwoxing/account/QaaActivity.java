/*
 * Shows a server-hosted question-and-answer page in a WebView, with a loading overlay and a
 * failure panel that has a reload button. onCreate builds the page address by passing the "qaa"
 * intent extra to AppConstants.serverUrl, then initViews wires the views and starts the load. The
 * WebViewClient callbacks switch the two overlays as each page starts, finishes or fails. The back
 * bar and the reload button share one click listener that chooses its action by view id.
 */
package com.dratazo.shanwoxing.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratazo.shanwoxing.AppConstants;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.common.system.LoadingHelper;
import com.dratazo.shanwoxing.common.system.SystemUtils;

public class QaaActivity extends Activity
{
	private TextView titleView;
	private RelativeLayout backLayout;

	private WebView webView;

	private Intent intent;
	private String url;

	private View failedView;
	private View reloadButton;

	private View loadingView;

	private LoadingHelper progressHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qaa);
		SystemUtils.setStatusBarColor(this, getResources().getColor(R.color.bg5_blue));

		intent = getIntent();

		// The address is computed once and kept in this field. Reload loads it again, so reload
		// returns to the first page, not to a page reached by following links.
		url = AppConstants.serverUrl(intent.getStringExtra("qaa"));

		initViews();
	}

	private void initViews()
	{
		titleView = findViewById(R.id.tv_top);
		backLayout = findViewById(R.id.rl_back);
		webView = findViewById(R.id.qaa_site);

		loadingView = findViewById(R.id.rl_progress_loading_root);
		progressHelper = new LoadingHelper(this, loadingView);

		failedView = findViewById(R.id.rl_failed_load_root);
		reloadButton = failedView.findViewById(R.id.button_reload);
		// Both overlays start hidden; onPageStarted shows the loading view once a page begins.
		failedView.setVisibility(View.GONE);
		loadingView.setVisibility(View.GONE);

		reloadButton.setOnClickListener(new ButtonClickListener());

		titleView.setText("常见问题解答");
		backLayout.setOnClickListener(new ButtonClickListener());

		// Caching is off, so every load, reload included, fetches from the network.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setJavaScriptEnabled(true);

		webView.loadUrl(url);

		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Loading the link in this same WebView and returning true keeps navigation inside
				// this screen instead of handing the link to another app.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);
				// Hiding the failure panel here clears it when a reload starts a new load.
				failedView.setVisibility(View.GONE);
				loadingView.setVisibility(View.VISIBLE);
				loadingView.startAnimation(AnimationUtils.loadAnimation(QaaActivity.this, android.R.anim.fade_in));
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				loadingView.clearAnimation();
				loadingView.setVisibility(View.GONE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				super.onReceivedError(view, errorCode, description, failingUrl);
				loadingView.setVisibility(View.GONE);
				// The failure panel replaces the loading overlay; its reload button starts a new
				// load through the same url field.
				failedView.setVisibility(View.VISIBLE);
				loadingView.clearAnimation();
			}
		});
	}

	private class ButtonClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Ids other than the back bar and the reload button fall through with no action.
			switch (v.getId())
			{
				case R.id.rl_back:
					finish();
					break;

				case R.id.button_reload:
					webView.loadUrl(url);
					break;
			}
		}
	}
}
