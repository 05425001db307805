package com.solravik.message;

/** Receives the reply of a request, or its transport error; may be called from any thread. */
public interface MessageDealer {
	void parseResult(String result);

	void onError(String errMsg);
}
