/*
 * Shows an HTML snippet that arrives Base64-encoded in the "htmlContent" extra. onCreate decodes
 * it into html and falls back to an empty page when the extra is absent. initViews loads the
 * snippet into a WebView with JavaScript on and caching off. The back bar finishes the activity.
 */
package com.dratazo.shanwoxing.charity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.common.system.SystemUtils;

public class ActionHtmlActivity extends Activity
{
	private WebView webView;

	private TextView titleView;
	private RelativeLayout backLayout;
	private String html;
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_action_html);
		SystemUtils.setStatusBarColor(this, getResources().getColor(R.color.bg5_blue));

		intent = getIntent();

		String content = intent.getStringExtra("htmlContent");
		// The decoded bytes become text in the platform default charset, which is UTF-8 on Android
		// and matches the encoding declared to loadDataWithBaseURL.
		html = content != null ? new String(Base64.decode(content.getBytes(), Base64.DEFAULT)) : "";

		initViews();
	}

	private void initViews()
	{
		webView = findViewById(R.id.actionWebview);
		titleView = findViewById(R.id.tv_top);
		backLayout = findViewById(R.id.rl_back);

		titleView.setText("活动建立事件");
		backLayout.setOnClickListener(new BackClickListener());

		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setJavaScriptEnabled(true);
		// With a null base URL, relative links and resources inside the snippet have no page
		// address to resolve against.
		webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
	}

	private class BackClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.rl_back:
					finish();
					break;
			}
		}
	}
}
