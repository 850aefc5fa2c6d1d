package com.amap.api.location;

/**
 * Stand-in for the AMap location SDK's LocationProviderProxy (the SDK is served by no registry
 * here): only the network provider's name, which LocationManagerProxy takes as Android's
 * network provider.
 */
public class LocationProviderProxy {

	public static final String AMapNetwork = "lbs";
}
