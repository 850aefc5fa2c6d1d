package com.amap.api.maps2d.model;

/**
 * Stand-in for the AMap 2D map SDK's MarkerOptions: the anchor and icon of a marker to add, which
 * the stand-in map, showing markers in words, keeps without drawing.
 */
public class MarkerOptions {

	public MarkerOptions anchor(float u, float v) {
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		return this;
	}
}
