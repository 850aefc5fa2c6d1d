package com.amap.api.maps2d.model;

/**
 * Stand-in for the AMap 2D map SDK's Marker: a marker on the stand-in map that keeps its position
 * and has the map show it anew when it moves.
 */
public class Marker {

	private final Runnable onMoved;
	private LatLng position;

	public Marker(Runnable onMoved) {
		this.onMoved = onMoved;
	}

	public void setPosition(LatLng position) {
		this.position = position;
		onMoved.run();
	}

	public LatLng getPosition() {
		return position;
	}
}
