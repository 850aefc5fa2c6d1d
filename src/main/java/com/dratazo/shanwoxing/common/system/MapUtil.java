/*
 * Turns a search result's LatLonPoint into a LatLng the map can use, keeping latitude and
 * longitude.
 */
package com.dratazo.shanwoxing.common.system;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.LatLonPoint;

/**
 * 高德搜索的坐标与地图坐标的换算
 */
public class MapUtil {

    public static LatLng toLatLng(LatLonPoint point) {
        return new LatLng(point.getLatitude(), point.getLongitude());
    }
}
