/*
 * Sends every request as a POST through one shared OkHttp client, after moving its URL to the
 * configured server with AppConstants.serverUrl. OkHttp runs each call off the main thread; both
 * outcomes are posted back through a main-looper Handler, so callbacks may touch views. A
 * request's tag comes back unchanged with either outcome, which lets one callback tell its
 * requests apart.
 */
package com.dratazo.shanwoxing.common.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dratazo.shanwoxing.AppConstants;
import com.google.gson.Gson;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.CookieManager;

/**
 * The app's one HTTP client: asynchronous POSTs on OkHttp whose outcome reaches a ResponseCallback
 * on the main thread.
 */
public class ApiClient {

	/**
	 * Created on the first getInstance call; the method is synchronized so two threads cannot
	 * create two clients.
	 */
	private static ApiClient instance;

	private final OkHttpClient client = new OkHttpClient();
	private final Gson gson = new Gson();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private ApiClient() {
	}

	public static synchronized ApiClient getInstance() {
		if (instance == null) {
			instance = new ApiClient();
		}
		return instance;
	}

	public void setCookieManager(CookieManager cookieManager) {
		// The client is shared, so cookies kept by this manager go with every later request.
		client.setCookieHandler(cookieManager);
	}

	/** Posts the body; the reply's text reaches the callback. */
	public void post(String url, Context context, RequestBody body, int tag, ResponseCallback callback) {
		post(url, context, body, tag, callback, null);
	}

	/** Posts the body; the reply parsed into resultClass reaches the callback. */
	public void post(String url, Context context, RequestBody body, final int tag,
			final ResponseCallback callback, final Class<?> resultClass) {
		Request request = new Request.Builder().url(AppConstants.serverUrl(url)).post(body).build();
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				// No HTTP reply arrived, so the callback is given status 0.
				deliverFailure(callback, 0, tag);
			}

			@Override
			public void onResponse(Response response) throws IOException {
				String text = response.body().string();
				if (!response.isSuccessful()) {
					deliverFailure(callback, response.code(), tag);
					return;
				}
				final Object result;
				try {
					// With no resultClass the raw text is delivered; otherwise Gson's parse
					// errors, which are runtime exceptions, turn a 200 reply with bad JSON into
					// onFailure with code 200.
					result = resultClass == null ? text : gson.fromJson(text, resultClass);
				} catch (RuntimeException e) {
					deliverFailure(callback, response.code(), tag);
					return;
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.onSuccess(tag, result);
					}
				});
			}
		});
	}

	private void deliverFailure(final ResponseCallback callback, final int statusCode, final int tag) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onFailure(statusCode, tag);
			}
		});
	}
}
