/*
 * Pairs a response code with a message. isSuccess compares the code with the helper's OK code, so
 * every other code, including the helper's negative ones, is a failure.
 */
package com.pellatra.yfsgame.util;

// The outcome of a billing operation; response 0 is success.
public class IabResult {
	final int mResponse;
	final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
