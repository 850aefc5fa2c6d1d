package com.amap.api.location;

import android.location.Location;

import com.amap.api.location.core.AMapLocException;

/**
 * Stand-in for the AMap location SDK's AMapLocation: an Android Location with the province, city
 * and district that Android's Geocoder gave for it, and an error code.
 */
public class AMapLocation extends Location {

	private final AMapLocException exception;
	private final String province;
	private final String city;
	private final String district;

	AMapLocation(Location location, int errorCode, String province, String city, String district) {
		super(location);
		this.exception = new AMapLocException(errorCode);
		this.province = province;
		this.city = city;
		this.district = district;
	}

	public AMapLocException getAMapException() {
		return exception;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}
}
