/*
 * Carries a code and a message from IabHelper to its listeners; success means exactly code 0, and
 * toString adds getResponseDesc's text for the code.
 */
package com.raldetra.unitynativeplugin.util;

/**
 * The outcome of an in-app billing operation: a response code (0 is success; the billing
 * service's codes, or IabHelper's own negative ones) and a message for the logs.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // For example, code 7 with the message "Unable to buy item" prints "IabResult: Unable to
        // buy item (7:Item already owned)".
        return "IabResult: " + mMessage + " (" + IabHelper.getResponseDesc(mResponse) + ")";
    }
}
