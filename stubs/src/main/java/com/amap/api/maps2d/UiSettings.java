package com.amap.api.maps2d;

/**
 * Stand-in for the AMap 2D map SDK's UiSettings: the stand-in map has no zoom controls and no
 * gestures, so there is nothing to turn on or off.
 */
public class UiSettings {

	public void setZoomControlsEnabled(boolean enabled) {
	}

	public void setScrollGesturesEnabled(boolean enabled) {
	}

	public void setZoomGesturesEnabled(boolean enabled) {
	}
}
