// Stand-in for the in-app billing helper's IabResult: a billing response code and its message.
package com.android.vending.billing;

/**
 * Outcome of a billing operation. Response 0 is success; anything else is a failure.
 */
public class IabResult {

	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		// Keeps the message as given; the real class appends the response description.
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response " + mResponse + ")";
	}
}
