package com.dratazo.shanwoxing.common.network;

/**
 * What ApiClient hands a request's outcome to, on the main thread.
 */
public interface ResponseCallback {

	/** The reply of the request made with this tag: the parsed model, or the raw text. */
	void onSuccess(int tag, Object result);

	/** The HTTP status of a failed request (0 where no connection was made) and its tag. */
	void onFailure(int statusCode, int tag);
}
