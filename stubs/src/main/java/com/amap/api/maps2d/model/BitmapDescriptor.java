package com.amap.api.maps2d.model;

/**
 * Stand-in for the AMap 2D map SDK's BitmapDescriptor: a marker's icon, which the stand-in map,
 * showing markers in words, does not draw.
 */
public class BitmapDescriptor {

	BitmapDescriptor() {
	}
}
