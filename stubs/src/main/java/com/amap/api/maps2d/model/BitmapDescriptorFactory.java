package com.amap.api.maps2d.model;

/**
 * Stand-in for the AMap 2D map SDK's BitmapDescriptorFactory: the default marker icon of a hue.
 */
public class BitmapDescriptorFactory {

	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor();
	}
}
