/*
 * Shows one coordinate on an AMap 2D map. The latitude and longitude extras become a point, and a
 * reverse-geocode request is started for it. onRegeocodeSearched then moves the camera and marker
 * there and shows the returned address. The activity's lifecycle calls are forwarded to the
 * MapView, and mapView.onCreate runs before setupMap reads the map.
 */
package com.dratazo.shanwoxing.charity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.common.system.MapUtil;
import com.dratazo.shanwoxing.common.system.SystemUtils;

public class MapActivity extends Activity implements View.OnClickListener, GeocodeSearch.OnGeocodeSearchListener {
	private AMap aMap;
	private MapView mapView;
	private TextView addressText,titleText;
	private LatLonPoint location;
	private Marker marker;
	private GeocodeSearch geocodeSearch;
	private String address;
	private ImageView backView;
	private UiSettings uiSettings;
	private Intent launchIntent;
	private Double longitude,latitude;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		SystemUtils.setStatusBarColor(this, getResources().getColor(R.color.bg5_blue));
		launchIntent = this.getIntent();
		// Missing extras default to 0; note that LatLonPoint takes latitude first.
		longitude = launchIntent.getDoubleExtra("longitude", 0);
		latitude = launchIntent.getDoubleExtra("latitude", 0);
		location = new LatLonPoint(latitude, longitude);
		mapView = findViewById(R.id.map);
		// The map view needs its own create call with the saved state before getMap is used.
		mapView.onCreate(savedInstanceState);
		addressText = findViewById(R.id.tv_address);
		titleText = findViewById(R.id.tv_top);
		backView = findViewById(R.id.iv_back);
		titleText.setText("地图显示");
		backView.setOnClickListener(this);
		setupMap();
	}	
	private void setupMap() {
		// The map, zoom settings and marker are set up only once, but a new geocoder is created on
		// each call.
		if (aMap == null) {
			aMap = mapView.getMap();
			uiSettings = aMap.getUiSettings();
			uiSettings.setZoomControlsEnabled(false);
			// The marker starts with a centred anchor and the default icon, and gets its position
			// only after a successful reverse geocode.
			marker = aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f)
					.icon(BitmapDescriptorFactory.defaultMarker(0)));
		}
		geocodeSearch = new GeocodeSearch(this);
		geocodeSearch.setOnGeocodeSearchListener(this);
		searchAddress(location);
	}
	
	public void searchAddress(final LatLonPoint latLonPoint) {
		// Asks for the address within a radius of 200 around the point, using the AMap coordinate
		// type; the answer arrives asynchronously in onRegeocodeSearched.
		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,GeocodeSearch.AMAP);
		geocodeSearch.getFromLocationAsyn(query);
	}
	
	/**
	 * Each lifecycle callback passes through to the MapView so it can resume, pause, save and
	 * release its own state.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}
	
	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		// The screen changes only for result code 0 with a non-null formatted address; any other
		// outcome leaves the camera, marker and address text as they were.
		if (rCode == 0) {
			if(result != null &&result.getRegeocodeAddress()!=null&& result.getRegeocodeAddress().getFormatAddress() != null) {
				// The address gets a "nearby" suffix. The camera zooms to level 15 on the original
				// point, not on a point taken from the result.
				address = result.getRegeocodeAddress().getFormatAddress()+ "附近";
				aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(MapUtil.toLatLng(location),15));
				marker.setPosition(MapUtil.toLatLng(location));
				addressText.setText(address);
			} 
		}
	}
	
	/**
	 * Only reverse queries are started here, so this forward-geocode callback has nothing to do.
	 */
	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.iv_back:
			finish();
			break;
		}
	}
}
