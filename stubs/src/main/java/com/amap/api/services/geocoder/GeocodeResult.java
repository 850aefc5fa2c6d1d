package com.amap.api.services.geocoder;

/**
 * Stand-in for the AMap search SDK's GeocodeResult: the type of the forward geocoding answer,
 * which the app only receives in its listener (it makes no forward query).
 */
public class GeocodeResult {
}
