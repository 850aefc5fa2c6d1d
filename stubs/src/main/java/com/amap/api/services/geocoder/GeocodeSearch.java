package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;

/**
 * Stand-in for the AMap search SDK's GeocodeSearch (the SDK is served by no registry here):
 * reverse geocoding on Android's Geocoder. Every AMap stand-in asks the one Geocoder that
 * getGeocoder(context) gives for the application, so a test sets its answers through Robolectric:
 * shadowOf(GeocodeSearch.getGeocoder(app)).setFromLocation(addresses).
 * The answer comes later on the main thread with result code 0 when the Geocoder answered (the
 * address is its first address line, or its area names when it has none), and with code 1 and no
 * result when the Geocoder failed.
 */
public class GeocodeSearch {

	public static final String AMAP = "autonavi";

	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}

	private static Context geocoderContext;
	private static Geocoder geocoder;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGeocodeSearchListener listener;

	public GeocodeSearch(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized Geocoder getGeocoder(Context context) {
		Context application = context.getApplicationContext();
		if (geocoder == null || geocoderContext != application) {
			geocoder = new Geocoder(application);
			geocoderContext = application;
		}
		return geocoder;
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	public void getFromLocationAsyn(final RegeocodeQuery query) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				RegeocodeResult result = null;
				int rCode = 0;
				try {
					List<Address> addresses = getGeocoder(context).getFromLocation(query.point.getLatitude(),
							query.point.getLongitude(), 1);
					String text = null;
					if (addresses != null && !addresses.isEmpty()) {
						text = formatAddress(addresses.get(0));
					}
					result = new RegeocodeResult(new RegeocodeAddress(text));
				} catch (IOException | IllegalArgumentException e) {
					rCode = 1;
				}
				if (listener != null) {
					listener.onRegeocodeSearched(result, rCode);
				}
			}
		});
	}

	private static String formatAddress(Address address) {
		if (address.getMaxAddressLineIndex() >= 0 && address.getAddressLine(0) != null) {
			return address.getAddressLine(0);
		}
		StringBuilder text = new StringBuilder();
		for (String part : new String[] { address.getAdminArea(), address.getLocality(),
				address.getSubLocality(), address.getThoroughfare(), address.getFeatureName() }) {
			if (part != null) {
				text.append(part);
			}
		}
		return text.length() == 0 ? null : text.toString();
	}
}
