/*
 * Shows one campaign event as a round percentage bar with a date, for event types 1, 2 and 3
 * passed in the extras. initViews sets the title and the marker icons by type and finishes at once
 * for any other type. For the three handled types it then parses the "percentage" extra into the
 * bar and reformats "createTime".
 */
package com.dratazo.shanwoxing.charity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.common.system.SystemUtils;
import com.dratazo.shanwoxing.common.widget.RoundProgressBar;

public class ActionStatusActivity extends Activity
{
	private TextView titleView;
	private RelativeLayout backLayout;
	private Intent intent;
	private String percentage;

	private RoundProgressBar progressBar;
	private LinearLayout topBarLayout;
	private TextView dateView;

	private String createTime;
	private int type;

	private LinearLayout actionLayout;
	private ImageView trueIcon,falseIcon;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_action_status);
		SystemUtils.setStatusBarColor(this, getResources().getColor(R.color.bg4_dark_blackish_green));

		intent = getIntent();

		percentage = intent.getStringExtra("percentage");

		createTime = intent.getStringExtra("createTime");

		type = intent.getIntExtra("type", 0);

		initViews();
	}

	private void initViews()
	{
		dateView = findViewById(R.id.cationDate);
		actionLayout = findViewById(R.id.linearAction);
		trueIcon = findViewById(R.id.trueAction);
		falseIcon = findViewById(R.id.falseAction);
		titleView = findViewById(R.id.tv_top);
		backLayout = findViewById(R.id.rl_back);
		topBarLayout = findViewById(R.id.top_bar_linear);
		progressBar = findViewById(R.id.roundBar);
		// Type 1 hides the icon row; type 2 sets the success icon and type 3 the failure icon.
		if (type == 1)
		{
			titleView.setText("目标完成度");
			actionLayout.setVisibility(View.INVISIBLE);
		}
		else if (type == 2)
		{
			titleView.setText("活动完结");
			trueIcon.setImageResource(R.mipmap.true_success);
		}
		else if (type == 3)
		{
			titleView.setText("活动失败");
			falseIcon.setImageResource(R.mipmap.true_failure);
		}
		else{
			finish();
			// Returning right after finish skips the parsing below, which depends on the
			// percentage and createTime extras.
			return;
		}

		// parseInt throws NumberFormatException for a null or non-integer percentage such as
		// "45.5".
		progressBar.setProgress(Integer.parseInt(percentage));
		progressBar.setTextSize(200);
		// The transparent top bar lets the layout background show behind the title.
		topBarLayout.setBackgroundColor(Color.TRANSPARENT);


		// The date is cut at fixed positions: characters 0–3 give the year, 5–6 the month and 8–9
		// the day. createTime therefore needs at least 10 characters in that layout; a shorter
		// string throws StringIndexOutOfBoundsException.
		String year = createTime.substring(0,4);
		String month = createTime.substring(5,7);
		String day = createTime.substring(8,10);

		dateView.setText(year + "年" + month + "月" + day + "日");
		backLayout.setOnClickListener(new BackClickListener());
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
