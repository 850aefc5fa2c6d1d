package com.amap.api.maps2d;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the AMap 2D map SDK's AMap (the SDK is served by no registry here): no renderer,
 * it keeps its markers and its camera and has its MapView show them in words.
 */
public class AMap {

	private final MapView mapView;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<>();
	private CameraUpdate camera;

	AMap(MapView mapView) {
		this.mapView = mapView;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(new Runnable() {
			@Override
			public void run() {
				show();
			}
		});
		markers.add(marker);
		show();
		return marker;
	}

	public void animateCamera(CameraUpdate update) {
		camera = update;
		show();
	}

	private void show() {
		StringBuilder text = new StringBuilder();
		for (Marker marker : markers) {
			LatLng position = marker.getPosition();
			if (position != null) {
				text.append(String.format(Locale.US, "标记：纬度 %.6f，经度 %.6f\n", position.latitude,
						position.longitude));
			}
		}
		if (camera != null) {
			text.append(String.format(Locale.US, "地图中心：纬度 %.6f，经度 %.6f，缩放 %.0f",
					camera.target.latitude, camera.target.longitude, camera.zoom));
		}
		mapView.show(text.toString().trim());
	}
}
