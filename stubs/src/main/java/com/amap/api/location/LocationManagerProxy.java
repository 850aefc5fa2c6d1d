package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.geocoder.GeocodeSearch;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the AMap location SDK's LocationManagerProxy (the SDK is served by no registry
 * here). It hands on to Android's LocationManager for the fix and to Android's Geocoder (the one
 * GeocodeSearch.getGeocoder gives) for the province (admin area), city (locality) and district
 * (sub-locality), so that a test sets both through Robolectric's ShadowLocationManager and
 * ShadowGeocoder. A last known fix is delivered right after a request, later fixes as the
 * LocationManager reports them; no fix means no callback. A fix for which the Geocoder finds no
 * address arrives with error code 1.
 */
public class LocationManagerProxy {

	private final Context context;
	private final LocationManager locationManager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<AMapLocationListener, LocationListener> listeners = new HashMap<>();

	private LocationManagerProxy(Context context) {
		this.context = context.getApplicationContext();
		this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	public void requestLocationData(String provider, long minTime, float minDistance,
			final AMapLocationListener listener) {
		final String androidProvider = LocationProviderProxy.AMapNetwork.equals(provider)
				? LocationManager.NETWORK_PROVIDER : provider;
		LocationListener forwarder = listeners.get(listener);
		if (forwarder == null) {
			forwarder = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					deliver(location, listener);
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
					listener.onStatusChanged(provider, status, extras);
				}

				@Override
				public void onProviderEnabled(String provider) {
					listener.onProviderEnabled(provider);
				}

				@Override
				public void onProviderDisabled(String provider) {
					listener.onProviderDisabled(provider);
				}
			};
			listeners.put(listener, forwarder);
		}
		try {
			locationManager.requestLocationUpdates(androidProvider, minTime, minDistance, forwarder,
					Looper.getMainLooper());
			final Location last = locationManager.getLastKnownLocation(androidProvider);
			if (last != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (listeners.containsKey(listener)) {
							deliver(last, listener);
						}
					}
				});
			}
		} catch (SecurityException | IllegalArgumentException e) {
			// no permission or no such provider: no fix, so no callback
		}
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener forwarder = listeners.remove(listener);
		if (forwarder != null) {
			locationManager.removeUpdates(forwarder);
		}
	}

	public void destroy() {
		for (LocationListener forwarder : listeners.values()) {
			locationManager.removeUpdates(forwarder);
		}
		listeners.clear();
	}

	private void deliver(Location location, AMapLocationListener listener) {
		Address address = null;
		try {
			List<Address> addresses = GeocodeSearch.getGeocoder(context).getFromLocation(location.getLatitude(),
					location.getLongitude(), 1);
			if (addresses != null && !addresses.isEmpty()) {
				address = addresses.get(0);
			}
		} catch (IOException | IllegalArgumentException e) {
			address = null;
		}
		if (address == null) {
			listener.onLocationChanged(new AMapLocation(location, 1, null, null, null));
		} else {
			listener.onLocationChanged(new AMapLocation(location, 0, address.getAdminArea(),
					address.getLocality(), address.getSubLocality()));
		}
	}
}
