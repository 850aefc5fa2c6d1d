/*
 * Shows a screen with the app's name as its title and the build's version name, on a status bar
 * coloured to match, and closes it when the back area is tapped. onCreate sets the layout before
 * initViews, so the views can be found and filled.
 */
package com.dratazo.shanwoxing.account;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratazo.shanwoxing.BuildConfig;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.common.system.SystemUtils;

/**
 * What the app holds about itself: its logo, name and version.
 */
public class AboutAppActivity extends Activity implements View.OnClickListener {

	private TextView titleView;
	private RelativeLayout backLayout;
	private TextView versionView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_app);
		SystemUtils.setStatusBarColor(this, getResources().getColor(R.color.bg5_blue));
		initViews();
	}

	private void initViews() {
		titleView = findViewById(R.id.tv_top);
		backLayout = findViewById(R.id.rl_back);
		versionView = findViewById(R.id.tv_version);

		titleView.setText(R.string.app_name);
		// VERSION_NAME comes from the build configuration, so the shown version follows each build
		// without code changes.
		versionView.setText(BuildConfig.VERSION_NAME);
		backLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.rl_back:
			finish();
			break;
		default:
			break;
		}
	}
}
