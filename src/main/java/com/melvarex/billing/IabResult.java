package com.melvarex.billing;

/**
 * Represents the result of an in-app billing operation.
 * A result is composed of a Billing response code (an integer) and
 * possibly a message (String).
 */
public class IabResult {
    int mResponse;
    String mMessage;
    /**
     * A null or blank message is replaced by the response description; otherwise the description
     * is appended.
     */
    public IabResult(int response, String message) {
        mResponse = response;
        if (message == null || message.trim().length() == 0) {
            mMessage = IabHelper.getResponseDesc(response);
        } else {
            mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }
    public int getResponse() { return mResponse; }
    public String getMessage() { return mMessage; }
    /**
     * Only code 0 counts as success; every other code is a failure.
     */
    public boolean isSuccess() { return mResponse == 0; }
    public boolean isFailure() { return !isSuccess(); }
    public String toString() { return "IabResult: " + getMessage(); }
}
