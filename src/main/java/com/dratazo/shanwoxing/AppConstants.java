package com.dratazo.shanwoxing;

import com.squareup.okhttp.MediaType;

/**
 * Values the whole app shares: the JSON media type of its requests, and the one server setting.
 * The JVM system property {@value #SERVER_PROPERTY} names a server origin ("http://127.0.0.1:8080");
 * when it is set every request goes there, keeping its own path, and image URLs are built on it.
 * Unset, the URLs stay as written.
 */
public class AppConstants {

	public static final String SERVER_PROPERTY = "app.server";

	public static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");

	/** The URL moved to the configured server origin, its path kept; the URL itself when unset. */
	public static String serverUrl(String url) {
		String origin = System.getProperty(SERVER_PROPERTY);
		if (origin == null || origin.isEmpty()) {
			return url;
		}
		int hostStart = url.indexOf("://");
		int pathStart = hostStart < 0 ? -1 : url.indexOf('/', hostStart + 3);
		return origin + (pathStart < 0 ? "/" : url.substring(pathStart));
	}

	public static class OssUrls {

		private static final String IMAGE_ROOT = "https://api.charity.example/Admin/image/";

		/** The URL of the stored image with this id. */
		public static String resolveUrl(String id) {
			return serverUrl(IMAGE_ROOT + id);
		}
	}
}
