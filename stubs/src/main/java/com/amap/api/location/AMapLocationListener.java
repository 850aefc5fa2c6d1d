package com.amap.api.location;

import android.location.LocationListener;

/**
 * Stand-in for the AMap location SDK's AMapLocationListener: Android's LocationListener plus the
 * callback that receives a fix with its address.
 */
public interface AMapLocationListener extends LocationListener {

	void onLocationChanged(AMapLocation location);
}
