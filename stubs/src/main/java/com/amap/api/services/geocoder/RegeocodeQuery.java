package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

/**
 * Stand-in for the AMap search SDK's RegeocodeQuery: the point to name (Android's Geocoder takes no
 * radius and no kind of coordinates, so both are left aside).
 */
public class RegeocodeQuery {

	final LatLonPoint point;

	public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
		this.point = point;
	}
}
