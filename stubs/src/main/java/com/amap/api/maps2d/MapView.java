package com.amap.api.maps2d;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the AMap 2D map SDK's MapView (the SDK is served by no registry here): a plain view,
 * usable in layouts, whose map keeps markers and camera and which shows in words where the markers
 * are and where the camera looks, in place of map tiles. Its lifecycle calls have nothing to start
 * or stop.
 */
public class MapView extends FrameLayout {

	private final TextView textView;
	private final AMap map;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		textView = new TextView(context);
		textView.setGravity(Gravity.CENTER);
		addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		map = new AMap(this);
	}

	public AMap getMap() {
		return map;
	}

	void show(String text) {
		textView.setText(text);
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onDestroy() {
	}
}
